/*
 * Loads bitmaps from resources or files without letting an OutOfMemoryError escape, and merges two
 * bitmaps onto one canvas. On failure it retries at coarser power-of-two subsampling or a smaller
 * target size until a decode succeeds. The screen-size resource overload first reads only the
 * image bounds to pick a starting sample exponent. Every resource overload then ends in the
 * four-argument retry loop. The file path runs from loadBitmapSafe(String, ...) through
 * getResizedBitmapFromFile, setBitmapParams and getPowerOfTwoForSampleRatio. Failed loads return
 * null rather than throwing, so callers must check the result.
 */
package com.bridevan.wallpaper.mainlib;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.FileNotFoundException;
import java.io.IOException;

public class BitmapLoader {
	
	public static Bitmap loadBitmapSafe(int bitmapid, Resources r, int screenwidth, int screenheight, int loadingQuality) {
		return loadBitmapSafe(bitmapid, r, screenwidth, screenheight, loadingQuality, Bitmap.Config.ARGB_8888);
	}

	public static Bitmap loadBitmapSafe(int bitmapid, Resources r, int screenwidth, int screenheight, int loadingQuality, Bitmap.Config preferredConfig) {
		
		//This variable is added to the power-of-two sample size exponent
		//The reduction of image quality can be controlled by the loadingQuality parameter (0 = worst, 5 = best normal case)
		int bitMapReduceRatio = 5-loadingQuality;
		
		// Get the dimensions of the bitmap
	    BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
	    // Bounds-only pass: decodeResource allocates no pixels and returns null, but fills
	    // outWidth and outHeight, or leaves -1 there when the resource cannot be decoded.
	    bmpFactoryOptions.inJustDecodeBounds = true;
	    bmpFactoryOptions.inDither = true;
	    bmpFactoryOptions.inPreferredConfig = preferredConfig;
	    
	    BitmapFactory.decodeResource(r, bitmapid, bmpFactoryOptions);

	    int photoWidth = bmpFactoryOptions.outWidth;
	    int photoHeight = bmpFactoryOptions.outHeight;
	    
	    // Determine how much to scale down the image
	    int scaleFactor = 0;
	    if (photoWidth != -1 && photoHeight != -1) { //Only if the bounds could be decoded
	    	// Integer division, so screenwidth and screenheight must be nonzero here or an
	    	// ArithmeticException is thrown; both ratios are truncated.
	    	int maxSFaWidth = photoWidth / screenwidth;
	    	int maxSFaHeight = photoHeight / screenheight;
	    	int usedFactor = Math.min(maxSFaWidth, maxSFaHeight);
	    	// Counts how often the smaller ratio can be halved while it is at least 2, which is
	    	// floor(log2). Example: a 4000x3000 image on a 1000x1000 screen gives ratios 4 and 3,
	    	// min 3, one halving, so scaleFactor 1.
	    	while(usedFactor >= 2) {
	    		scaleFactor++;
	    		usedFactor /= 2;
	    	}
	    }
	    
	    // The exponent passed on is scaleFactor plus the quality reduction; at loadingQuality 5
	    // the example above starts at inSampleSize 2.
	    return loadBitmapSafe(bitmapid, r, scaleFactor+bitMapReduceRatio);
	}
	
	public static Bitmap loadBitmapSafe(int bitmapid, Resources r, int bitMapReduceRatio) {
	    return loadBitmapSafe(bitmapid, r, bitMapReduceRatio, Bitmap.Config.ARGB_8888);
	}
	
	public static Bitmap loadBitmapSafe(int bitmapid, Resources r, int bitMapReduceRatio, Bitmap.Config preferredConfig) {
	
		Bitmap myBitmap = null;
		
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
	    // inScaled false keeps the decode at the sampled pixel size instead of rescaling it for
	    // screen density.
	    bmpFactoryOptions.inScaled = false;
	    bmpFactoryOptions.inDither = true;
	    bmpFactoryOptions.inPreferredConfig = preferredConfig;
	    
		// Tries eight exponents, bitMapReduceRatio through bitMapReduceRatio+7, so sample sizes 1
		// to 128 for ratio 0. A null decode without an error also moves on to the next size, and
		// null is returned if all eight fail.
		for(int i=bitMapReduceRatio;i<bitMapReduceRatio+8;i++) {
			// A negative exponent becomes 0 after the int cast, which BitmapFactory treats like 1.
			bmpFactoryOptions.inSampleSize = (int)Math.pow(2, i);
			try {
				myBitmap = null;
				myBitmap = BitmapFactory.decodeResource(r, bitmapid, bmpFactoryOptions); //Out of memory error...
			}
			catch (OutOfMemoryError error) {
				StaticUtil.Log("loading of bitmap failed. Bitmap: " + bitmapid + ", ratio: 1/" + i);
			}
			
			if(myBitmap != null) {
				break;
			}
		}
		return myBitmap;
	}
	
