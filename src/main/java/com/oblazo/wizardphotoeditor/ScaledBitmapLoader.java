/*
 * Loads a drawable resource as a bitmap exactly targetWidth pixels wide, keeping its aspect ratio.
 * The constructor first reads only the image bounds and picks a power-of-two sample size from
 * them. It then decodes the resource with that sample size and rescales the decoded bitmap to the
 * exact target width, which getBitmap returns.
 */
package com.oblazo.wizardphotoeditor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

class ScaledBitmapLoader  {
    private Bitmap bitmap;
    private static class SampleInfo {
        public int sampleSize;
        public float scale;
    }

    ScaledBitmapLoader(Resources resources, int resourceId, int targetWidth) {
        SampleInfo sampleInfo = decodeSampleInfo(resources, resourceId, targetWidth);
        decodeScaledBitmap(resources, resourceId, sampleInfo);
        scaleBitmapToWidth(targetWidth);
    }

    private SampleInfo computeSampleInfo(int imageWidth, int imageHeight, int targetWidth) {
        SampleInfo sampleInfo = new SampleInfo();
        // The division is between ints, so 4200 over 500 gives a scale of 8, not 8.4. A target of
        // 0 throws ArithmeticException, and an image narrower than the target gives a scale of 0,
        // which leaves sampleSize at 1.
        sampleInfo.scale = imageWidth / targetWidth;
        sampleInfo.sampleSize = 1;
        int targetHeight = (int) (imageHeight / sampleInfo.scale);
        // sampleSize doubles while halving keeps the width at or above the target and the height
        // at or above targetHeight. For 4000x3000 to 500, the scale is 8 and targetHeight is 375.
        // The halvings give 2000, 1000 and 500, so sampleSize ends at 8.
        while (true) {
            imageWidth /= 2;
            if (imageWidth < targetWidth) {
                break;
            }
            imageHeight /= 2;
            if (imageHeight < targetHeight) {
                break;
            }
            sampleInfo.sampleSize *= 2;
        }
        return sampleInfo;
    }

    private SampleInfo decodeSampleInfo(Resources resources, int resourceId, int targetWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the decode fills only outWidth and outHeight and loads no
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resourceId, options);
        return computeSampleInfo(options.outWidth, options.outHeight, targetWidth);
    }

    private void decodeScaledBitmap(Resources resources, int resourceId, SampleInfo sampleInfo) {
        Matrix matrix = new Matrix();
        matrix.postScale(sampleInfo.scale, sampleInfo.scale);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of n reads one pixel in n along each side, so 8 decodes a 4000x3000 image
        // as 500x375.
        options.inSampleSize = sampleInfo.sampleSize;
        options.inPurgeable = true;
        options.inMutable = true;
        bitmap = BitmapFactory.decodeResource(resources, resourceId, options);
    }

    private void scaleBitmapToWidth(int preferredWidth) {
        int actualWidth = bitmap.getWidth();
        int actualHeight = bitmap.getHeight();
        // The sampled width can differ from the target. For example, 1100x825 decoded for a 500
        // target gives a scale of 2.2 and a height of 375, so both axes are scaled by about
        // 0.4545.
        float scale = ((float) bitmap.getWidth()) / preferredWidth;
        int preferredHeight = (int) (actualHeight / scale);
        Matrix matrix = new Matrix();
        matrix.postScale(preferredWidth / (float) actualWidth, preferredHeight / (float) actualHeight);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, actualWidth, actualHeight, matrix, true);
    }

    Bitmap getBitmap() {
        return bitmap;
    }
}
