/*
 * Static bitmap filters. applyFilterWithStrength turns a filter name into one of two things: a
 * colour matrix drawn onto a blank bitmap of the same size, or a call into one of the heavier
 * paths here. Those paths are RenderScript blur, 3x3 convolution and per-channel lookup tables,
 * scale-down-and-up softening and mosaic, greyscale recolouring through one row of a gradient
 * bitmap, and tone changes limited by a mask. The masked paths share compositeMatrix, which turns
 * a mask's alpha into a soft selection, fills it with source pixels, applies the matrix and draws
 * the result over a copy; the dual variant adjusts inside the mask first, then outside it on that
 * result. Each RenderScript context lives for one call and is destroyed in a finally block.
 * Failures inside the try blocks return null rather than throwing.
 */
package com.oblazo.wizardphotoeditor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicConvolve3x3;
import android.renderscript.ScriptIntrinsicLUT;
import app.fonts.ColorFilters;

/**
 * Holds only static members and is declared abstract, so it is used only through its static
 * methods.
 */
public abstract class PhotoFilters {
	
	/**
	 * A box kernel: each pixel becomes the average of itself and its eight neighbours, and the
	 * nine weights of 1/9 sum to 1, so flat areas keep their value.
	 */
	private final static float[] blurKernel = {
		1/9f, 1/9f, 1/9f,
		1/9f, 1/9f, 1/9f,
		1/9f, 1/9f, 1/9f };
	
	/**
	 * Read row by row as the nine coefficients of the 3x3 convolution. The weights sum to 1, so a
	 * flat area of 100 stays 100, while a centre of 120 among neighbours of 100 becomes 5*120 -
	 * 400 = 200, which is how edges are pushed apart.
	 */
	private final static float[] sharpenKernel = {
		   0f,  -1f,   0f,
		  -1f,   5f,  -1f,
		   0f,  -1f,   0f,
	};

	
	/**
	 * Builds a two-colour ramp for which = 1 to 5 and recolours b through it by brightness, via
	 * applyGreyGradientOverlay.
	 */
	public static Bitmap applyVintage(Context context, int which, Bitmap b) {
		// Any which outside 1 to 5 keeps both colours 0 and the opacity at 128.
		int fromColor = 0;
		int toColor = 0;
		int opacity = 128;
		// which = 1 uses the same colours as 2 but half the opacity, 64 instead of 128.
		if (which == 1) {
			fromColor = 0xFF900000;
			toColor = 0xFFFFFF00;
			opacity = 64;
		} else if (which == 2) {
			fromColor = 0xFF900000;
			toColor = 0xFFFFFF00;
		} else if (which == 3) {
			fromColor = 0xFF000090;
			toColor = 0xFFFFFF00;
		} else if (which == 4) {
			fromColor = 0xFF303030;
			toColor = 0xFFFFFF00;
		} else if (which == 5) {
			fromColor = 0xFF804000;
			toColor = 0xFFFFC080;
		}
				
		// Width 256 with a single row, because applyLut reads columns 0 to 255 of row 0.
		Bitmap gradient = BitmapUtils.createGradientBitmap(256,1,fromColor, toColor, false);
		return applyGreyGradientOverlay(context,b,gradient, 0, opacity);
	}

	/**
	 * Recolours b through a lookup row, then blends the result over a copy of b at the given paint
	 * alpha. Returns null if any step inside the try throws or runs out of memory.
	 */
	public static Bitmap applyGradientOverlay(Context ctx, Bitmap b, Bitmap gradient, int gradientRow, int opacity) {
		try {
			Bitmap g;
			// Only rows 53 and 66 are greyed first, so their LUT is indexed by brightness; every
			// other row maps the red, green and blue channels of b independently.
			if (gradientRow == 53 || gradientRow == 66) {
				Bitmap grey = applyFilter(ctx,b,"grey");
				g = applyLut(ctx,grey,gradient,gradientRow);
			} else {
				g = applyLut(ctx,b,gradient,gradientRow);
			}
			Bitmap result = BitmapUtils.copyBitmap(b);
			Paint p = new Paint();
			p.setAlpha(opacity);
			p.setFilterBitmap(false);
			// SRC_ATOP draws g only where the copy of b has alpha and keeps that alpha. With
			// opacity 128, an opaque pixel ends up roughly half g and half b.
			p.setXfermode(new PorterDuffXfermode(Mode.SRC_ATOP));
			BitmapUtils.drawBitmapInto(g,result,p);
			return result;
		} catch (Exception e) {
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		}

	}
	
	/**
	 * Decodes the gradient sheet from resources on every call and uses its row gradientRow as the
	 * ramp for applyGreyGradientOverlay.
	 */
	public static Bitmap applyGradient(Context ctx, Bitmap b, int gradientRow, int opacity) {
		Resources res = ctx.getResources();
		Bitmap gradient = BitmapFactory.decodeResource(res, R.drawable.wizard_gradients);
		return applyGreyGradientOverlay(ctx,b,gradient, gradientRow, opacity);
	}

