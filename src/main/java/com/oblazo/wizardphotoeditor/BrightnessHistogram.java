/*
 * Builds a 256-bin histogram of HSV brightness over pixels sampled every skipFactor steps (at
 * least 1), then finds the 0.1% and 99.9% marks and their midpoint.
 */
package com.oblazo.wizardphotoeditor;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BrightnessHistogram {
	int[] counts = new int[256];
	int total = 0;
	int sum = 0;
	int lowPercentile = -1;
	int midpoint = -1;
	int highPercentile = -1;
	BrightnessHistogram() {
	}
	void analyze(Bitmap bitmap, int skipFactor) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float[] hsv = new float[3];
		for (int y = 0; y < height; y += skipFactor)
			for (int x = 0; x < width; x += skipFactor) {
				int pixel = bitmap.getPixel(x, y);
				Color.colorToHSV(pixel, hsv);
				int bright = (int) (hsv[2]*255);
				counts[bright]++;
				total++;
				sum+=bright;
			}
		// With 5000 samples the marks are counts 5 and 4995. Below 1000 samples lowMark is 0, so
		// lowPercentile is 0.
		int n = total;
		int lowMark = n / 1000;
		int highMark = (int) (n * 999L / 1000);
		int c = 0;
		for (int i = 0; i <= 255; i++) {
			c += counts[i];
			if (lowPercentile == -1 && c >= lowMark)
				lowPercentile = i;
			if (highPercentile == -1 && c >= highMark)
				highPercentile = i;
		}
		midpoint = (lowPercentile+highPercentile)/2;
	}
}
