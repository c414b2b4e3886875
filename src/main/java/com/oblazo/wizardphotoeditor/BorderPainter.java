package com.oblazo.wizardphotoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;

/**
 * Static helpers that paint borders directly onto the given bitmap. Sizes are percentages of the
 * shorter side, so a border looks the same at any resolution.
 */
public abstract class BorderPainter {

	// draw a stroked rounded rectangle
	//
	// border_size is percent (0 to 100) of smaller dimension of image
	// corner_radius is percent of smaller dimension of image
	// color is 0xaarrggbb
	// if blur is true, stroke with blur
	public static void strokeRoundRect( Bitmap image,
										 float border_size_percent, float corner_radius_percent,
										 int color, boolean blur )
	{
		// Offset 0 keeps the stroke centered on the image border.
		strokeRoundRectOffset(image,
							  border_size_percent, corner_radius_percent,
							  color, blur, 0);
	}
	
	// note: if offset_percent is positive stroke moves outward
	//
	// border_size is percent (0 to 100) of smaller dimension of image
	// corner_radius is percent of smaller dimension of image
	// color is 0xaarrggbb
	// if blur is true, stroke with blur
	public static void strokeRoundRectOffset( Bitmap image,
											   float border_size_percent, float corner_radius_percent,
											   int color, boolean blur, int offset_percent )
	{
		// get image size
		int image_width = image.getWidth();
		int image_height = image.getHeight();
		int minDimension =	Math.min(image_width, image_height);

		// For a 1000x600 image minDimension is 600, so 5% gives 30 px. offset_percent is an int,
		// so offsets come only in whole percents.
		float border_size =	minDimension * border_size_percent / 100f;		// pixels
		float offset =	minDimension * offset_percent / 100f;
		float corner_radius =	minDimension * corner_radius_percent / 100f;	// pixels
	
		// The canvas draws straight into image, so the bitmap must be mutable and is changed in
		// place.
		Canvas canvas = new Canvas(image);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);							// color is 0xaarrggbb
		// The stroke is centered on the rectangle, and the rectangle lies on the image bounds, so
		// half of border_size falls outside. A 10% border shows 5% inside.
		paint.setStrokeWidth(border_size);
		paint.setStyle(Paint.Style.STROKE);
		
		// blur stroke
		if (blur) {
			// The blur radius equals the stroke width, so wider strokes fade over a longer
			// distance. BlurMaskFilter expects a radius greater than zero.
			BlurMaskFilter blurFilter = new BlurMaskFilter(border_size, BlurMaskFilter.Blur.NORMAL);
            paint.setMaskFilter(blurFilter);
		}

