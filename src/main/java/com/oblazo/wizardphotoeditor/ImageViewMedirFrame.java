/*
 * Shows one bitmap that can be pinch-zoomed, dragged, and double-tapped back to a centred fit, all
 * by editing a single matrix from bitmap pixels to view pixels. setImageBitmap and onSizeChanged
 * both call fitImageToView, which does nothing until both a size and a bitmap exist, so either
 * call order works. Panning has no bounds, and zoom is limited only to an overall scale between
 * 0.1 and 16.
 */
package com.oblazo.wizardphotoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class ImageViewMedirFrame extends View {
    int viewWidth = 0, viewHeight;
    Matrix matrix;
    ScaleGestureDetector scaleDetector;
    GestureDetector gestureDetector;
    Bitmap bitmap;
    float focusX,focusY;

    public ImageViewMedirFrame(Context context) {
        super(context);
        matrix = new Matrix();
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    /**
     * Contain fit at 90%, centred. For example, a 2000x1000 bitmap in a 1080x1920 view gives
     * min(0.54, 1.92) times 0.9 = 0.486, then dx = (1080 - 972) / 2 = 54 and dy = (1920 - 486) / 2
     * = 717.
     */
    public void fitImageToView() {
        if (viewWidth == 0 || bitmap == null) {
            return; // Not yet sized, or no bitmap set
        }

        // Reset the matrix
        matrix = new Matrix();

        // Calculate the scale to fit the image bounds inside the view bounds
        float scaleWidth = (float) viewWidth / bitmap.getWidth();
        float scaleHeight = (float) viewHeight / bitmap.getHeight();
        float scale = Math.min(scaleWidth, scaleHeight) * 0.9f;

        // Apply the scale
        matrix.postScale(scale, scale);

        // Center the scaled bitmap
        float dx = (viewWidth - bitmap.getWidth() * scale) / 2;
        float dy = (viewHeight - bitmap.getHeight() * scale) / 2;

        // Apply the translation
        matrix.postTranslate(dx, dy);

        invalidate();
    }

    /**
     * The length of the first matrix column, which equals the uniform scale whatever the rotation.
     */
    float getMatrixScale(Matrix matrix) {
        final float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float skewY = matrixValues[Matrix.MSKEW_Y];
        return (float) Math.sqrt(scaleX * scaleX + skewY * skewY);
    }

    void onViewResized(int newWidth, int newHeight) {

    }

    @Override
    public void onDraw(Canvas canvas) {
        if (bitmap == null)
            return;

        Paint ps = new Paint();
        ps.setFilterBitmap(true);
        canvas.drawBitmap(bitmap, matrix, ps);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if(w>0)
            onViewResized(w,h);
        viewWidth = w;
        viewHeight = h;
        fitImageToView();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();
            return true;
        }


        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Zooms about the current focus and then shifts by the focus movement since the last
            // event, so a two-finger drag both zooms and pans.
            Matrix scaleMatrix = new Matrix();
            float newFocusX = detector.getFocusX();
            float newFocusY = detector.getFocusY();
            scaleMatrix.postTranslate(-newFocusX, -newFocusY);
            scaleMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor());
            float focusShiftX = newFocusX - focusX, focusShiftY = newFocusY - focusY;
            scaleMatrix.postTranslate(newFocusX + focusShiftX, newFocusY + focusShiftY);
            //only accept if within scaling constraints


            Matrix prior = new Matrix(matrix);
            matrix.postConcat(scaleMatrix);

            float scaledF = getMatrixScale(matrix);
            // The whole step is rejected, but the focus still advances, so the next event's shift
            // is measured from here.
            if (scaledF < .1f || scaledF > 16f)
                matrix = prior; //reject scaling

            focusX=newFocusX;
            focusY=newFocusY;
            invalidate();

            return true;
        }


        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }

    }

    public class GestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener{

        @Override
        public boolean onDown(MotionEvent e){
            return true;
        }
        @Override
        public void onShowPress(MotionEvent e){}
        @Override
        public boolean onSingleTapUp(MotionEvent e){return false;}
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float scrollX, float scrollY){
            // The scroll distance is previous minus current, so negating it makes the bitmap
            // follow the finger, with no limit on how far it goes.
            matrix.postTranslate(-scrollX, -scrollY);


            invalidate();
            return true;
        }
        @Override
        public void onLongPress(MotionEvent e){}
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
            return false;
        }
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e){
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e){//reset to fit
            fitImageToView();
            return false;
        }
        @Override
        public boolean onDoubleTapEvent(MotionEvent e){return false;}
    }

    public void setImageBitmap(Bitmap bitmap) {
        // Refits at once when the view is already sized; otherwise the first onSizeChanged does
        // it.
        this.bitmap = bitmap;
        fitImageToView();
    }
}