	/**
	 * Like applyGradientOverlay, except that b is always greyed before the lookup. After greying,
	 * red, green and blue are equal, so the row acts as a map from brightness to colour.
	 */
	public static Bitmap applyGreyGradientOverlay(Context ctx, Bitmap b, Bitmap gradient, int gradientRow, int opacity) {
		try {
			Bitmap grey = applyFilter(ctx,b,"grey");
			Bitmap g = applyLut(ctx,grey,gradient,gradientRow);
			Bitmap result = BitmapUtils.copyBitmap(b);
			Paint p = new Paint();
			p.setAlpha(opacity);
			p.setFilterBitmap(false);
			p.setXfermode(new PorterDuffXfermode(Mode.SRC_ATOP));
			BitmapUtils.drawBitmapInto(g,result,p);
			return result;
		} catch (Exception e) {
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	// Applies m to s inside the soft mask built from dstMasked and draws the result over d.
	private static void compositeMatrix(ColorMatrix m, Bitmap s, Bitmap dstMasked, boolean doInvert, Bitmap d) {

		// The mask's alpha is turned into a selection: with the normal soft matrix an alpha of 64
		// becomes 128, and an alpha of 128 or more becomes 255.
		Bitmap maskBitmap = createAlphaMask(dstMasked, doInvert);

		Paint p = new Paint();
		p.setFilterBitmap(false);
		// DST_IN keeps the mask's colour but multiplies its alpha by the alpha of s, so
		// transparent parts of s drop out of the selection.
		p.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_IN));
		BitmapUtils.drawBitmapInto(s,maskBitmap,p);
		
		Paint p2 = new Paint();
		p2.setFilterBitmap(false);
		// SRC_IN then replaces the mask's colour with the pixels of s, weighted by the selection
		// alpha; without this step the mask colour would be what gets adjusted and drawn.
		p2.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
		BitmapUtils.drawBitmapInto(s,maskBitmap,p2);
		
		Paint p3 = new Paint();
		p3.setFilterBitmap(false);
		p3.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC));
		// Applies m to the masked pixels in place; SRC overwrites rather than blends.
		p3.setColorFilter(new ColorMatrixColorFilter(m));
		BitmapUtils.drawBitmapInto(maskBitmap,maskBitmap,p3);
		
		Paint p4 = new Paint();
		p4.setFilterBitmap(false);
		// SRC_ATOP blends the adjusted pixels over d in proportion to their alpha and leaves the
		// alpha of d unchanged.
		p4.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_ATOP));
		BitmapUtils.drawBitmapInto(maskBitmap,d,p4);
	}

	/**
	 * Greys the pixel first, then thresholds it. For an opaque pixel, each channel becomes
	 * 255*grey + 255 - 32640: grey 127 gives 0 and grey 128 gives 255 after clamping. Alpha passes
	 * through.
	 */
	private static ColorMatrix createBinaryMatrix() {
		float[] array1 = new float[] {
				255, 0, 0, 1f, -128*255,
				0, 255, 0, 1f, -128*255,
				0, 0, 255, 1f, -128*255,
				0, 0, 0, 1f, 0};
		
		ColorMatrix m = new ColorMatrix();
		m.setSaturation(0.0f);
		m.postConcat(new ColorMatrix(array1));
		return m;
	}
	
	/**
	 * Gaussian blur through RenderScript into a new ARGB_8888 bitmap of the same size. Returns
	 * null on any exception, on OutOfMemoryError, or when RenderScript classes cannot be loaded.
	 */
	public static Bitmap blurBitmap(Context ctx, Bitmap b, float radius) {

	    RenderScript rs = null;
	    try {
	    	
	    	// The output is ARGB_8888 to match the four 8-bit channels the intrinsic is created
	    	// with.
	    	Bitmap b2 = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Config.ARGB_8888);
	        rs = RenderScript.create(ctx);

	        Allocation input = Allocation.createFromBitmap(rs, b);
	        Allocation output = Allocation.createFromBitmap(rs, b2);

	        //Intrinsic Gausian blur filter
	        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
	        theIntrinsic.setInput(input);
	        // ScriptIntrinsicBlur accepts radii above 0 up to 25; a value outside that range
	        // throws, which the catch turns into null.
	        theIntrinsic.setRadius(radius);
	        theIntrinsic.forEach(output);
	        output.copyTo(b2);

	        return b2;

	    } catch (Exception e) {
	        return null;
	    } catch (OutOfMemoryError e) {
	    	return null;
	  	} catch (NoClassDefFoundError e) {
	  		return null;
	  	} finally {
	  		// A failed step still releases the context.
	  		if (rs != null) rs.destroy();
	  	}

	}
	
	/**
	 * Softens the image by halving it with filtering and scaling it back up, also with filtering.
	 * For example, 801x600 goes to 400x300 and back to 801x600. A side of 1 halves to 0, which
	 * makes the scale throw, so the method returns null.
	 */
	public static Bitmap softenBitmap(Bitmap b) {
		try {
			int initialWidth = b.getWidth();
			int initialHeight = b.getHeight();
			Bitmap sc1 = Bitmap.createScaledBitmap(b, b.getWidth()/2, b.getHeight()/2, true);
			Bitmap sc2 = Bitmap.createScaledBitmap(sc1, initialWidth, initialHeight, true);
			return sc2;
		} catch (Exception e) {
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}
	
	/**
	 * Builds the matrix that turns a mask into a red selection. Normal mode gives alpha 2*A, so A
	 * = 127 gives 254. Inverted mode gives 255 - 2*A, so A = 127 gives 1 and any A of 128 or more
	 * clamps to 0.
	 */
	public static ColorMatrix createSoftMatrix(boolean inverted) {
		
		float[] normalArray = new float[] {
				0,0,0,0,255,
				0,0,0,0,0,
				0,0,0,0,0,
				0,0,0,2f,0
				};
		
		float[] invertedArray = new float[] {
				0,0,0,0,255,
				0,0,0,0,0,
				0,0,0,0,0,
				0,0,0,-2f,255
				};
		return new ColorMatrix(inverted ? invertedArray : normalArray);
	}
	
	/**
	 * Runs a 3x3 convolution with nine coefficients, given row by row, through RenderScript.
	 * Returns a new same-size ARGB_8888 bitmap, or null on failure.
	 */
	public static Bitmap convolveBitmap(Context ctx, Bitmap b, float[] coeffs) {

	    RenderScript rs = null;
	    try {
	    	Bitmap b2 = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Config.ARGB_8888);
	        rs = RenderScript.create(ctx);

	        Allocation input = Allocation.createFromBitmap(rs, b);
	        Allocation output = Allocation.createFromBitmap(rs, b2);

	        //Intrinsic 3x3 convolution filter
	        ScriptIntrinsicConvolve3x3 theIntrinsic = ScriptIntrinsicConvolve3x3.create(rs, Element.U8_4(rs));
	        theIntrinsic.setInput(input);
	        theIntrinsic.setCoefficients(coeffs);
	        theIntrinsic.forEach(output);
	        output.copyTo(b2);

	        return b2;

	    } catch (Exception e) {
	        return null;
	    } catch (OutOfMemoryError e) {
	    	return null;
	    } catch (NoClassDefFoundError e) {
	    	return null;
	    } finally {
	    	if (rs != null) rs.destroy();
	    }

	}
	
	/**
	 * Applies one brightness, contrast, saturation and colour adjustment to src, limited to mask,
	 * and returns the adjusted copy. progressTask may be null.
	 */
	public static Bitmap applyToneCurve(Context ctx, ProgressTask progressTask, String loadingTxt, 
			Bitmap src, int brightness, int contrast, int saturation, int red, int green, int blue, Bitmap mask) {
		
		// showSpinner is sent before the work, and closeDialog only after it succeeds.
		if (progressTask != null) {
			progressTask.sendProgressMessage("showSpinner", loadingTxt);
		}
		
		// The adjustment is composited onto this copy, so src itself is left unchanged.
		Bitmap d = BitmapUtils.copyBitmap(src);
		 
		try {

			int srcWidth = src.getWidth();
			int srcHeight = src.getHeight();
			int maskWidth;
			int maskHeight;

			Bitmap dstAsMask;
			if (mask == null) {
				// With no mask, a uniform fill of alpha 0x7F is used; the soft matrix raises that
				// to 254, so the adjustment covers almost the whole image.
				dstAsMask = BitmapUtils.createFilledBitmap(srcWidth, srcHeight, 0x7FFF0000);
			} else {
				dstAsMask = mask;
			}

			maskWidth = dstAsMask.getWidth();
			maskHeight = dstAsMask.getHeight();
			// compositeMatrix needs the mask at exactly the size of src; a mask of another size is
			// scaled to fit.
			if (maskWidth != srcWidth || maskHeight != srcHeight) {
				dstAsMask = BitmapUtils.scaleBitmap(dstAsMask, srcWidth, srcHeight);
			}
			
			int f = 128;
			// Only the first value and the last three are rescaled by 128/50 with integer division:
			// brightness = 5 gives 640/50 = 12. contrast and saturation pass through unchanged.
			ColorMatrix m = ColorFilters.createAdjustmentMatrix(brightness*f/50,
					contrast,saturation,
					red*f/50,
					green*f/50,
					blue*f/50);
			// Reads src, selects with the mask as given, and draws onto d.
			compositeMatrix(m, src, dstAsMask, false, d);

			if (progressTask != null) {
				progressTask.sendProgressMessage("closeDialog", "");
			}
			return d;

		} catch (Exception e) {
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}
	
	/**
	 * Applies separate adjustments inside and outside the mask. The inside pass reads src and the
	 * outside pass reads its result, so the two passes must run in this order.
	 */
	public static Bitmap applyDualToneCurve(Context ctx, ProgressTask progressTask, String loadingTxt, 
			Bitmap src, int brightnessIn, int brightnessOut, int contrastIn, int contrastOut,
			int saturationIn, int saturationOut, int redIn, int redOut, int greenIn, int greenOut,
			int blueIn, int blueOut, Bitmap mask) {
		
		if (progressTask != null) {
			progressTask.sendProgressMessage("showSpinner", loadingTxt);
		}
		
		// d may be replaced below by a greyed copy; both passes then draw onto whichever bitmap d
		// holds.
		Bitmap d = BitmapUtils.copyBitmap(src);
		 
		try {

			// When saturationIn and saturationOut are both -100, the output copy is greyed first.
			// Pass one still reads src, so its colours are drawn over the grey copy.
			if (saturationIn == -100 && saturationOut == -100) {
				d = applyFilter(ctx,d,"grey");
			}

			int srcWidth = src.getWidth();
			int srcHeight = src.getHeight();
			int maskWidth;
			int maskHeight;

			Bitmap dstAsMask;
			if (mask == null) {
				// With this default mask the inverted selection has alpha 1, so the outside pass
				// barely shows.
				dstAsMask = BitmapUtils.createFilledBitmap(srcWidth, srcHeight, 0x7FFF0000);
			} else {
				dstAsMask = mask;
			}

			maskWidth = dstAsMask.getWidth();
			maskHeight = dstAsMask.getHeight();
			if (maskWidth != srcWidth || maskHeight != srcHeight) {
				dstAsMask = BitmapUtils.scaleBitmap(dstAsMask, srcWidth, srcHeight);
			}
			
			// First pass, inside the mask: brightness and the colour offsets are rescaled, and
			// contrast and saturation are passed as they are. For "rb" this gives 12, 5, 0, 0, 0, 0.
			ColorMatrix m = ColorFilters.createAdjustmentMatrix(brightnessIn*128/50,
					contrastIn,saturationIn,
					redIn*128/50,
					greenIn*128/50,
					blueIn*128/50);
			compositeMatrix(m, src, dstAsMask, false, d);
			
			// The second pass reads d after the first pass and applies through the inverted mask,
			// so it acts outside the mask. For "rb", brightnessOut = -15 gives -1920/50 = -38,
			// truncated toward zero, then 5, 0, 0, 0, 0.
			m = ColorFilters.createAdjustmentMatrix(brightnessOut*128/50,
					contrastOut,saturationOut,
					redOut*128/50,
					greenOut*128/50,
					blueOut*128/50);
			compositeMatrix(m, d, dstAsMask, true, d);
			
			if (progressTask != null) {
				progressTask.sendProgressMessage("closeDialog", "");
			}
			return d;

		} catch (Exception e) {
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * Applies a caller-supplied colour matrix to src inside mask. The mask is handled the same way
	 * as in applyToneCurve.
	 */
	public static Bitmap applyColorMatrix(Context ctx, ProgressTask progressTask, String loadingTxt, 
			Bitmap src, ColorMatrix m, Bitmap mask) {
		
		if (progressTask != null) {
			progressTask.sendProgressMessage("showSpinner", loadingTxt);
		}
		
		Bitmap d = BitmapUtils.copyBitmap(src);
		
		try {
			
			int srcWidth = src.getWidth();
			int srcHeight = src.getHeight();
			int maskWidth;
			int maskHeight;
			Bitmap dstAsMask;
			if (mask == null) {
				dstAsMask = BitmapUtils.createFilledBitmap(srcWidth, srcHeight, 0x7FFF0000);
			} else {
				dstAsMask = mask;
			}

			maskWidth = dstAsMask.getWidth();
			maskHeight = dstAsMask.getHeight();
			if (maskWidth != srcWidth || maskHeight != srcHeight) {
				dstAsMask = BitmapUtils.scaleBitmap(dstAsMask, srcWidth, srcHeight);
			}
			
			// The matrix m is used as given, with no rescaling, and is drawn over the copy d.
			compositeMatrix(m, src, dstAsMask, false, d);
			
			if (progressTask != null) {
				progressTask.sendProgressMessage("closeDialog", "");
			}
			
		} catch (Exception e) {
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		}
		return d;

	}
	
	/**
	 * Same as applyFilterWithStrength with strength 0, so blur_x and mosaic use their default
	 * strengths.
	 */
	public static Bitmap applyFilter(Context ctx, Bitmap b, String filter) {
		return applyFilterWithStrength(ctx,b,filter, 0);
	}
	
	/**
	 * Dispatches on the filter name. An empty or unmatched name keeps the identity matrix and
	 * returns a plain copy. A null filter throws inside the try and returns null.
	 */
	public static Bitmap applyFilterWithStrength(Context ctx, Bitmap b, String filter, int strength) {

		int sourceWidth = b.getWidth();
		int sourceHeight = b.getHeight();
		
		boolean getBigSelection = true;
		
		// Images with either side above 128, such as 200x100, get the larger radial mask; 128x128
		// and smaller get the smaller one.
		if (sourceWidth > 128 || sourceHeight > 128) {
			getBigSelection = true;
		} else {
			getBigSelection = false;
		}

		// Matrix-based names replace this; every other matched name returns from its branch before
		// the final draw.
		ColorMatrix m = new ColorMatrix();
		try {
			if (!filter.equals("")) {
				if (filter.equals("rb")) {
					// Arguments in order: brightness in and out, contrast in and out, saturation
					// in and out, then red, green and blue in and out. With saturation at 0, the
					// greying in applyDualToneCurve is not triggered.
					return applyDualToneCurve(ctx, null, "", b, 5,-15,5,5,0,0,0,0,0,0,0,0,loadRadialMask(ctx, getBigSelection));
				} else if (filter.equals("rb2")) {
					return applyDualToneCurve(ctx, null, "", b, 10,-20,10,10,0,0,0,0,0,0,0,0,loadRadialMask(ctx, getBigSelection));
				} else if (filter.equals("+redrb")) {
					// redIn = redOut = 10 becomes 1280/50 = 25 in both passes.
					return applyDualToneCurve(ctx, null, "", b, 5,-15,5,5,0,0,10,10,0,0,0,0,loadRadialMask(ctx, getBigSelection));
				} else if (filter.equals("+redrb2")) {
					// The "2" variants double the inside brightness and contrast, deepen the
					// outside brightness to -20, and use colour steps of 20, which become 51.
					return applyDualToneCurve(ctx, null, "", b, 10,-20,10,10,0,0,20,20,0,0,0,0,loadRadialMask(ctx, getBigSelection));
				} else if (filter.equals("-redrb")) {
					return applyDualToneCurve(ctx, null, "", b, 5,-15,5,5,0,0,-10,-10,0,0,0,0,loadRadialMask(ctx, getBigSelection));
				} else if (filter.equals("-redrb2")) {
					return applyDualToneCurve(ctx, null, "", b, 10,-20,10,10,0,0,-20,-20,0,0,0,0,loadRadialMask(ctx, getBigSelection));
				} else if (filter.equals("+greenrb")) {
					return applyDualToneCurve(ctx, null, "", b, 5,-15,5,5,0,0,0,0,10,10,0,0,loadRadialMask(ctx, getBigSelection));
				} else if (filter.equals("+greenrb2")) {
					return applyDualToneCurve(ctx, null, "", b, 10,-20,10,10,0,0,0,0,20,20,0,0,loadRadialMask(ctx, getBigSelection));
				} else if (filter.equals("-greenrb")) {
					return applyDualToneCurve(ctx, null, "", b, 5,-15,5,5,0,0,0,0,-10,-10,0,0,loadRadialMask(ctx, getBigSelection));
				} else if (filter.equals("-greenrb2")) {
					return applyDualToneCurve(ctx, null, "", b, 10,-20,10,10,0,0,0,0,-20,-20,0,0,loadRadialMask(ctx, getBigSelection));
				} else if (filter.equals("+bluerb")) {
					return applyDualToneCurve(ctx, null, "", b, 5,-15,5,5,0,0,0,0,0,0,10,10,loadRadialMask(ctx, getBigSelection));
				} else if (filter.equals("+bluerb2")) {
					return applyDualToneCurve(ctx, null, "", b, 10,-20,10,10,0,0,0,0,0,0,20,20,loadRadialMask(ctx, getBigSelection));
				} else if (filter.equals("-bluerb")) {
					return applyDualToneCurve(ctx, null, "", b, 5,-15,5,5,0,0,0,0,0,0,-10,-10,loadRadialMask(ctx, getBigSelection));
				} else if (filter.equals("-bluerb2")) {
					return applyDualToneCurve(ctx, null, "", b, 10,-20,10,10,0,0,0,0,0,0,-20,-20,loadRadialMask(ctx, getBigSelection));
				} else if (filter.equals("grey")) {
					m = createSaturationMatrix(0.0f);
				} else if (filter.equals("sepia1")) {
					m = createSepiaMatrix(1,0.9f,0.8f);
				} else if (filter.equals("sepia2")) {
					m = createSepiaMatrix(1,0.85f,0.7f);
				} else if (filter.equals("sepia3")) {
					m = createSepiaMatrix(1,0.8f,0.6f);
				} else if (filter.equals("sepia4")) {
					m = createSepiaMatrix(1,0.75f,0.5f);
				} else if (filter.equals("greyrb")) {
					// Greys the whole image first, then applies the radial two-pass adjustment to
					// the grey result.
					Bitmap greyed = applyFilter(ctx,b,"grey");
					return applyFilter(ctx,greyed,"rb");
				} else if (filter.equals("greyrb2")) {
					Bitmap greyed = applyFilter(ctx,b,"grey");
					return applyFilter(ctx,greyed,"rb2");
				} else if (filter.equals("blur_1")) {
					return softenBitmap(b);
				}  else if (filter.equals("blur_x")) {
					// Strength 0 means a radius of 4; any other strength is used directly as the
					// blur radius.
					float rad = strength == 0 ? 4.0f : strength;
					return blurBitmap(ctx,b,rad);
				} else if (filter.equals("sharpen")) {
					return convolveBitmap(ctx,b, sharpenKernel);
				} else if (filter.equals("mosaic")) {
					// Strength 0 means a block scale of 4.
					int mosaicScale = strength == 0 ? 4 : strength;
					return pixelate(b, mosaicScale);
				} else if (filter.equals("invert")) {
					m = createInvertMatrix();
				} else if (filter.equals("invert_bw")) {
					// postConcat applies the saturation after the inversion, so the inverted image
					// is greyed.
					m = createInvertMatrix();
					m.postConcat(createSaturationMatrix(0.0f));
				} else if (filter.equals("binary")) {
					m = createBinaryMatrix();
				} else if (filter.equals("ired")) {
					// The tints grey the image and then scale each channel by the tint colour's
					// component.
					m = createTintMatrix(0xFFFF0000);
				} else if (filter.equals("igreen")) {
					m = createTintMatrix(0xFF00FF00);
				} else if (filter.equals("iblue")) {
					m = createTintMatrix(0xFF0000FF);
				} else if (filter.equals("icyan")) {
					m = createTintMatrix(0xFF00FFFF);
				} else if (filter.equals("igrey3")) {
					m = createTintMatrix(0xFF444444);
				} else if (filter.equals("igrey2")) {
					m = createTintMatrix(0xFF888888);
				} else if (filter.equals("igrey1")) {
					m = createTintMatrix(0xFFCCCCCC);
				} else if (filter.equals("imagenta")) {
					m = createTintMatrix(0xFFFF00FF);
				} else if (filter.equals("iyellow")) {
					m = createTintMatrix(0xFFFFFF00);
				} else if (filter.equals("iorange")) {
					// Color.red, Color.green and Color.blue ignore the top byte, so a value
					// written without alpha gives the same matrix.
					m = createTintMatrix(0xFFA500);
				} else if (filter.equals("ipink")) {
					m = createTintMatrix(0xFFC0CB);
				} else if (filter.equals("ipurple")) {
					m = createTintMatrix(0x9B30FF);
				} else if (filter.equals("ibrown")) {
					m = createTintMatrix(0xA52A2A);
				} else if (filter.equals("iskyblue")) {
					m = createTintMatrix(0x87CEFF);
				} else if (filter.equals("ispringgreen")) {
					m = createTintMatrix(0x00FF7F);
				} else if (filter.equals("igreenyellow")) {
					m = createTintMatrix(0xADFF2F);
				} else if (filter.equals("vintage1")) {
					// Each vintage name passes its number as which.
					return applyVintage(ctx,1,b);
				} else if (filter.equals("vintage2")) {
					return applyVintage(ctx,2,b);
				} else if (filter.equals("vintage3")) {
					return applyVintage(ctx,3,b);
				} else if (filter.equals("vintage4")) {
					return applyVintage(ctx,4,b);
				} else if (filter.equals("vintage5")) {
					return applyVintage(ctx,5,b);
				} else if (filter.equals("fashion1")) {
					// Each of these names selects one row of the gradient sheet at full opacity
					// 255.
					return applyGradient(ctx, b, 42, 255);
				} else if (filter.equals("fashion2")) {
					return applyGradient(ctx, b, 43, 255);
				} else if (filter.equals("fashion3")) {
					return applyGradient(ctx, b, 44, 255);
				} else if (filter.equals("stylish1")) {
					return applyGradient(ctx, b, 45, 255);
				} else if (filter.equals("stylish2")) {
					return applyGradient(ctx, b, 46, 255);
				} else if (filter.equals("stylish3")) {
					return applyGradient(ctx, b, 47, 255);
				} else if (filter.equals("stylish4")) {
					return applyGradient(ctx, b, 48, 255);
				} else if (filter.equals("stylish5")) {
					return applyGradient(ctx, b, 49, 255);
				} else if (filter.equals("stylish6")) {
					return applyGradient(ctx, b, 50, 255);
				} else if (filter.equals("gradMallow")) {
					return applyGradient(ctx, b, 34, 255);
				} else if (filter.equals("gradPurple")) {
					return applyGradient(ctx, b, 35, 255);
				} else if (filter.equals("gradCyan")) {
					return applyGradient(ctx, b, 36, 255);
				} else if (filter.equals("gradPink_Brown")) {
					return applyGradient(ctx, b, 37, 255);
				} else if (filter.equals("gradPink")) {
					return applyGradient(ctx, b, 39, 255);
				} else if (filter.equals("gradCream_Brown")) {
					return applyGradient(ctx, b, 38, 255);
				} else if (filter.equals("gradCream_Blue")) {
					return applyGradient(ctx, b, 40, 255);
				} else if (filter.equals("gradFire")) {
					return applyGradient(ctx, b, 41, 255);
				} else if (filter.equals("gradSpectrum")) {
					return applyGradient(ctx, b, 0, 255);
				} else if (filter.equals("BW_Half")) {
					return applyGradient(ctx, b, 32, 255);
				} else if (filter.equals("BW_25_75")) {
					return applyGradient(ctx, b, 33, 255);
				} else if (filter.equals("GreyNoise1")) {
					return applyGradient(ctx, b, 3, 255);
				} else if (filter.equals("GreyNoise2")) {
					return applyGradient(ctx, b, 4, 255);
				} else if (filter.equals("GreyIdx8")) {
					return applyGradient(ctx, b, 9, 255);
				} else if (filter.equals("GreyIdx16")) {
					return applyGradient(ctx, b, 10, 255);
				} else if (filter.equals("GreyIdx4B")) {
					return applyGradient(ctx, b, 12, 255);
				} else if (filter.equals("Warhol1")) {
					return applyGradient(ctx, b, 14, 255);
				} else if (filter.equals("Warhol1b")) {
					return applyGradient(ctx, b, 15, 255);
				} else if (filter.equals("Warhol2")) {
					return applyGradient(ctx, b, 16, 255);
				} else if (filter.equals("Warhol2b")) {
					return applyGradient(ctx, b, 17, 255);
				} else if (filter.equals("Warhol3")) {
					return applyGradient(ctx, b, 18, 255);
				} else if (filter.equals("Warhol3b")) {
					return applyGradient(ctx, b, 19, 255);
				} else if (filter.equals("Warhol4")) {
					return applyGradient(ctx, b, 20, 255);
				} else if (filter.equals("Warhol4b")) {
					return applyGradient(ctx, b, 21, 255);
				} else if (filter.equals("Warhol5")) {
					return applyGradient(ctx, b, 22, 255);
				} else if (filter.equals("Warhol5b")) {
					return applyGradient(ctx, b, 23, 255);
				} else if (filter.equals("Warhol6")) {
					return applyGradient(ctx, b, 24, 255);
				} else if (filter.equals("Warhol6b")) {
					return applyGradient(ctx, b, 25, 255);
				} else if (filter.equals("Warhol7")) {
					return applyGradient(ctx, b, 26, 255);
				} else if (filter.equals("Warhol7b")) {
					return applyGradient(ctx, b, 27, 255);
				} else if (filter.equals("Warhol8")) {
					return applyGradient(ctx, b, 28, 255);
				} else if (filter.equals("Warhol8b")) {
					return applyGradient(ctx, b, 29, 255);
				} else if (filter.equals("Warhol9")) {
					return applyGradient(ctx, b, 30, 255);
				} else if (filter.equals("Warhol9b")) {
					return applyGradient(ctx, b, 31, 255);
				}
			}
			
			// Only matrix filters reach this point: b is drawn through m with SRC onto a blank
			// bitmap. If that bitmap cannot be created, null is returned.
			Bitmap d = BitmapUtils.createEmptyBitmap(b.getWidth(), b.getHeight());

			if (d != null) {
				Paint p = new Paint();
				p.setFilterBitmap(false);
				p.setXfermode(new PorterDuffXfermode(Mode.SRC));
				p.setColorFilter(new ColorMatrixColorFilter(m));
				BitmapUtils.drawBitmapInto(b,d,p);
			}
			return d;
		} catch (Exception e) {
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}
	
	/**
	 * Greys the pixel, then multiplies each channel by the colour's component divided by 255. For
	 * 0xFF888888 that factor is 136/255, about 0.53, so grey 200 becomes about 107.
	 */
	private static ColorMatrix createTintMatrix(int color) {
		float r = (float)Color.red(color)/255.0f;
		float g = (float)Color.green(color)/255.0f;
		float b = (float)Color.blue(color)/255.0f;
		float[] array = new float[] {
				r, 0f, 0f, 0f, (1f - r),
				0f, g, 0f, 0f, (1f - g),
				0f, 0f, b, 0f, (1f - b),
				0f, 0f, 0f, 1f, 0f
		};
		ColorMatrix m = new ColorMatrix();
		m.setSaturation(0.0f);
		m.postConcat(new ColorMatrix(array));
		return m;
	}

	/**
	 * Maps each colour channel c to 255 - c (200 becomes 55) and keeps alpha.
	 */
	private static ColorMatrix createInvertMatrix() {
		float[] array = new float[] {
				-1f, 0f, 0f, 0f, 255f,
				0f, -1f, 0f, 0f, 255f,
				0f, 0f, -1f, 0f, 255f,
				0f, 0f, 0f, 1f, 0f
		};
		return new ColorMatrix(array);
	}

	/**
	 * Decodes a fresh mask bitmap from resources on every call.
	 */
	private static Bitmap loadRadialMask(Context ctx, boolean getBigSelection) {
		Resources res = ctx.getResources();
		return BitmapFactory.decodeResource(res, getBigSelection ? R.drawable.sel_radial : R.drawable.sel_radial_m);
	}
	
	// Maps the red, green and blue channels of src through the pixels of the given row of maskCurves.
	public static Bitmap applyLut(Context ctx, Bitmap src, Bitmap maskCurves, int row) {
		
		// The output bitmap is created before the try, and its size always matches src.
		Bitmap d = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Config.ARGB_8888);
		
	    RenderScript rs = null;
	    try {
	        rs = RenderScript.create(ctx);

	        Allocation input = Allocation.createFromBitmap(rs, src);
	        Allocation output = Allocation.createFromBitmap(rs, d);

	        //Intrinsic lookup table filter
	        ScriptIntrinsicLUT theIntrinsic = ScriptIntrinsicLUT.create(rs, Element.U8_4(rs));
	        // All 256 entries are read from row row of maskCurves, so that bitmap must be at least
	        // 256 wide and contain row; otherwise getPixel throws and the method returns null. The
	        // alpha table is never set here. A red value of 200 becomes the red of the pixel at
	        // (200, row).
	        for (int i=0; i<=255; i++) {
	        	int pix = maskCurves.getPixel(i,row);
	        	theIntrinsic.setRed(i,Color.red(pix));
	        	theIntrinsic.setGreen(i,Color.green(pix));
	        	theIntrinsic.setBlue(i,Color.blue(pix));
	        }
	        theIntrinsic.forEach(input, output);
	        output.copyTo(d);

	        return d;

	    } catch (Exception e) {
	        return null;
	    } catch (OutOfMemoryError e) {
	    	return null;
	    } catch (NoClassDefFoundError e) {
	    	return null;
	    } finally {
	    	if (rs != null) rs.destroy();
	    }
	}
	
	/**
	 * Makes a mosaic: shrinks the image by scale with filtering, then enlarges it without
	 * filtering so each small pixel becomes a block. A scale of 0, or one that shrinks a side to
	 * 0, throws and returns null.
	 */
	public static Bitmap pixelate(Bitmap b, int scale) {
		try {
			int initialWidth = b.getWidth();
			int initialHeight = b.getHeight();
			// Integer division: 1000x750 at scale 4 becomes 250x187, then returns to 1000x750 in
			// blocks of about 4 pixels.
			Bitmap sc1 = Bitmap.createScaledBitmap(b, b.getWidth()/scale, b.getHeight()/scale, true);
			Bitmap sc2 = Bitmap.createScaledBitmap(sc1, initialWidth, initialHeight, false);
			return sc2;
		} catch (Exception e) {
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * A value of 0 gives greyscale and 1 leaves colours unchanged.
	 */
	private static ColorMatrix createSaturationMatrix(float f) {
		ColorMatrix sat = new ColorMatrix();
		sat.setSaturation(f);
		return sat;
	}
	
	/**
	 * Greys the pixel, then scales the channels. With sepia2 (1, 0.85, 0.7), grey 200 becomes 200,
	 * 170, 140; alpha keeps a scale of 1.
	 */
	public static ColorMatrix createSepiaMatrix(float r, float g, float b) {
		ColorMatrix s= new ColorMatrix(); s.setSaturation(0f);
		ColorMatrix t = new ColorMatrix(); t.setScale(r, g, b, 1);
		s.postConcat(t);
		return s;
	}

	/**
	 * Draws dstMasked through the soft matrix into a new bitmap of the same size, giving
	 * compositeMatrix its selection. Returns null if that bitmap cannot be created.
	 */
	private static Bitmap createAlphaMask(Bitmap dstMasked, boolean inverted) {
		Bitmap d = BitmapUtils.createEmptyBitmap(dstMasked.getWidth(), dstMasked.getHeight());
		if (d != null) {
			Paint p = new Paint();
			p.setFilterBitmap(false);
			p.setXfermode(new PorterDuffXfermode(Mode.SRC));
			p.setColorFilter(new ColorMatrixColorFilter(createSoftMatrix(inverted)));
			BitmapUtils.drawBitmapInto(dstMasked,d,p);
		}
		return d;
	}
}
