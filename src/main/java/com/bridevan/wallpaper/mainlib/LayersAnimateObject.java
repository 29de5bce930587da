/*
 * Cross-fades a stack of texture layers, each a StandardDrawObject, over the repeating cycle kept
 * by MovingObject. The four-texture constructor uses algorithm 0, where calcAlpha splits each
 * cycle into three segments and a fourth texture may be swapped in as a segment starts. The list
 * constructor uses algorithm 2, which shares alpha from the last layer downward, while onNewCycle
 * moves a background layer to the end of the list. Each draw sets the layer alphas, then draws
 * every layer starting at mStartDrawIndex and wrapping around, each with an optional vertical
 * drift measured from its own start time. mLayerStartTimeList runs parallel to mLayersList by
 * index, so every reorder of the layers is mirrored through insertingNewLayer.
 */
package com.bridevan.wallpaper.mainlib;

import android.os.SystemClock;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a sequence/layers of textures,
 * each to a cycle time specified by parameter;
 * iterates also in x & y variables as specified
 */
public class LayersAnimateObject extends MovingObject {
	/**
	 * Layers in draw order; draw starts at mStartDrawIndex and wraps, so with three layers and a
	 * start index of 2 the order is 2, 0, 1.
	 */
	private final ArrayList<StandardDrawObject> mLayersList = new ArrayList<StandardDrawObject>();
	/**
	 * One start time per layer at the same index as mLayersList; getFloatingOffsetY measures each
	 * layer's drift from it.
	 */
	private final ArrayList<Long>				mLayerStartTimeList = new ArrayList<Long>();
	/**
	 * Set by calcAlpha to (3 - segment) mod 3 in algorithm 0; algorithms 1 and 2 reset it to 0.
	 */
	private int 								mStartDrawIndex=0;
	/**
	 * Texture kept outside the list in algorithm 0; it may trade places with a list layer when a
	 * segment starts and is drawn behind the others when mDrawAllLayers is set.
	 */
	private StandardDrawObject 					mExtraLayer = null;
	/**
	 * Upper bound of the random shift applied by setXY; zero or negative disables the shift.
	 */
	private float 								mMovementOffsetRel = -1f;
	/**
	 * When positive, the layer in the current segment fades in as areaPosition times this factor;
	 * otherwise it starts at full alpha.
	 */
	private float 								mFadeInSpeedFactor = -1f;
	/**
	 * Lower bound that alphaMinMaxCalc remaps alpha onto; 0 leaves alpha unchanged.
	 */
	private float								mMinAlpha = 0f;
	private boolean								mTexturesDefineBlendMode = false;
	private boolean 							mDrawAllLayers = false;
	/**
	 * 0 for the four-texture constructor, 2 for the list constructor; draw treats any value other
	 * than 0 and 1 as algorithm 2.
	 */
	private int									mAlgorithmus = 0;
	/**
	 * Number of layers at the start of the list treated as background by algorithms 1 and 2.
	 */
	private int									mNumBackLayers = 1;
	private boolean 							mRandomOrder = true;
	/**
	 * Vertical distance a layer drifts per cycle; 0 turns the drift off.
	 */
	private float 								mFloatOffsetPerCycleY=0f;
	
	protected final float		mGfxPosRelX;
	private final float			mGfxPosRelY;			// set as relative to absolute screen height
	private final float			mGfxSizeRelY; 			// set as relative to absolute screen height
	
	private final static int TEMPLATES_NUM = 3;
	private final static float MAX_ALPHA = 1f;				// for texture: special for flowers: because of additive color	
	
	/**
	 * Puts three textures into the list and keeps the fourth as the extra layer, each with its own
	 * random offset; three start times match the three listed layers.
	 */
	public LayersAnimateObject(GL10 gl10, int totalCycleTimeMillis, Texture layer1, Texture layer2,
			Texture layer3, Texture layer4, float inGfxPosRelX, float inGfxPosRelY, float inGfxPosZRel,
			float inGfxSizeRelY, float movementOffsetRel, final float aFadeInSpeedFactor) {
		super(totalCycleTimeMillis);

		mGfxPosRelX=inGfxPosRelX;
		mGfxPosRelY=inGfxPosRelY;    // set as relative to absolute screen height
		mGfxSizeRelY=inGfxSizeRelY; // set as relative to absolute screen height

		mZPosRel=inGfxPosZRel;
		mMovementOffsetRel = movementOffsetRel;
		mFadeInSpeedFactor = aFadeInSpeedFactor;
		mLayersList.add(new StandardDrawObject(gl10,layer1));
		mLayersList.add(new StandardDrawObject(gl10,layer2));
		mLayersList.add(new StandardDrawObject(gl10,layer3));
		mExtraLayer=new StandardDrawObject(gl10,layer4);
		setXY(mExtraLayer);
		for (StandardDrawObject layer : mLayersList) {
			setXY(layer);
		}
		
		initLayerStartTimeList(TEMPLATES_NUM);

		mXYRelative=true;
		mIsScreenRel=false;		
	}

