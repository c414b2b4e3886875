/*
 * Draws the static top and bottom captions, upper-cased and split on newlines, centred
 * horizontally. Each line is drawn first as a black outline stroke, then as a fill in textColor.
 * Positions are worked out in bitmap coordinates and mapped through the matrix, while text size
 * and outline width are multiplied by the zoom taken from that matrix.
 */
package com.oblazo.wizardphotoeditor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;

public abstract class CaptionRenderer {
	public static String topText = "text 1";
	public static String bottomText = "text 2";
	public static int textColor = Color.WHITE;
	public static int textScale = 10;
	
	/**
	 * A null matrix means drawing straight into the working bitmap with identity mapping. Otherwise the
	 * given canvas is used and positions are mapped through the matrix.
	 */
	public static void draw(MainActivity mainActivity, Canvas canvas, Matrix matrix) {
		boolean allocated = matrix == null;
		if (allocated) canvas = new Canvas(mainActivity.workingBitmap);
		if (allocated) matrix = new Matrix();
		float zoom = mainActivity.superImageView.getMatrixScale(matrix);
		float bitmapWidth = mainActivity.workingBitmap.getWidth();
		float bitmapHeight = mainActivity.workingBitmap.getHeight();
		Paint paint = new Paint();
		// If the font asset fails to load, the paint keeps its default typeface.
		try { paint.setTypeface(Typeface.createFromAsset(mainActivity.getAssets(), "fonts/impact.ttf"));} catch (Exception e) {}
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setAntiAlias(true);
		// Set base text size
		float baseTextSize = bitmapHeight * (8 + (float) textScale / 2) / 200;
		// baseTextSize scales with bitmap height: height 1000 and textScale 10 give 1000×13/200 =
		// 65, a margin of 32.5 and an outline of 10.4 before zoom.
		paint.setTextSize(zoom * baseTextSize);
		float margin = baseTextSize * 50 / 100;
		float outlineWidth = zoom * baseTextSize * 16 / 100;
		float verticalScale = 1.2f;
		float y = -1;
		float x = bitmapWidth / 2;
		for (int which = 0; which <= 1; which++) {
		  String[] lines = null;
		  if (which == 0 && topText.length() > 0) {
	        y = margin + baseTextSize;
	        lines = topText.toUpperCase().split("\n");
		  } else if (which == 1 && bottomText.length() > 0) {
		    lines = bottomText.toUpperCase().split("\n");
		    // Starts high enough that the last line's baseline sits 1.25 margins above the bottom
		    // edge.
		    y = bitmapHeight - margin * 1.25f - baseTextSize * verticalScale * (lines.length - 1);
		  } else continue;
		  for (String line : lines) {
			  // Translate text position to canvas (baseline center)
			  float[] points = {x, y};
			  matrix.mapPoints(points);
		      paint.setColor(Color.BLACK);
		      paint.setStyle(Paint.Style.FILL_AND_STROKE);
		      paint.setStrokeWidth(outlineWidth);
		      canvas.drawText(line, points[0], points[1], paint);
		      paint.setColor(textColor);
		      paint.setStyle(Paint.Style.FILL);
		      canvas.drawText(line, points[0], points[1], paint);
		      y += baseTextSize * verticalScale;
		  }
		}
	}
}