	public static Bitmap loadBitmapSafe(int bitmapid, Resources r) {
		// Starts at full resolution, sample size 1.
		return loadBitmapSafe(bitmapid, r, 0);
	}
	
	public static Bitmap loadBitmapSafe(String bitMapFileName, int width, int height) {
		return loadBitmapSafe(bitMapFileName, width, height, 5);
	}
	
	public static Bitmap loadBitmapSafe(String bitMapFileName, int width, int height, int loadingQuality) {

		//If the load fails, the image is reduced 1/2, 1/4...
		//A lower loadingQuality (0 = worst, 5 = best normal case) leaves fewer reduction steps
		int bitMapReduceRatio = 5-loadingQuality;
		
		  int i = bitMapReduceRatio;
		  double reduceRatio = 1.0;
		  
		  Bitmap myBitmap = null;
		  
		  int hei=0;
		  int wid=0;
		  
		  // i runs from 5-loadingQuality up to 4: at quality 5 that is at most five attempts at
		  // scale 1, 0.5, 0.25, 0.125 and 0.0625. At quality 0 or lower the loop never runs and
		  // null is returned.
		  while(i<5) {
			  hei = (int)(height * reduceRatio);
			  wid = (int)(width * reduceRatio);
			  myBitmap = null;
			  try {
				  // Out-of-memory and I/O failures are swallowed, so a failed attempt just halves
				  // the target size for the next pass.
				  myBitmap = getResizedBitmapFromFile(bitMapFileName, wid, hei);
			  } catch (OutOfMemoryError e) {
			  } catch (FileNotFoundException e) {
			  } catch (IOException e) {
			  }
			  if(myBitmap == null) {
				  StaticUtil.Log("loading bitmap failed. Bitmap: " + bitMapFileName + ", ratio: " + reduceRatio);
			  }
			  else {
				  break; //break of while loop
			  }
			  
			  reduceRatio = reduceRatio / 2.0;
			  i++;
		  }
		  
		return myBitmap;
	}
	
	/**
	 * Decodes the file at a power-of-two subsample chosen from the requested size; the result is
	 * not scaled to exactly width by height and can be larger. Returns null when the bounds cannot
	 * be read.
	 */
	private static Bitmap getResizedBitmapFromFile(String bitMapFileName, int width, int height) throws FileNotFoundException, IOException
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    options.inDither = true;
	    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	    Bitmap myBitmap;
	    
		BitmapFactory.decodeFile(bitMapFileName, options);
		
	    int imageHeight = options.outHeight;
	    int imageWidth = options.outWidth;
	    
	    // -1 bounds mean the file could not be opened or decoded as an image.
	    if(imageWidth == -1 || imageHeight == -1) {
	    	myBitmap = null;
	    }
	    else {
	    	BitmapFactory.Options decodeOptions = setBitmapParams(width, height, imageWidth, imageHeight);
			
			myBitmap = BitmapFactory.decodeFile(bitMapFileName, decodeOptions);
		}
		
