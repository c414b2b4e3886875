package app.fonts;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public abstract class ColorFilters {

    /**
     * Saturation first, then contrast around mid-grey, then the offsets.
     * @param brightness Added to R, G and B, on the 0-255 scale.
     * @param contrast -100..100: -100 flattens to mid-grey, 0 leaves as is, 100 doubles.
     * @param saturation -100..100: -100 is grey, 0 leaves as is, 100 doubles.
     * @param red Added to R, on the 0-255 scale. green and blue likewise.
     */
    public static ColorMatrix createAdjustmentMatrix(int brightness, int contrast, int saturation,
            int red, int green, int blue) {
        ColorMatrix m = new ColorMatrix();
        m.setSaturation(Math.max(0f, (100f + saturation) / 100f));

        float scale = Math.max(0f, (100f + contrast) / 100f);
        // Keeps 127.5 fixed, so contrast spreads values away from the middle.
        float shift = 127.5f * (1f - scale);
        ColorMatrix c = new ColorMatrix(new float[] {
                scale, 0, 0, 0, shift + brightness + red,
                0, scale, 0, 0, shift + brightness + green,
                0, 0, scale, 0, shift + brightness + blue,
                0, 0, 0, 1, 0 });
        m.postConcat(c);
        return m;
    }

    /**
     * Rotates the hue by the given degrees, keeping luminance (the SVG hueRotate matrix). 0 and
     * 360 leave colours unchanged, 180 turns red to cyan.
     */
    public static ColorFilter createTintFilter(int degrees) {
        double a = Math.toRadians(degrees);
        float cos = (float) Math.cos(a);
        float sin = (float) Math.sin(a);
        float lr = 0.213f;
        float lg = 0.715f;
        float lb = 0.072f;
        float[] hue = new float[] {
                lr + cos * (1 - lr) + sin * -lr, lg + cos * -lg + sin * -lg, lb + cos * -lb + sin * (1 - lb), 0, 0,
                lr + cos * -lr + sin * 0.143f, lg + cos * (1 - lg) + sin * 0.140f, lb + cos * -lb + sin * -0.283f, 0, 0,
                lr + cos * -lr + sin * -(1 - lr), lg + cos * -lg + sin * lg, lb + cos * (1 - lb) + sin * lb, 0, 0,
                0, 0, 0, 1, 0 };
        return new ColorMatrixColorFilter(hue);
    }
}