	/**
	 * One layer per texture in list order; a negative background count is clamped to 0.
	 */
	public LayersAnimateObject(GL10 gl10, int totalCycleTimeMillis, final ArrayList<Texture> aLayerList, float inGfxPosRelX, float inGfxPosRelY, 
			float inGfxPosZRel,  float inGfxSizeRelY, float aMovementOffsetRel, int aNumBackgroundTextures, boolean aRandomOrder) {
		super(totalCycleTimeMillis);
		mAlgorithmus=2;
		mGfxPosRelX=inGfxPosRelX;
		mGfxPosRelY=inGfxPosRelY;    // set as relative to absolute screen height
		mGfxSizeRelY=inGfxSizeRelY; // set as relative to absolute screen height
		
		mZPosRel=inGfxPosZRel;
		mMovementOffsetRel = aMovementOffsetRel;
		mNumBackLayers=Math.max(0, aNumBackgroundTextures);
		mRandomOrder=aRandomOrder;
		for (final Texture l : aLayerList) {
			final StandardDrawObject newLayer = new StandardDrawObject(gl10,l);
			setXY(newLayer);
			mLayersList.add(newLayer);
		}
		
		initLayerStartTimeList(aLayerList.size());
		
		mXYRelative=true;
		mIsScreenRel=false;					
	}

	/**
	 * Gives every layer the same current time, so all layers start with zero drift.
	 */
	private void initLayerStartTimeList(final int newListSize) {
		mLayerStartTimeList.clear();
		final long sysTime = SystemClock.elapsedRealtime();				
		for (int i=0; i<newListSize; i++) {
			mLayerStartTimeList.add(sysTime);
		}
	}

	protected float calcAlpha(final int pos) {
		float prog = getCycleTimeProgress();
		// Progress outside 0..1 is folded back, e.g. 1.25 and -0.25 both become 0.25.
		if (prog<0f || prog>1f) prog=(Math.abs(prog)%1f); 
		final int segNo = (int)(prog/(1f/(float)TEMPLATES_NUM));
				
		// the following works only for TEMPLATES_NUM=3
		final int todo=(pos+segNo)%TEMPLATES_NUM;
		
		final float basePerc = (1f/(float)TEMPLATES_NUM);

		float areaPosition=(prog-segNo*basePerc)/basePerc; // basePerc as normalizer -> normal perc within each segment
		float alpha=MAX_ALPHA;
		if (mFadeInSpeedFactor>0f) {
			alpha=MAX_ALPHA*areaPosition*mFadeInSpeedFactor; // use mFadeInSpeedFactor for lowering the "sofort" threshold			
		}
		if (todo>0) {
			alpha=MAX_ALPHA*(1f-0.5f*areaPosition);
			if (todo>1) {
				alpha=alpha-0.5f;
			}		
		}
		alpha=alphaMinMaxCalc(alpha);
		mStartDrawIndex=0-segNo;
		if (mStartDrawIndex<0) mStartDrawIndex+=TEMPLATES_NUM;
		if (mStartDrawIndex<0 || mStartDrawIndex>=TEMPLATES_NUM) mStartDrawIndex=Math.abs(mStartDrawIndex)%TEMPLATES_NUM; // should never ever get in here 
		
		return alpha;
	}

