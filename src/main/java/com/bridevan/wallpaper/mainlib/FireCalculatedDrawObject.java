/*
 * Simulates a small fire as a 64-by-32 grid of byte intensities and turns it into an RGBA texture
 * that the inherited drawing code renders. On each draw, performFrame may reseed the bottom rows
 * with random hot and cold runs. It then runs one pass that averages each cell with its neighbours
 * and the cell below while cooling it, maps the grid through a red-to-yellow palette into
 * pixelBuffer, and re-uploads that buffer into the GL texture created at construction. Without
 * GL11Ext support the object stays inactive and draw does nothing.
 */
package com.bridevan.wallpaper.mainlib;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class FireCalculatedDrawObject extends StandardDrawObject {

	private static final int seedLines = 3;
	private static final int iterationsPerFrame = 1;
	private static final int bytesPerPixel = 4; 
	private static Random random = new Random();
	private final static long fpsInterval = 5000;
	private final static long seedInterval = 175;
	
    private int[] colors;
    private ByteBuffer pixelBuffer;
    private byte[] intensityMap;
    private int textureWidth;
    private int textureHeight;
    /**
     * Set to 0, seedLines, width, height. In the uploaded image those first seedLines rows are the
     * seed rows, because updatePixelsFromIntensity writes the grid bottom row first.
     */
    private final int[] textureCrop = new int[4];
    private boolean glInited  = false; 
	private long lastSeedTime = -1;

	private long lastFpsTime = -1;

	private boolean mAlive = false;
	
	private boolean mHasFireBackground = true;

   
	public FireCalculatedDrawObject(GL10 gl, Texture emptyFireTexture, float xPosRel, float yPosRel,
				float zPosRel, float yFractionOfTotal, float xFractionOfY) 
	{
        // Every GL call below casts to GL11, so without GL11Ext no palette, buffers or texture are
        // created.
        if (!(gl instanceof GL11Ext)) {
            mAlive = false;
        } else {
        	mAlive = true;
    		setXScaleRelToY(xFractionOfY);
        	mGl = gl;
    		setXYRelative(xPosRel, yPosRel, zPosRel, yFractionOfTotal); 
    		generateColors();
    		mTexture = emptyFireTexture;
    		mTexture.blendFunc = GL10.GL_ONE;
            // mTexture must be assigned before this call because initialize writes the sizes and
            // the generated GL texture id into it.
            initialize((GL11) gl);
            mTextureSquare = new TextureSquare();
       		mTextureSquare.loadGLTexture(gl, mTexture, true);
        }
		
	}
    
	@Override
    public void draw(int canvasWidth, int canvasHeight, int offsetMove, int screenTotalWidth, int screenTotalHeight) {
    	if (!mAlive) return;
        performFrame((GL11) mGl);
    	super.draw(canvasWidth, canvasHeight, offsetMove, screenTotalWidth, screenTotalHeight);
    }

	/**
	 * Red equals the index. Green is 200 at index 255 and drops by 1 per index to 169 at index
	 * 224, then by 2 per index, and is 0 from index 139 down. Blue is always 0. For example,
	 * colors[255] is 0xFFC800 and colors[100] is 0x640000.
	 */
	private void generateColors() {
        colors = new int[256];
        
        float gg = 200;
        for (int i = 255; i >= 0; i--) {
        	int r = i << 16;
        	int g = 0;
        	if (gg > 0) {
        		g = ( ((int)gg) << 8 );
        		if (i < 224) {
        			gg -= 2;
        		} else {
        			gg -= 1;
        		}
        	}
        	int b = 0;
        	colors[i] = r | g | b;
        }
        
    }
	 private void initialize(GL11 gl) {
	        textureWidth = 64;
	        textureHeight = 32;
	        mTexture.useWidth = textureWidth;
	        mTexture.useHeight = textureHeight - seedLines; 
	        mTexture.width = textureWidth;
	        mTexture.height = textureHeight;
	        textureCrop[0] = 0;
	        textureCrop[1] = seedLines;
	        textureCrop[2] = textureWidth;
	        textureCrop[3] = textureHeight;
	        
	        intensityMap = new byte[textureWidth * textureHeight];
	        pixelBuffer = ByteBuffer.allocate(textureWidth * textureHeight * bytesPerPixel);
	        
	        if (glInited) {
	            resetGl(gl);
	        }
	        initGl(gl);
	        initGlTexture(gl);
	    }
	    
	 private void resetGl(GL11 gl) {

	    }
	    
	 private void initGl(GL11 gl) {
	        
	        gl.glShadeModel(GL10.GL_FLAT);
	        gl.glEnable(GL10.GL_TEXTURE_2D);
	        
	        glInited = false;
	    }
	    
	    private static int nextRandomInt(int max) {
	        // Random.nextInt throws for a bound of 0, so that case returns 0 directly.
	        return max == 0 ? 0 : random.nextInt(max);
	    }
	    
	    private void seedIntensity() {
	        int index = intensityMap.length - textureWidth;
	        for (int line = 0; line < seedLines; line++) {
	            boolean intense = random.nextBoolean();
	            for (int i = 0; i < textureWidth; i++) {
	                if ((intense && nextRandomInt(20 / (line + 1)) == 0) || 
	                   ((!intense) && nextRandomInt(9) == 0)) {
	                    intense = !intense;
	                }
	                intensityMap[index + i] = (byte) (intense ? 255 : 0);
	            }
	            index -= textureWidth;
	        }
	    }
	    
	    /**
	     * Runs from the second-to-last row up to row 1, so row 0 is never changed and the last row
	     * keeps its seed. Because rows go bottom to top, each cell reads the already-updated row
	     * below and left neighbour, which lets heat climb several rows in one pass.
	     */
	    private void iterateIntensity() {
	        for (int index = intensityMap.length - textureWidth * 2; 
	                index > 0; index -= textureWidth) {
	            for (int x = 0; x < textureWidth; x++) {
	                int sum = unsignedByte(intensityMap[index + x]);
	                if (x < textureWidth - 1) {
	                    sum += unsignedByte(intensityMap[index + x + 1]);
	                }
	                if (x > 0) {
	                    sum += unsignedByte(intensityMap[index + x - 1]);
	                }
	                sum += unsignedByte(intensityMap[textureWidth + index + x]);

	                int average = sum / ((x == 0 || x == textureWidth - 1) ? 3 : 4);
	                
	                // Integer cooling: 255 loses nothing, 191 loses 128/128 = 1, and 100 loses
	                // 310/128 = 2. 0 loses 3 and is clamped back to 0. Averages of 192 and above
	                // do not cool.
	                average -= (255 - average) * 2 / 128; // cooling
	                if (average > 255) {
	                    average = 255;
	                } else if (average < 0) {
	                    average = 0;
	                }
	                
	                intensityMap[index + x] = (byte) average;

	            }
	        }
	    }
	    
	    private static int unsignedByte(byte b) {
	        int i = b;
	        return i < 0 ? i + 256 : i;
	    }

	    /**
	     * Grid row 31 becomes buffer row 0 and grid row 0 is skipped. As a result, only 31 of the
	     * 32 rows are written and the final 256 buffer bytes keep their zero fill.
	     */
	    private void updatePixelsFromIntensity() {
	        ((Buffer) pixelBuffer).rewind();

	        for (int index = intensityMap.length - textureWidth; 
	                index > 0; index -= textureWidth) {
	            for (int x = 0; x < textureWidth; x++) {
	                int color = pixelFromIntensity(intensityMap[index + x]);
	                
	                int red = (color >> 16) & 0xff;
	                int green = (color >>  8) & 0xff;
	                int blue = color & 0xff;
	                
	                pixelBuffer.put((byte) red);
	                pixelBuffer.put((byte) green);
	                pixelBuffer.put((byte) blue);

	                
	                // Alpha is 2.3 times the RGB sum, capped at 255, then scaled by (1 -
	                // borderPos) squared, where borderPos is 0 at x = 32 and 1 at x = 0. A red-100
	                // texel at x = 16 gets 230 * 0.25 = 57. Columns 0 and 63 are capped at 7.
	                int alpha = (int) (2.3 * (red + green + blue));
	                if (alpha > 255) alpha = 255;
	                float borderPos = (float) Math.abs(x - (textureWidth / 2)) / (textureWidth / 2);
	                alpha = (int) (alpha * Math.pow(1 - borderPos, 2));
	                if ((x == 0 || x >= textureWidth - 1) && alpha > 7) {
	                	alpha = 7; 
	                }
	                pixelBuffer.put((byte) alpha);
	                if (!mHasFireBackground && alpha > 0) {
	                	// raise the alpha of the already written rows, growing by 5% per row
	    	            int beginFadeIndex = pixelBuffer.position() - 1;
	                	int minAlpha = alpha;
	    	            // Each step back by width * 4 bytes reaches the alpha one row earlier in
	    	            // the same column. That alpha is raised to a minimum growing 5% per row
	    	            // while below 0x9f, e.g. 105, 110, 115 after 100. The walk stops at the
	    	            // first texel already at that minimum or above it.
	    	            while ((beginFadeIndex-=(textureWidth * bytesPerPixel)) >= 0) {
	    	            	int pixelAlpha = pixelBuffer.get(beginFadeIndex)  & 0xff;
	                		int actMinAlpha = minAlpha;
	    	            	if (minAlpha < 0x9f) {
	    	            		actMinAlpha = (int) (1.05 * minAlpha) & 0xff; 
	    	            	}
	    	            	if (pixelAlpha < actMinAlpha) {
	    		            	pixelBuffer.put(beginFadeIndex, (byte) actMinAlpha);
	    	            		minAlpha = actMinAlpha;
	    	            	} else {
	    	            		break;
	    	            	}
	    	            }
	                }
	            }
	        }
	    }

	    private int pixelFromIntensity(byte intensity) {
	        return colors[unsignedByte(intensity)];
	    }

	    
	    private void releaseTexture(GL11 gl) {
	        if (mTexture.id != -1) {
	            gl.glDeleteTextures(1, new int[] { mTexture.id }, 0);
	        }
	    }

	    private void initGlTexture(GL11 gl) {
	        releaseTexture(gl);
	        
	        int[] textures = new int[1];
	        gl.glGenTextures(1, textures, 0);
	        mTexture.id = textures[0];

	        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture.id);

	        gl.glTexParameterf(GL10.GL_TEXTURE_2D,
	                GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D,
	                GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);

	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, 
	                GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, 
	                GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
	        
	        updatePixelsFromIntensity();
	        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, textureWidth, textureHeight,
	                0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
	        
	    }
	    
	    /**
	     * Seeds on the first frame and afterwards at most once per seedInterval ms, whatever the
	     * frame rate.
	     */
	    private void performFrame(GL11 gl) {
	    	
	    	long frameStartTime = System.currentTimeMillis();
	    	
	        if (lastSeedTime == -1  || frameStartTime - lastSeedTime >= seedInterval) {
	            seedIntensity();
	            lastSeedTime = frameStartTime;
	        }
	        
	        for (int i = 0; i < iterationsPerFrame; i++) {
	            iterateIntensity();
	        }
	        updatePixelsFromIntensity();

	        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture.id);
	        ((Buffer) pixelBuffer).rewind();
	        gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0,
	                textureWidth, textureHeight, 
	                GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);

	        
	        long frameEndTime = System.currentTimeMillis();
	        
	        if (lastFpsTime == -1) {
	        	lastFpsTime = frameEndTime;
	        } else if (frameEndTime - lastFpsTime >= fpsInterval) {
	        	lastFpsTime = frameEndTime;
	        }
	    }
	    
}