		// draw outside border (so border_size may extend beyond edge)
		RectF rectF = new RectF(0 - offset, 0 - offset,
								image_width + offset, image_height + offset);
		canvas.drawRoundRect(rectF, corner_radius, corner_radius, paint);								
	}
	
	
	// built-in border styles
	public static void drawBorder( Context context, ProgressTask progress, Bitmap image, int style )
	{
		// chooseColor false means the built-in default colors at scale 1.0; the colors and brush
		// size in editParams are not used.
		drawBorderStyle( context, progress, image, style, false );
	}
	
	/**
	 * Style 0 returns before any spinner message. Any other value, including unknown ones, shows
	 * and then closes the spinner even when nothing is drawn. context must be a MainActivity,
	 * because the cast below runs even when chooseColor is false.
	 */
	public static void drawBorderStyle( Context context, ProgressTask progress,
									    Bitmap image, int style, boolean chooseColor )
	{
		// return early if no border
		if (style == 0)
			return;
		
		// show spinner
		if (progress != null)
			progress.sendProgressMessage("showSpinner",
										 context.getResources().getString(R.string.drawing_border));
		
		// use brush size to control border size
		MainActivity mainActivity =	(MainActivity)context;
		PackManager editParams =	mainActivity.editParams;
		float relative_border_size =	1.0f;
		if (chooseColor && (style >= 601) && (style <= 612)) {
			float minimum_percent =	0.50f;							// at brush size 5 need 50% of default
			float brush_size =	editParams.brushSize;
			// Maps brush size to a scale: 5 gives 0.5, 10 gives 1.0, 25 gives 2.5, and 0 gives 0.
			// Only styles 601 to 612 with chooseColor use it; every other style and every call
			// with chooseColor false keeps 1.0.
			relative_border_size =	(brush_size - 5) * 5.0f / 50f + minimum_percent;
		}
		
		// case statement
		switch (style) {
			case 601:						// white fade black, small
				int color601 =	0xFFFFFFFF;								// -1 is White (note: alpha needed)
				int fade601 =	0x40000000;								// 0x40 is 25%, 0x40000000 is 25% opacity black
				if (chooseColor)
					color601 =	editParams.color1;
				// Only this style replaces a color1 of 0, which has zero alpha and would paint
				// nothing, with opaque white; the other styles use color1 as it is.
				if (color601 == 0)
					color601 =	Color.WHITE;
				// The shadow must come first, or it would darken the solid band. At relative size
				// 1 the 5% solid stroke covers 2.5% inside the edge, and the 3% blurred stroke
				// (1.5% inside plus a 3% blur) shows only from there to about 4.5%.
				strokeRoundRect(image, 3 * relative_border_size, 0, fade601, true);
				strokeRoundRect(image, 5 * relative_border_size, 0, color601, false);
				break;
			case 602:						// white fade black, large
				int color602 =	0xFFFFFFFF;
				int fade602 =	0x40000000;
				if (chooseColor)
					color602 =	editParams.color1;
				strokeRoundRect(image, 6 * relative_border_size, 0, fade602, true);
				strokeRoundRect(image, 10 * relative_border_size, 0, color602, false);
				break;
			case 603:						// white fade black, rounded, small
				int color603 =	0xFFFFFFFF;
				int fade603 =	0x40000000;
				if (chooseColor)
					color603 =	editParams.color1;
				// Drawn before the solid strokes so they cover the inner part of the blur and only
				// the fringe beyond them stays visible as a shadow.
				strokeRoundRect(image, 3 * relative_border_size, 6 * relative_border_size, fade603, true);
				// The square stroke fills the image corners that a rounded path leaves bare, and
				// the rounded stroke of the same width then curves the inner edge into the photo.
				// 0 * relative_border_size is always 0.
				strokeRoundRect(image, 5 * relative_border_size, 0 * relative_border_size, color603, false);
				strokeRoundRect(image, 5 * relative_border_size, 6 * relative_border_size, color603, false);
				break;
			case 604:						// white fade black, rounded, large
				int color604 =	0xFFFFFFFF;
				int fade604 =	0x40000000;
				if (chooseColor)
					color604 =	editParams.color1;
				strokeRoundRect(image, 6 * relative_border_size, 12 * relative_border_size, fade604, true);
				strokeRoundRect(image, 8 * relative_border_size, 0 * relative_border_size, color604, false);
				strokeRoundRect(image, 8 * relative_border_size, 12 * relative_border_size, color604, false);
				break;
			case 605:						// black fade black, small
				int color605 =	0xFF000000;
				int fade605 =	0x40000000;
				if (chooseColor)
					color605 =	editParams.color1;
				strokeRoundRect(image, 3 * relative_border_size, 0 * relative_border_size, fade605, true);
				strokeRoundRect(image, 5 * relative_border_size, 0 * relative_border_size, color605, false);
				break;
			case 606:						// black fade black, large
				int color606 =	0xFF000000;
				int fade606 =	0x40000000;
				if (chooseColor)
					color606 =	editParams.color1;
				strokeRoundRect(image, 6 * relative_border_size, 0 * relative_border_size, fade606, true);
				strokeRoundRect(image, 10 * relative_border_size, 0 * relative_border_size, color606, false);
				break;
			case 607:						// black fade black, rounded, small
				int color607 =	0xFF000000;
				int fade607 =	0x40000000;
				if (chooseColor)
					color607 =	editParams.color1;
				strokeRoundRect(image, 3 * relative_border_size, 6 * relative_border_size, fade607, true);
				strokeRoundRect(image, 5 * relative_border_size, 0 * relative_border_size, color607, false);
				strokeRoundRect(image, 5 * relative_border_size, 6 * relative_border_size, color607, false);
				break;
			case 608:						// black fade black, rounded, large
				int color608 =	0xFF000000;
				int fade608 =	0x40000000;
				if (chooseColor)
					color608 =	editParams.color1;
				strokeRoundRect(image, 6 * relative_border_size, 12 * relative_border_size, fade608, true);
				strokeRoundRect(image, 8 * relative_border_size, 0 * relative_border_size, color608, false);
				strokeRoundRect(image, 8 * relative_border_size, 12 * relative_border_size, color608, false);
				break;
			case 609:						// white drop shadow, small
				int color609 =	0xFFFFFFFF;
				if (chooseColor)
					color609 =	editParams.color1;
				// The stroke sits outside the image and only its blur shows. At relative size 1
				// and minDimension 1000 the offset is 40 px and the half width 25 px, so the solid
				// part ends 15 px beyond the edge and the 50 px blur bleeds about 35 px inward.
				// The int cast keeps whole percents, so 4 * 0.7 = 2.8 becomes 2.
				strokeRoundRectOffset(image, 5 * relative_border_size, 2 * relative_border_size,
									  color609, true, (int) (4 * relative_border_size));
				break;
			case 610:						// white drop shadow, large
				int color610 =	0xFFFFFFFF;
				if (chooseColor)
					color610 =	editParams.color1;
				strokeRoundRectOffset(image, 10 * relative_border_size, 4 * relative_border_size,
									  color610, true, (int) (8 * relative_border_size));
				break;
			case 611:						// black drop shadow, small
				int color611 =	0xFF000000;
				if (chooseColor)
					color611 =	editParams.color1;
				strokeRoundRectOffset(image, 5 * relative_border_size, 2 * relative_border_size,
									  color611, true, (int) (4 * relative_border_size));
				break;
			case 612:						// black drop shadow, large
				int color612 =	0xFF000000;
				if (chooseColor)
					color612 =	editParams.color1;
				// The rectangle grows 15% on each side and the 30% stroke reaches 15% either side
				// of it, so the stroke's inner edge lands exactly on the image border and only the
				// blur reaches into the picture. With minDimension 1000 that is a 150 px offset
				// and a 300 px stroke.
				strokeRoundRectOffset(image, 30 * relative_border_size, 0 * relative_border_size,
									  color612, true, (int) (15 * relative_border_size));
				break;
			case 613:						// white edges, black stroke, small
				int colorEdge613 =	0xFF000000;
				int colorStroke613 =	0xFFFFFFFF;
				if (chooseColor) {
					colorEdge613 =	editParams.color1;
					colorStroke613 =	editParams.color2;
				}
				// Styles 613 to 622 use fixed sizes and ignore the brush-size scale. Layers from
				// bottom to top: a 7% blurred shadow, a 10% color2 band (5% visible inside the
				// edge), a thin blurred line pulled inward, then a 4% color1 band covering the
				// outer 2%.
				strokeRoundRect(image, 7, 0, 0x40000000, true);
				strokeRoundRect(image, 10, 0, colorStroke613, false);
				// The negative offset shrinks the rectangle by 1% on each side, so the 1% stroke
				// spans 0.5% to 1.5% inside and its blur reaches about 2.5%. Once the next stroke
				// covers the outer 2%, only this line's soft fringe remains, where color1 meets
				// color2.
				strokeRoundRectOffset(image, 1, 1, 0x40000000, true, -1);
				strokeRoundRect(image, 4, 0, colorEdge613, false);
				break;
			case 614:						// white edges, brown stroke, small
				int colorEdge614 =	0xFF7F3F00;
				int colorStroke614 =	0xFFFFFFFF;
				if (chooseColor) {
					colorEdge614 =	editParams.color1;
					colorStroke614 =	editParams.color2;
				}
				strokeRoundRect(image, 7, 0, 0x40000000, true);
				strokeRoundRect(image, 10, 0, colorStroke614, false);
				strokeRoundRectOffset(image, 1, 1, 0x40000000, true, -1);
				strokeRoundRect(image, 4, 0, colorEdge614, false);
				break;
			case 615:						// white edges, red stroke, small
				int colorEdge615 =	0xFFFF0000;
				int colorStroke615 =	0xFFFFFFFF;
				if (chooseColor) {
					colorEdge615 =	editParams.color1;
					colorStroke615 =	editParams.color2;
				}
				strokeRoundRect(image, 7, 0, 0x40000000, true);
				strokeRoundRect(image, 10, 0, colorStroke615, false);
				strokeRoundRectOffset(image, 1, 1, 0x40000000, true, -1);
				strokeRoundRect(image, 4, 0, colorEdge615, false);
				break;
			case 616:						// white edges, orange stroke, small
				int colorEdge616 =	0xFFFF7F00;
				int colorStroke616 =	0xFFFFFFFF;
				if (chooseColor) {
					colorEdge616 =	editParams.color1;
					colorStroke616 =	editParams.color2;
				}
				strokeRoundRect(image, 7, 0, 0x40000000, true);
				strokeRoundRect(image, 10, 0, colorStroke616, false);
				strokeRoundRectOffset(image, 1, 1, 0x40000000, true, -1);
				strokeRoundRect(image, 4, 0, colorEdge616, false);
				break;
			case 617:						// white edges, yellow stroke, small
				int colorEdge617 =	0xFFFFFF00;
				int colorStroke617 =	0xFFFFFFFF;
				if (chooseColor) {
					colorEdge617 =	editParams.color1;
					colorStroke617 =	editParams.color2;
				}
				strokeRoundRect(image, 7, 0, 0x40000000, true);
				strokeRoundRect(image, 10, 0, colorStroke617, false);
				strokeRoundRectOffset(image, 1, 1, 0x40000000, true, -1);
				strokeRoundRect(image, 4, 0, colorEdge617, false);
				break;
			case 618:						// white edges, green stroke, small
				int colorEdge618 =	0xFF00FF00;
				int colorStroke618 =	0xFFFFFFFF;
				if (chooseColor) {
					colorEdge618 =	editParams.color1;
					colorStroke618 =	editParams.color2;
				}
				strokeRoundRect(image, 7, 0, 0x40000000, true);
				strokeRoundRect(image, 10, 0, colorStroke618, false);
				strokeRoundRectOffset(image, 1, 1, 0x40000000, true, -1);
				strokeRoundRect(image, 4, 0, colorEdge618, false);
				break;
			case 619:						// white edges, cyan stroke, small
				int colorEdge619 =	0xFF00FFFF;
				int colorStroke619 =	0xFFFFFFFF;
				if (chooseColor) {
					colorEdge619 =	editParams.color1;
					colorStroke619 =	editParams.color2;
				}
				strokeRoundRect(image, 7, 0, 0x40000000, true);
				strokeRoundRect(image, 10, 0, colorStroke619, false);
				strokeRoundRectOffset(image, 1, 1, 0x40000000, true, -1);
				strokeRoundRect(image, 4, 0, colorEdge619, false);
				break;
			case 620:						// white edges, blue stroke, small
				int colorEdge620 =	0xFF0000FF;
				int colorStroke620 =	0xFFFFFFFF;
				if (chooseColor) {
					colorEdge620 =	editParams.color1;
					colorStroke620 =	editParams.color2;
				}
				strokeRoundRect(image, 7, 0, 0x40000000, true);
				strokeRoundRect(image, 10, 0, colorStroke620, false);
				strokeRoundRectOffset(image, 1, 1, 0x40000000, true, -1);
				strokeRoundRect(image, 4, 0, colorEdge620, false);
				break;
			case 621:						// white edges, violet stroke, small
				int colorEdge621 =	0xFFFF00FF;
				int colorStroke621 =	0xFFFFFFFF;
				if (chooseColor) {
					colorEdge621 =	editParams.color1;
					colorStroke621 =	editParams.color2;
				}
				strokeRoundRect(image, 7, 0, 0x40000000, true);
				strokeRoundRect(image, 10, 0, colorStroke621, false);
				strokeRoundRectOffset(image, 1, 1, 0x40000000, true, -1);
				strokeRoundRect(image, 4, 0, colorEdge621, false);
				break;
			case 622:						// white edges, gray stroke, small
				int colorEdge622 =	0xFF888888;
				int colorStroke622 =	0xFFFFFFFF;
				if (chooseColor) {
					colorEdge622 =	editParams.color1;
					colorStroke622 =	editParams.color2;
				}
				strokeRoundRect(image, 7, 0, 0x40000000, true);
				strokeRoundRect(image, 10, 0, colorStroke622, false);
				strokeRoundRectOffset(image, 1, 1, 0x40000000, true, -1);
				strokeRoundRect(image, 4, 0, colorEdge622, false);
				break;
			case 623:						// white stroke
				int colorStroke623 =	0xFFFFFFFF;
				if (chooseColor)
					colorStroke623 =	editParams.color1;
				// With (0,2) and (2,0) alternating, each side runs from the image edge at one end
				// to 2% inside at the other, so the frame is slightly skewed. 624 swaps the pairs
				// to tilt it the other way. The 5% stroke is centered on the line, so about 2.5%
				// to 4.5% shows inside.
				drawQuadLines(image, 0,2, 2,0, 0,2, 2,0, 0x40000000, 4, true);
				drawQuadLines(image, 0,2, 2,0, 0,2, 2,0, colorStroke623, 5, false);
				break;
			case 624:						// white stroke, mirrored corners
				int colorStroke624 =	0xFFFFFFFF;
				if (chooseColor)
					colorStroke624 =	editParams.color1;
				drawQuadLines(image, 2,0, 0,2, 2,0, 0,2, 0x40000000, 4, true);
				drawQuadLines(image, 2,0, 0,2, 2,0, 0,2, colorStroke624, 5, false);
				break;
			case 625:						// black stroke
				int colorStroke625 =	0xFF000000;
				if (chooseColor)
					colorStroke625 =	editParams.color1;
				drawQuadLines(image, 0,2, 2,0, 0,2, 2,0, 0x40000000, 4, true);
				drawQuadLines(image, 0,2, 2,0, 0,2, 2,0, colorStroke625, 5, false);
				break;
			case 626:						// black stroke, mirrored corners
				int colorStroke626 =	0xFF000000;
				if (chooseColor)
					colorStroke626 =	editParams.color1;
				drawQuadLines(image, 2,0, 0,2, 2,0, 0,2, 0x40000000, 4, true);
				drawQuadLines(image, 2,0, 0,2, 2,0, 0,2, colorStroke626, 5, false);
				break;
			case 627:						// red stroke, white stripe, blue liner
				int colorStroke627 =	0xFFFF0000;
				int colorStripe627 =	0xFFFFFFFF;
				int colorLiner627 =	0xFF0000FF;
				if (chooseColor) {
					colorStroke627 =	editParams.color1;
					colorStripe627 =	editParams.color2;
					colorLiner627 =	editParams.color3;
				}
				// The shadow and the color1 stroke share the (3,5)/(5,3) quad, and the color2
				// stripe sits on the (4,3)/(3,4) quad. The color3 liner on (2,0)/(0,2) is drawn
				// last, so it stays on top nearest the edges.
				drawQuadLines(image, 3,5, 5,3, 3,5, 5,3, 0x40000000, 5, true);
				drawQuadLines(image, 3,5, 5,3, 3,5, 5,3, colorStroke627, 8, false);
				drawQuadLines(image, 4,3, 3,4, 4,3, 3,4, colorStripe627, 4, false);
				drawQuadLines(image, 2,0, 0,2, 2,0, 0,2, colorLiner627, 4, false);
				break;
			case 628:						// yellow stroke, green stripe, blue liner
				int colorStroke628 =	0xFFFFFF00;
				int colorStripe628 =	0xFF00FF00;
				int colorLiner628 =	0xFF0000FF;
				if (chooseColor) {
					colorStroke628 =	editParams.color1;
					colorStripe628 =	editParams.color2;
					colorLiner628 =	editParams.color3;
				}
				drawQuadLines(image, 3,5, 5,3, 3,5, 5,3, 0x40000000, 5, true);
				drawQuadLines(image, 3,5, 5,3, 3,5, 5,3, colorStroke628, 8, false);
				drawQuadLines(image, 4,3, 3,4, 4,3, 3,4, colorStripe628, 4, false);
				drawQuadLines(image, 2,0, 0,2, 2,0, 0,2, colorLiner628, 4, false);
				break;
			case 629:						// yellow stroke, green stripe, red liner
				int colorStroke629 =	0xFFFFFF00;
				int colorStripe629 =	0xFF00FF00;
				int colorLiner629 =	0xFFFF0000;
				if (chooseColor) {
					colorStroke629 =	editParams.color1;
					colorStripe629 =	editParams.color2;
					colorLiner629 =	editParams.color3;
				}
				drawQuadLines(image, 3,5, 5,3, 3,5, 5,3, 0x40000000, 5, true);
				drawQuadLines(image, 3,5, 5,3, 3,5, 5,3, colorStroke629, 8, false);
				drawQuadLines(image, 4,3, 3,4, 4,3, 3,4, colorStripe629, 4, false);
				drawQuadLines(image, 2,0, 0,2, 2,0, 0,2, colorLiner629, 4, false);
				break;
			case 630:						// red stroke, yellow stripe, black liner
				int colorStroke630 =	0xFFFF0000;
				int colorStripe630 =	0xFFFFFF00;
				int colorLiner630 =	0xFF000000;
				if (chooseColor) {
					colorStroke630 =	editParams.color1;
					colorStripe630 =	editParams.color2;
					colorLiner630 =	editParams.color3;
				}
				drawQuadLines(image, 3,5, 5,3, 3,5, 5,3, 0x40000000, 5, true);
				drawQuadLines(image, 3,5, 5,3, 3,5, 5,3, colorStroke630, 8, false);
				drawQuadLines(image, 4,3, 3,4, 4,3, 3,4, colorStripe630, 4, false);
				drawQuadLines(image, 2,0, 0,2, 2,0, 0,2, colorLiner630, 4, false);
				break;
			case 631:						// red stroke, white stripe, green liner
				int colorStroke631 =	0xFFFF0000;
				int colorStripe631 =	0xFFFFFFFF;
				int colorLiner631 =	0xFF00C000;					// 0xFF00C000	dark green
				if (chooseColor) {
					colorStroke631 =	editParams.color1;
					colorStripe631 =	editParams.color2;
					colorLiner631 =	editParams.color3;
				}
				drawQuadLines(image, 3,5, 5,3, 3,5, 5,3, 0x40000000, 5, true);
				drawQuadLines(image, 3,5, 5,3, 3,5, 5,3, colorStroke631, 8, false);
				drawQuadLines(image, 4,3, 3,4, 4,3, 3,4, colorStripe631, 4, false);
				drawQuadLines(image, 2,0, 0,2, 2,0, 0,2, colorLiner631, 4, false);
				break;
			case 632:						// red stroke, yellow stripe, blue liner
				int colorStroke632 =	0xFFFF0000;
				int colorStripe632 =	0xFFFFFF00;
				int colorLiner632 =	0xFF0000FF;
				if (chooseColor) {
					colorStroke632 =	editParams.color1;
					colorStripe632 =	editParams.color2;
					colorLiner632 =	editParams.color3;
				}
				drawQuadLines(image, 3,5, 5,3, 3,5, 5,3, 0x40000000, 5, true);
				drawQuadLines(image, 3,5, 5,3, 3,5, 5,3, colorStroke632, 8, false);
				drawQuadLines(image, 4,3, 3,4, 4,3, 3,4, colorStripe632, 4, false);
				drawQuadLines(image, 2,0, 0,2, 2,0, 0,2, colorLiner632, 4, false);
				break;
			case 633:						// white stroke, gray stripes
				int colorStroke633 =	0xFFC0C0C0;					// 0xFFC0C0C0	silver
				int colorStripe633 =	0xFF909090;
				int colorLiner633 =	0xFF606060;					// 0xFF606060	mid grey
				if (chooseColor) {
					colorStroke633 =	editParams.color1;
					colorStripe633 =	editParams.color2;
					colorLiner633 =	editParams.color3;
				}
				drawQuadLines(image, 3,5, 5,3, 3,5, 5,3, 0x40000000, 5, true);
				// Opaque white 8% lies under the 6% color1 stroke on the same lines, leaving a 1%
				// white rim on each side of it. chooseColor does not change this white.
				drawQuadLines(image, 3,5, 5,3, 3,5, 5,3, 0xFFFFFFFF, 8, false);
				drawQuadLines(image, 3,5, 5,3, 3,5, 5,3, colorStroke633, 6, false);
				drawQuadLines(image, 4,3, 3,4, 4,3, 3,4, colorStripe633, 5, false);
				drawQuadLines(image, 2,0, 0,2, 2,0, 0,2, colorLiner633, 4, false);
				break;
			case 634:						// white stroke, orange stripes
				int colorStroke634 =	0xFFFFD0C0;
				int colorStripe634 =	0xFFFFA090;
				int colorLiner634 =	0xFFFF7060;
				if (chooseColor) {
					colorStroke634 =	editParams.color1;
					colorStripe634 =	editParams.color2;
					colorLiner634 =	editParams.color3;
				}
				drawQuadLines(image, 3,5, 5,3, 3,5, 5,3, 0x40000000, 5, true);
				drawQuadLines(image, 3,5, 5,3, 3,5, 5,3, 0xFFFFFFFF, 8, false);
				drawQuadLines(image, 3,5, 5,3, 3,5, 5,3, colorStroke634, 6, false);
				drawQuadLines(image, 4,3, 3,4, 4,3, 3,4, colorStripe634, 5, false);
				drawQuadLines(image, 2,0, 0,2, 2,0, 0,2, colorLiner634, 4, false);
				break;
			case 635:						// white stroke, green stripes
				int colorStroke635 =	0xFFC0FFD0;
				int colorStripe635 =	0xFF80EF80;
				int colorLiner635 =	0xFF30CF30;
				if (chooseColor) {
					colorStroke635 =	editParams.color1;
					colorStripe635 =	editParams.color2;
					colorLiner635 =	editParams.color3;
				}
				drawQuadLines(image, 3,5, 5,3, 3,5, 5,3, 0x40000000, 5, true);
				drawQuadLines(image, 3,5, 5,3, 3,5, 5,3, 0xFFFFFFFF, 8, false);
				drawQuadLines(image, 3,5, 5,3, 3,5, 5,3, colorStroke635, 6, false);
				drawQuadLines(image, 4,3, 3,4, 4,3, 3,4, colorStripe635, 5, false);
				drawQuadLines(image, 2,0, 0,2, 2,0, 0,2, colorLiner635, 4, false);
				break;
			case 636:						// white stroke, blue stripes
				int colorStroke636 =	0xFFC0D0FF;
				int colorStripe636 =	0xFF90A0FF;
				int colorLiner636 =	0xFF6070FF;
				if (chooseColor) {
					colorStroke636 =	editParams.color1;
					colorStripe636 =	editParams.color2;
					colorLiner636 =	editParams.color3;
				}
				drawQuadLines(image, 3,5, 5,3, 3,5, 5,3, 0x40000000, 5, true);
				drawQuadLines(image, 3,5, 5,3, 3,5, 5,3, 0xFFFFFFFF, 8, false);
				drawQuadLines(image, 3,5, 5,3, 3,5, 5,3, colorStroke636, 6, false);
				drawQuadLines(image, 4,3, 3,4, 4,3, 3,4, colorStripe636, 5, false);
				drawQuadLines(image, 2,0, 0,2, 2,0, 0,2, colorLiner636, 4, false);
				break;
			case 637:						// white dots around edges
				int colorFrame637 =	0xFF000000;
				int colorDot637 =	0xFFFFFFFF;
				if (chooseColor) {
					colorFrame637 =	editParams.color1;
					colorDot637 =	editParams.color2;
				}
				drawFilmStripBorder(image, colorFrame637, colorDot637);
				break;
			case 638:						// white dots around edges, vertical
				int colorFrame638 =	0xFF000000;
				int colorDot638 =	0xFFFFFFFF;
				if (chooseColor) {
					colorFrame638 =	editParams.color1;
					colorDot638 =	editParams.color2;
				}
				drawFilmStripBorderVertical(image, colorFrame638, colorDot638);
				break;
			case 639:						// small black stroke
				int colorStroke639 =	0xFF000000;
				if (chooseColor)
					colorStroke639 =	editParams.color1;
				// Whatever color is chosen, its alpha becomes 0x7F (127 of 255, about 50%). The 5%
				// stroke is centered on the border, so 2.5% shows inside.
				colorStroke639 &= 0x00ffffff;
				colorStroke639 |= 0x7F000000;							// 50% opaque
				strokeRoundRect(image, 5, 0, colorStroke639, false);
				break;
			case 640:						// large black stroke
				int colorStroke640 =	0xFF000000;
				if (chooseColor)
					colorStroke640 =	editParams.color1;
				colorStroke640 &= 0x00ffffff;
				colorStroke640 |= 0x7F000000;							// 50% opaque
				// A 10% centered stroke shows 5% inside the image.
				strokeRoundRect(image, 10, 0, colorStroke640, false);
				break;
			default:
				break;
		}

		// close spinner
		if (progress != null)
			progress.sendProgressMessage("closeDialog", "");		
	}
	
	
	// draw border tile using current edit params
	public static void drawSelectedBorder( Context context, ProgressTask progress,
										   Bitmap image, PackManager editParams )
	{
		// For a built-in pack, the tile at row/col yields a style id. drawBorderStyle shows and
		// closes the spinner itself, and chooseColor true makes it take color1 to color3 and the
		// brush-size scale. Other packs are rendered with color1 and hue passed in.
		PackManager.Pack borderPack =  editParams.packList.findPackById(editParams.selectedPackId);
		if (borderPack.isBuiltIn()) {
			int index = borderPack.indexOf(editParams.row, editParams.col);
			int style = borderPack.getTileIdAt(index);
			drawBorderStyle(context, progress, image, style, true);
		} else {
			// show spinner
			if (progress != null)
				progress.sendProgressMessage("showSpinner",
											 context.getResources().getString(R.string.drawing_border));
			
			// use full-size image (discard any preview)
			editParams.previewBitmap = null;
	
			// render the pack tile onto the image using the current colors
			editParams.renderPack(true, null, borderPack,
								  editParams.row, editParams.col, 1,
								  image, editParams.color1, editParams.hue);
			
			// close spinner
			if (progress != null)
				progress.sendProgressMessage("closeDialog", "");
		}
	}
	
	
	// load up border colors to match the style (standard colors, match thumbnail)
	public static void applyBorderColors( PackManager editParams, int style )
	{
		// All three slots are cleared first, so a one-color style leaves color2 and color3 at 0,
		// and an unknown style leaves all three at 0.
		editParams.color1 =	0;
		editParams.color2 =	0;
		editParams.color3 =	0;
		
		// Each slot must match what drawBorderStyle reads for the style. For 627, color1 is the
		// wide stroke, color2 the stripe and color3 the liner. For 637 and 638, color1 is the
		// frame and color2 the dots.
		switch (style) {
			case 601:				// white fade black, small
				editParams.color1 =	0xFFFFFFFF;
				break;
			case 602:				// white fade black, large
				editParams.color1 =	0xFFFFFFFF;
				break;
			case 603:				// white fade black, rounded, small
				editParams.color1 =	0xFFFFFFFF;
				break;
			case 604:				// white fade black, rounded, large
				editParams.color1 =	0xFFFFFFFF;
				break;
			case 605:				// black fade black, small
				editParams.color1 =	0xFF000000;
				break;
			case 606:				// black fade black, large
				editParams.color1 =	0xFF000000;
				break;
			case 607:				// black fade black, rounded, small
				editParams.color1 =	0xFF000000;
				break;
			case 608:				// black fade black, rounded, large
				editParams.color1 =	0xFF000000;
				break;
			case 609:				// white drop shadow, small
				editParams.color1 =	0xFFFFFFFF;
				break;
			case 610:				// white drop shadow, large
				editParams.color1 =	0xFFFFFFFF;
				break;
			case 611:				// black drop shadow, small
				editParams.color1 =	0xFF000000;
				break;
			case 612:				// black drop shadow, large
				editParams.color1 =	0xFF000000;
				break;
			case 613:				// white edges, black stroke, small
				editParams.color1 =	0xFF000000;
				editParams.color2 =	0xFFFFFFFF;
				break;
			case 614:				// white edges, brown stroke, small
				editParams.color1 =	0xFF7F3F00;
				editParams.color2 =	0xFFFFFFFF;
				break;
			case 615:				// white edges, red stroke, small
				editParams.color1 =	0xFFFF0000;
				editParams.color2 =	0xFFFFFFFF;
				break;
			case 616:				// white edges, orange stroke, small
				editParams.color1 =	0xFFFF7F00;
				editParams.color2 =	0xFFFFFFFF;
				break;
			case 617:				// white edges, yellow stroke, small
				editParams.color1 =	0xFFFFFF00;
				editParams.color2 =	0xFFFFFFFF;
				break;
			case 618:				// white edges, green stroke, small
				editParams.color1 =	0xFF00FF00;
				editParams.color2 =	0xFFFFFFFF;
				break;
			case 619:				// white edges, cyan stroke, small
				editParams.color1 =	0xFF00FFFF;
				editParams.color2 =	0xFFFFFFFF;
				break;
			case 620:				// white edges, blue stroke, small
				editParams.color1 =	0xFF0000FF;
				editParams.color2 =	0xFFFFFFFF;
				break;
			case 621:				// white edges, violet stroke, small
				editParams.color1 =	0xFFFF00FF;
				editParams.color2 =	0xFFFFFFFF;
				break;
			case 622:				// white edges, gray stroke, small
				editParams.color1 =	0xFF888888;
				editParams.color2 =	0xFFFFFFFF;
				break;
			case 623:				// white stroke
				editParams.color1 =	0xFFFFFFFF;
				break;
			case 624:				// white stroke, mirrored corners
				editParams.color1 =	0xFFFFFFFF;
				break;
			case 625:				// black stroke
				editParams.color1 =	0xFF000000;
				break;
			case 626:				// black stroke, mirrored corners
				editParams.color1 =	0xFF000000;
				break;
			case 627:				// red, white, blue
				editParams.color1 =	0xFFFF0000;
				editParams.color2 =	0xFFFFFFFF;
				editParams.color3 =	0xFF0000FF;
				break;
			case 628:				// yellow, green, blue
				editParams.color1 =	0xFFFFFF00;
				editParams.color2 =	0xFF00FF00;
				editParams.color3 =	0xFF0000FF;
				break;
			case 629:				// yellow, green, red
				editParams.color1 =	0xFFFFFF00;
				editParams.color2 =	0xFF00FF00;
				editParams.color3 =	0xFFFF0000;
				break;
			case 630:				// red, yellow, black
				editParams.color1 =	0xFFFF0000;
				editParams.color2 =	0xFFFFFF00;
				editParams.color3 =	0xFF000000;
				break;
			case 631:				// red, white, green
				editParams.color1 =	0xFFFF0000;
				editParams.color2 =	0xFFFFFFFF;
				editParams.color3 =	0xFF00C000;
				break;
			case 632:				// red, yellow, blue
				editParams.color1 =	0xFFFF0000;
				editParams.color2 =	0xFFFFFF00;
				editParams.color3 =	0xFF0000FF;
				break;
			case 633:				// silver, gray, mid gray
				editParams.color1 =	0xFFC0C0C0;
				editParams.color2 =	0xFF909090;
				editParams.color3 =	0xFF606060;
				break;
			case 634:				// orange shades
				editParams.color1 =	0xFFFFD0C0;
				editParams.color2 =	0xFFFFA090;
				editParams.color3 =	0xFFFF7060;
				break;
			case 635:				// green shades
				editParams.color1 =	0xFFC0FFD0;
				editParams.color2 =	0xFF80EF80;
				editParams.color3 =	0xFF30CF30;
				break;
			case 636:				// blue shades
				editParams.color1 =	0xFFC0D0FF;
				editParams.color2 =	0xFF90A0FF;
				editParams.color3 =	0xFF6070FF;
				break;
			case 637:				// horizontal film strip
				editParams.color1 =	0xFF000000;
				editParams.color2 =	0xFFFFFFFF;
				break;
			case 638:				// vertical film strip
				editParams.color1 =	0xFF000000;
				editParams.color2 =	0xFFFFFFFF;
				break;
			case 639:				// small black stroke
				editParams.color1 =	0xFF000000;
				break;
			case 640:				// large black stroke
				editParams.color1 =	0xFF000000;
				break;
			default:
				break;
		}
	}
	
	
	// draw film strip border
	public static void drawFilmStripBorder( Bitmap image, int colorFrame, int colorDot )
	{
		// get image size
		int w =	image.getWidth();
		int h =	image.getHeight();

		// unit is 1/16 of the smaller dimension
		int smallDimension =	Math.min(w, h);
		// unit is an integer: 1000x600 gives unit 37 and innerSize 74. Below 16 px on the shorter
		// side, unit is 0 and the dot count below divides by zero.
		int unit =	smallDimension / 16;
		
		Canvas canvas =   new Canvas(image);
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// decorative border
		int innerSize =	unit * 2;
		paint.setColor(colorFrame);
		canvas.drawRect(new Rect(0, 0, w, innerSize), paint);
		canvas.drawRect(new Rect(0, h - innerSize, w, h), paint);
		
		paint.setColor(colorFrame);
		int stroke =	unit / 2;
		canvas.drawRect(new Rect(0, 0, stroke, h), paint);
		canvas.drawRect(new Rect(w - stroke, 0, w, h), paint);

		// draw dots around edge, at center of inner rect
		int dots =	w / innerSize;
		// 1000 / 74 gives 13 dots using 962 px; extra = 38 + 37 = 75 and offset = 37. The dots
		// then span 37 to 962, leaving margins of 37 and 38 px.
		int extra =	w - innerSize * dots;						// size of leftover piece
		extra +=	unit;
		int offset =	extra / 2;
		paint.setColor(colorDot);
		// unit / 5 is integer division, so the corner radius is a whole number of pixels (unit 37
		// gives 7).
		float dot_radius = unit / 5;
		for (int i = 0; i < dots; i++) {
			float cx = i * 2 * unit + offset;
			// The math is done in integers before the float: 6 * 37 / 10 = 22, so a 37 px dot
			// spans 22 to 59 inside the 74 px top band. The bottom dot mirrors it at h - 37 - 22.
			float cy = 6 * unit / 10;
			RectF rectF = new RectF(cx, cy, cx + unit, cy + unit);
			canvas.drawRoundRect(rectF, dot_radius, dot_radius, paint);
			cy = h - unit - cy;
			rectF = new RectF(cx, cy, cx + unit, cy + unit);
			canvas.drawRoundRect(rectF, dot_radius, dot_radius, paint);
		}

		// draw text near the bottom edge
		int x =	offset + unit * 14 / 10;
		int y =	h - unit * 4 / 10;
		Paint textPaint =   new TextPaint();
		textPaint.setAntiAlias(true);
		Typeface typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
		textPaint.setTypeface(typeface);
		textPaint.setTextSize(unit * 4 / 10);
		textPaint.setColor(0xFFFFC000);			// opaque golden yellow
		canvas.drawText("2A", x, y, textPaint);
	}

	
	// draw film strip border
	public static void drawFilmStripBorderVertical( Bitmap image, int colorFrame, int colorDot )
	{
		// get image size
		int w =	image.getWidth();
		int h =	image.getHeight();
		
		// unit is 1/16 of the smaller dimension
		int smallDimension =	Math.min(w, h);
		int unit =	smallDimension / 16;
		
		Canvas canvas =   new Canvas(image);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		// decorative border
		int innerSize =	unit * 2;
		paint.setColor(colorFrame);
		canvas.drawRect(new Rect(0, 0, innerSize, h), paint);
		canvas.drawRect(new Rect(w - innerSize, 0, w, h), paint);

        paint.setColor(colorFrame);
		int stroke =	unit / 2;
		canvas.drawRect(new Rect(0, 0, w, stroke), paint);
		canvas.drawRect(new Rect(0, h - stroke, w, h), paint);
		
		// draw dots around edge, at center of inner rect
		int dots =	h / innerSize;
		int extra =	h - innerSize * dots;						// size of leftover piece
		extra +=	unit;
		int offset =	extra / 2;
		paint.setColor(colorDot);
		float dot_radius = unit / 5;
		for (int i = 0; i < dots; i++) {
			float cx = 6 * unit / 10;
			float cy = i * 2 * unit + offset;
			RectF rectF = new RectF(cx, cy, cx + unit, cy + unit);
			canvas.drawRoundRect(rectF, dot_radius, dot_radius, paint);
			cx = w - unit - cx;
			rectF = new RectF(cx, cy, cx + unit, cy + unit);
			canvas.drawRoundRect(rectF, dot_radius, dot_radius, paint);
		}
		
		// draw text near the right edge
		int x =	w - unit * 7 / 10;
		int y =	offset + unit * 16 / 10;
		Paint textPaint =   new TextPaint();
		textPaint.setAntiAlias(true);
		Typeface typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
		textPaint.setTypeface(typeface);
		textPaint.setTextSize(unit * 4 / 10);
		textPaint.setColor(0xFFFFC000);			// opaque golden yellow
		canvas.drawText("2A", x, y, textPaint);
	}
	
	
	// draw 4 quadrilateral strokes, alternating corners
	//
	// point offsets and border_size are percent (0 to 100) of smaller dimension of image
	// color is 0xaarrggbb
	// if blur is true, stroke with blur
	public static void drawQuadLines( Bitmap image,
 									   int p1_dx, int p1_dy, int p2_dx, int p2_dy,
 									   int p3_dx, int p3_dy, int p4_dx, int p4_dy,
 									   int color,
 									   int border_size_percent, boolean blur )
	{
		// get image size
		int image_width = image.getWidth();
		int image_height = image.getHeight();
		int minDimension =	Math.min(image_width, image_height);

		// border_size_percent is an int here, so quad strokes come only in whole percents.
		float border_size =	minDimension * border_size_percent / 100f;
		
		Canvas canvas = new Canvas(image);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);							// color is 0xaarrggbb
		paint.setStrokeWidth(border_size);
		paint.setStyle(Paint.Style.STROKE);
		
		// blur stroke
		if (blur) {
			BlurMaskFilter blurFilter = new BlurMaskFilter(border_size, BlurMaskFilter.Blur.NORMAL);
            paint.setMaskFilter(blurFilter);
		}

		// draw outside border (so border_size may extend beyond edge)
		float p1x = 0 + p1_dx * minDimension / 100.0f;
		float p1y = 0 + p1_dy * minDimension / 100.0f;
		float p2x = image_width - p2_dx * minDimension / 100.0f;
		float p2y = 0 + p2_dy * minDimension / 100.0f;
		float p3x = image_width - p3_dx * minDimension / 100.0f;
		float p3y = image_height - p3_dy * minDimension / 100.0f;
		float p4x = 0 + p4_dx * minDimension / 100.0f;
		float p4y = image_height - p4_dy * minDimension / 100.0f;
		canvas.drawLine(p1x, p1y, p2x, p2y, paint);
		canvas.drawLine(p2x, p2y, p3x, p3y, paint);
		canvas.drawLine(p3x, p3y, p4x, p4y, paint);
		// The four lines are drawn separately, not as one path, so no line join is applied at the
		// corners.
		canvas.drawLine(p4x, p4y, p1x, p1y, paint);		// close the quadrilateral
	}
	
}