	/**
	 * Caps alpha at 1 and, when a minimum is set, remaps it linearly so 0 lands on mMinAlpha: with
	 * a minimum of 0.2, an alpha of 0.5 becomes 1 + (0.5 - 1) * 0.8 = 0.6.
	 */
	protected float alphaMinMaxCalc(float alpha) {
		if (alpha>MAX_ALPHA) alpha=MAX_ALPHA;
		if (mMinAlpha>0f) alpha=MAX_ALPHA+(alpha-MAX_ALPHA)*((1f-mMinAlpha)/MAX_ALPHA);
		return alpha;
	}

	
	/**
	 * Same draw function as for StandardDrawObject
	 */
	@Override
	public void draw(int screenWidth, int screenWidthUsed, int screenOverdrawX, final int drawWidth, final int drawHeight) {
		float prog = getCycleTimeProgress();
		if (mAlgorithmus==0) {
			alg0calc(screenWidth,screenWidthUsed,screenOverdrawX,drawWidth,drawHeight);
		} else if (mAlgorithmus == 1) {
			alg1calc();
		} else {
			alg2calc();
		}
		
		// The same wrapped index picks the layer and its start time for the drift.
		for (int i=mStartDrawIndex; i<mLayersList.size()+mStartDrawIndex;i++) {
			final StandardDrawObject layer=mLayersList.get(i%mLayersList.size());
			layer.setXYZAdditiveOffsetsRelative(0f, getFloatingOffsetY(i%mLayersList.size()), 0f);			
        	layer.draw(screenWidth, screenWidthUsed,screenOverdrawX, drawWidth, drawHeight);
        }
		// The object's own bounds follow the first layer, scaled so its height is mGfxSizeRelY of
		// drawHeight: a 100-pixel texture with size 0.2 on a 1000-pixel height gets scale 2.
		mActX=mGfxPosRelX*drawWidth-screenOverdrawX;
		mActY=mGfxPosRelY*drawHeight;
		final float bmpSourceHeight=mLayersList.get(0).getDirectDrawHeight(); // in pixel
		final float scaleFactorY=(mGfxSizeRelY*drawHeight)/bmpSourceHeight;
		mActWidth=mLayersList.get(0).getDirectDrawWidth()*scaleFactorY;
		mActHeight=mLayersList.get(0).getDirectDrawHeight()*scaleFactorY;
		if (AppBasicData.sAppData.doDebug() && (int)(prog*100f)%10==0 ) StaticUtil.Log(prog+"("+mStartDrawIndex+"): "+mLayersList.get(0).onGetAlpha()+" "+mLayersList.get(1).onGetAlpha()+" "+mLayersList.get(2).onGetAlpha()); 
	}


	/**
	 * Background layers get 0 or 1 (only the last one gets 1 unless mDrawAllLayers is set); front
	 * layer i gets spAlpha * (prog + max - i - 1), so four layers, one background and prog 0.5
	 * give about 0.83, 0.5 and 0.17. Each value then passes through alphaMinMaxCalc and is scaled
	 * by the object's alpha.
	 */
	protected void alg1calc() {
		synchronized (mLayersList) {
			mStartDrawIndex=0;
			
			int max = mLayersList.size();
			final float spAlpha=(1f/((float)max-mNumBackLayers));
			
			float prog = getCycleTimeProgress();

			prog = Math.abs(prog)%1f; // get float part (0..1) of float cycle time position

			final float mainAlpha=onGetAlpha();	 
			for (int i=0; i<max; i++) {
				float tempAlpha=0f;
				if (i<mNumBackLayers) {
					if (mDrawAllLayers==true || i>=mNumBackLayers-1)
					tempAlpha=1f;
				} else {
					tempAlpha = spAlpha*prog+(max-(i+1))*spAlpha;
				}
				tempAlpha=alphaMinMaxCalc(tempAlpha)*mainAlpha;
				mLayersList.get(i).setAlpha(tempAlpha);			
	        }						
		}		
	}	
	
	/**
	 * Step i sets list index max-1-i, walking from the end of the list. carriedAlpha is the share
	 * the previous step left uncovered; each front layer takes 1 - (1 - objectAlpha) /
	 * carriedAlpha of it, scaled by (i + prog) * spAlpha, except the step at flowerMax, which
	 * takes it unscaled. Later steps get 0 or 1 by mDrawAllLayers. With object alpha 1, four
	 * layers, one background and prog 0.6, list indices 3, 2, 1, 0 get 0.2, about 0.53, about 0.87
	 * and 1.
	 */
	protected void alg2calc() {
		synchronized (mLayersList) {
			mStartDrawIndex=0;
			float mainAlpha=onGetAlpha();
			float calcAlpha= 1f-mainAlpha;
			float carriedAlpha=1f;
			int max = mLayersList.size();
			int flowerMax = max-mNumBackLayers; // flowerMax is also used as index here
			float prog = getCycleTimeProgress();
			final float spAlpha=(1f/((float)max-mNumBackLayers));
			
			float alphaUse=0f;

			for (int i=0; i<max;i++) {
				if (i>flowerMax) {
					if (mDrawAllLayers==false) { // draw more layers together or just one ?
						alphaUse=0f;						// only one
					} else {
						alphaUse=1f;
					}
				} else {
					carriedAlpha*=1f-alphaUse;				// share still left for the lower layers
					
					alphaUse = ((1f-(calcAlpha/carriedAlpha)));
					if (i==flowerMax) {
						alphaUse*=1f;
					} else {
						alphaUse*=(i*spAlpha+spAlpha*prog);
					}
				}
				mLayersList.get((max-i)-1).setAlpha(alphaUse);
	        }						
		}		
	}