		return myBitmap;
	}
	  
	  /**
	   * Compares the image's shorter side with the longer requested side. Example: a 3000x2000
	   * image for an 800x600 target gives 2000/800 = 2.5, hence inSampleSize 2. A factor of 1 or
	   * less leaves inSampleSize unset, so the image decodes at full size.
	   */
	  private static BitmapFactory.Options setBitmapParams( final int widthScreen, final int heightScreen, final int widthImage, final int heightImage) {
		  final int maxScreenDimension = Math.max(heightScreen, widthScreen);

		  final double heightFactor = (float) heightImage / maxScreenDimension;
		  final double widthFactor = (float) widthImage / maxScreenDimension;
		  final double fFactor = Math.min(heightFactor, widthFactor);

		  final BitmapFactory.Options options = new BitmapFactory.Options();
		  options.inScaled = false;
		  if (fFactor > 1) {
			  options.inSampleSize = getPowerOfTwoForSampleRatio(fFactor);
		  }
		  
		  options.inDither = true;
		  options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		  
		  return options;
	  }

	  /**
	   * Rounds down to a power of two via the highest set bit of the floor, e.g. 6.7 to 6 to 4.
	   * Ratios below 1 floor to 0 and give 1.
	   */
	  private static int getPowerOfTwoForSampleRatio(final double ratio) {
		  final int k = Integer.highestOneBit((int) Math.floor(ratio));
		  if (k == 0) {
			  return 1;
		  } else {
			  return k;
		  }
	  }
	  
	/**
	 * Both bitmaps must be non-null, since their sizes are read directly. The canvas takes the
	 * smaller or larger value of each dimension separately, and both images are drawn from the
	 * top-left corner.
	 */
	public static Bitmap combineBitmaps(Bitmap b1, Bitmap b2, boolean smaller) {
		int w1 = b1.getWidth();
		int h1 = b1.getHeight();
		int w2 = b2.getWidth();
		int h2 = b2.getHeight();
        
        int maxW; int maxH;
		if(smaller) {
			maxW = Math.min(w1, w2);
			maxH = Math.min(h1, h2);
		}
		else {
			maxW = Math.max(w1, w2);
			maxH = Math.max(h1, h2);
		}
        
		return combineBitmaps(b1, b2, maxW, maxH, false);
	}
	
	/**
	 * Either bitmap may be null and is then skipped. Returns null if the canvas cannot be
	 * allocated for lack of memory.
	 */
	public static Bitmap combineBitmaps(Bitmap b1, Bitmap b2, int maxW, int maxH, boolean drawCentered) {
        int w1 = 0;     int h1 = 0;
        if(b1 != null) {
        	w1 = b1.getWidth();
        	h1 = b1.getHeight();
         }
        int w2 = 0;     int h2 = 0;
        if(b2 != null) {
        	w2 = b2.getWidth();
        	h2 = b2.getHeight();
        }

        Bitmap resultImage = null;
		try {
			// Takes b2's pixel config, falling back to ARGB_8888 when b2 is absent.
			resultImage = Bitmap.createBitmap(maxW,maxH,b2!=null?b2.getConfig():Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError memErr) {}

		if(resultImage != null) {
			Canvas combinedImage = new Canvas(resultImage);
		
			// b2 is drawn first so that b1 ends up on top of it.
			if(b2 != null) {
				// Each image shrinks proportionally to fit maxW by maxH but is never enlarged;
				// centering splits the leftover space equally on both sides.
				Point twoDtoPDest = resizeSmallerProportional(w2, h2, maxW, maxH);
				int addx = 0;
				int addy = 0;
				if(drawCentered) {
					addx = (maxW-twoDtoPDest.x) / 2;
					addy = (maxH-twoDtoPDest.y) / 2;
				}
				combinedImage.drawBitmap(b2, null, //this what we want to combine
					new Rect(addx+0, addy+0, addx+twoDtoPDest.x, addy+twoDtoPDest.y), null); //Set Bitmap bitmaps position and scale
			}
			
			if(b1 != null) {
				Point twoDtoPDest = resizeSmallerProportional(w1, h1, maxW, maxH);
				int addx = 0;
				int addy = 0;
				if(drawCentered) {
					addx = (maxW-twoDtoPDest.x) / 2;
					addy = (maxH-twoDtoPDest.y) / 2;
				}
				combinedImage.drawBitmap(b1, null, //this what we want to combine
					new Rect(addx+0, addy+0, addx+twoDtoPDest.x, addy+twoDtoPDest.y), null); //Set Bitmap bitmaps position and scale
			}
		}
        
        return resultImage;
	}
	
	/**
	 * Decodes both resources at default size and combines them on a canvas with the larger of each
	 * dimension, the second resource underneath.
	 */
	public static Bitmap combineBitmaps(Resources res, int bitmapAId, int bitmapBId) {
		Bitmap b1 = BitmapFactory.decodeResource(res, bitmapAId);
		Bitmap b2 = BitmapFactory.decodeResource(res, bitmapBId);
		return combineBitmaps(b1, b2, false);
	}
	
	/**
	 * Fits the input size into the box while keeping its aspect ratio. Example: 400x200 into
	 * 100x100 gives factors 0.25 and 0.5, min 0.25, so 100x50. An image already inside the box
	 * keeps its own size.
	 */
	private static Point resizeSmallerProportional(int widthIn, int heightIn, int width, int height) {
    	float fac1 = (float)width/(float)widthIn;
    	float fac2 = (float)height/(float)heightIn;
    	float fac = Math.min(fac1, fac2);
    	if(fac<1) {
	    	width = (int)(widthIn*fac);
	    	height = (int)(heightIn*fac);
    	}
    	else {
	    	width = widthIn;
	    	height = heightIn;
    	}
    	return new Point(width, height);
    }
}