	/**
	 * Recomputes every alpha through calcAlpha; if that moves mStartDrawIndex a new segment has
	 * begun, so the layer at the new start index gets a fresh start time and random position, and
	 * with probability one half is exchanged for the extra layer.
	 */
	protected void alg0calc(int screenWidth, int screenWidthUsed, int screenOverdrawX, final int drawWidth, final int drawHeight) {
		final int oldDrawX=mStartDrawIndex;
		float minAlpha=MAX_ALPHA;
				
		for (StandardDrawObject layer: mLayersList) {
        	float cTime=onGetAlpha()*calcAlpha(mLayersList.indexOf(layer));
        	minAlpha=Math.min(minAlpha, cTime);
			layer.setAlpha(cTime);
        }

		if (mStartDrawIndex!=oldDrawX) {
			insertingNewLayer(mStartDrawIndex+1,mStartDrawIndex);

			if (Math.random()<0.5) { // swap in the extra layer
				// Adding at start+1 and then removing at start puts the extra layer at the start
				// index and makes the displaced layer the new extra; alphas are recomputed because
				// a different layer now sits there.
				mLayersList.add(mStartDrawIndex+1, mExtraLayer);
				mExtraLayer=mLayersList.remove(mStartDrawIndex);

				for (StandardDrawObject layer: mLayersList) {
		        	float cTime=onGetAlpha()*calcAlpha(mLayersList.indexOf(layer));
					layer.setAlpha(cTime);
		        }
			}
			
			setXY(mLayersList.get((mStartDrawIndex<mLayersList.size()?mStartDrawIndex:mLayersList.size()-1)));
			insertingNewLayer(mStartDrawIndex+1,mStartDrawIndex);
		}
		// Drawn before the list layers, with the lowest layer alpha found above.
		if (mDrawAllLayers) { // always draw old layer in back for smooth transparency
			mExtraLayer.setAlpha(minAlpha);
			mExtraLayer.draw(screenWidth, screenWidthUsed,screenOverdrawX, drawWidth, drawHeight);
		}			
	}

	/**
	 * Inserts the current time at pos_plus1, then removes the entry at aStartDrawIndex; every call
	 * passes a larger insert index, so the removal index is not shifted and the size is unchanged.
	 * From [a, b, c], arguments 1 and 0 give [now, b, c]; 3 and 0 give [b, c, now].
	 */
	private void insertingNewLayer(final int pos_plus1,
			final int aStartDrawIndex) {
		final long sysTime = SystemClock.elapsedRealtime();
		mLayerStartTimeList.add(pos_plus1, sysTime); 
		mLayerStartTimeList.remove(aStartDrawIndex);
	}

	/**
	 * Drift is mFloatOffsetPerCycleY times the fraction of a cycle since the layer's start time:
	 * 5000 ms into a 4000 ms cycle gives 0.25 of the offset.
	 */
	private float getFloatingOffsetY(int pos) {
		float result=0f;
		if (mFloatOffsetPerCycleY>0f) {
			final long sysTime = SystemClock.elapsedRealtime();
			final long pastTime = sysTime-mLayerStartTimeList.get(pos);			
			final float floaterPerc = ((float)(pastTime))/((float)getOneCycleTime());
			final float fractionPart=floaterPerc%1f;
			result = mFloatOffsetPerCycleY*fractionPart; // time since the layer started, relative to the cycle time (0..1)
		}
		return result;
	}
	
	public void setFloatOffsetPerCycleY(final float aFloatOffsetPerCycleY) {
		mFloatOffsetPerCycleY=aFloatOffsetPerCycleY;
	}

	/**
	 * Called on every new cycle: moves a back layer to the front (algorithms 1 & 2)
	 */
	@Override
	protected boolean onNewCycle(boolean aStartNewCycle) {
		// When not starting a fresh cycle, algorithms 1 and 2 move one background layer (the
		// first, or a random one among the first mNumBackLayers) to the end with a new random
		// position and move its start time to the end as well; the superclass result is returned.
		boolean result = true ;
		if (aStartNewCycle!=true) {
			if (mAlgorithmus==1 || mAlgorithmus==2) {
				int head=0;
				if (mRandomOrder) head=(int)(Math.random()*(float)mNumBackLayers);
				synchronized (mLayersList) {
					final StandardDrawObject backward = mLayersList.remove(head);
					setXY(backward);
					mLayersList.add(backward);
					
					insertingNewLayer(mLayersList.size(),head);
				}
			}
		}
		result = super.onNewCycle(aStartNewCycle);			
		return result ;
	}

	/**
	 * Places a layer at the base position minus a random shift per axis; the modulo keeps the
	 * shift below mMovementOffsetRel, e.g. 0.37 % 0.1 is about 0.07.
	 */
	private void setXY(final StandardDrawObject toThisLayer) {
        float xTemp=0f;
        float yTemp=0f;
		if (mMovementOffsetRel>0f) {
	        xTemp=(float)(Math.random()*1.0)%mMovementOffsetRel;    // random offset, relative to the screen
	        yTemp=(float)(Math.random()*1.0)%mMovementOffsetRel;
		}
        toThisLayer.setXYRelative(mGfxPosRelX-xTemp, mGfxPosRelY-yTemp,mZPosRel,mGfxSizeRelY);
	}
	

	/**
	 * Set the add-color to be used as "color.RGB"
	 * (basic implementation)
	 */
	@Override
	public void setAddColor(int aAddColor) {
		for (final StandardDrawObject layer : mLayersList) {
			 layer.setAddColor(aAddColor);
		}
		if (mExtraLayer!=null) {
			mExtraLayer.setAddColor(aAddColor);
		}
	}

	@Override
	public void setBasicAddColor(int aAddColor) {
		for (final StandardDrawObject layer : mLayersList) {
			 layer.setBasicAddColor(aAddColor);
		}
		if (mExtraLayer!=null) {
			mExtraLayer.setBasicAddColor(aAddColor);
		}
	}	
	
	@Override
	public int getPreferredBlendFuncion() {
		// 0 unless setTexturesDefineBlendMode enabled it, then the first layer's preferred
		// function.
		int blendFunc = 0;
		if (mTexturesDefineBlendMode==true) {
			blendFunc = mLayersList.get(0).getPreferredBlendFuncion();
		}
		return blendFunc;
	}
	
	
	@Override
	public void setVisible(final boolean aAllowVisible) {
		for (final StandardDrawObject layer : mLayersList) {
			 layer.setVisible(aAllowVisible);
		}
		if (mExtraLayer!=null) {
			mExtraLayer.setVisible(aAllowVisible);
		}				
		super .setVisible(aAllowVisible);
	}

	@Override
	public void setAlpha(float alphaPerc) {
		super .setAlpha(alphaPerc);
	}

	/**
	 * Set the length of one cycle in milliseconds
	 */
	public void setCycleLengthMillis(int len) {
		mOneCycleTime = len;
	}

	/**
	 * Set how much alpha a layer can have at minimum
	 * @param aMinAlpha 0...1
	 */
	public void setMinAlpha(float aMinAlpha) {
		mMinAlpha=aMinAlpha;
	}
	
	/**
	 * Set whether the first layer's texture defines the blend function
	 */
	public void setTexturesDefineBlendMode(final boolean flag) {
		mTexturesDefineBlendMode=flag;
	}
		
	
	/**
	 * Set whether all layers are drawn together or just one
	 */
	public void setdrawAllLayers(final boolean flag) {
		// Read by algorithm 0 (draw the extra layer behind), algorithm 1 (light every background
		// layer) and algorithm 2 (background layers get 1 instead of 0).
		mDrawAllLayers=flag;
	}	

	@Override
	public void setAllowFractionExternalAddColor(float allowFractionExternalAddColor) {
		for (StandardDrawObject l : mLayersList) {
			l.setAllowFractionExternalAddColor(allowFractionExternalAddColor);
		}
		if (mExtraLayer!=null) mExtraLayer.setAllowFractionExternalAddColor(allowFractionExternalAddColor);
		// The setting reaches every listed layer, the extra layer and the object itself.
		super.setAllowFractionExternalAddColor(allowFractionExternalAddColor);
	}		
	

}
