/*
 * Lets the user pick a color in one of two modes: by panning and zooming a photo under a fixed
 * crosshair, or by touching an 8x8 palette grid. In image mode, touches feed a scale detector and
 * a gesture detector, and both edit the shared matrix that onDraw uses to draw the photo. Each
 * image-mode draw then maps the view center through that matrix to sample the pixel under the
 * crosshair. In palette mode, touches go straight to pickColor, which turns the touch into a grid
 * cell. Both paths store the result in chosenColor and paint colorPreview when it is set.
 */
package com.oblazo.wizardphotoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class ImageViewForColorPicker extends View {
    Context mContext;
    Matrix matrix;
    Bitmap photo;
    ScaleGestureDetector scaleDetector;
    GestureDetector gestureDetector;
    /**
     * Previous scale focus, set in onScaleBegin and after every onScale step so the next step can
     * follow how far the focus moved.
     */
    float lastTouchX, lastTouchY;
    int viewWidth, viewHeight;
    /**
     * Captured on each onDraw and read by pickColor to divide the view into the palette grid.
     */
    int canvasWidth, canvasHeight;
    /**
     * Starts as opaque black; holds whichever color either mode picked last.
     */
    public int chosenColor=0xFF000000;
    /**
     * Optional; when set, its background mirrors chosenColor.
     */
    public View colorPreview=null;

    public ImageViewForColorPicker(Context context, AttributeSet attributes) {
        super(context,attributes);
        init(context);
    }
    public ImageViewForColorPicker(Context context) {
        super(context);
        init(context);
    }
    private void init(Context context) {
        mContext=context;
        matrix=new Matrix();
        scaleDetector=new ScaleGestureDetector(context,new ScaleListener());
        gestureDetector=new GestureDetector(context,new GestureListener());
    }
    public void fitImage() {
        // Center and scale image bitmap to fit View
        if (viewWidth==0) return;
        matrix=new Matrix();
        float photoWidth=photo.getWidth();
        float photoHeight=photo.getHeight();
        // The 0.98 leaves a 1% margin on each side of the limiting dimension. For example, a
        // 1000x800 view and a 2000x1000 photo give min(0.5, 0.8)*0.98 = 0.49, a 980x490 image,
        // transX 10 and transY 155.
        float scaleRatio=Math.min((float)viewWidth/photoWidth,(float)viewHeight/photoHeight)*.98f;
        matrix.postScale(scaleRatio,scaleRatio);
        float transX=(viewWidth -(photoWidth*scaleRatio))/2f; // center horizontally
        float transY=(viewHeight -(photoHeight*scaleRatio))/2f; // center vertically
        matrix.postTranslate(transX,transY);
        invalidate();
    }
    public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            Matrix m=new Matrix();
            float focusX=detector.getFocusX();
            float focusY=detector.getFocusY();
            m.postTranslate(-focusX,-focusY);
            m.postScale(detector.getScaleFactor(),detector.getScaleFactor());
            // scale around the focus point and follow its movement
            m.postTranslate(focusX-lastTouchX+focusX,focusY-lastTouchY+focusY);
            Matrix oldMatrix=new Matrix(matrix);
            matrix.postConcat(m);
            float scale=getScale(matrix);
            // Keeps total zoom between 1/20 and 32 screen pixels per bitmap pixel. A rejected step
            // is dropped whole, including its pan, but lastTouch still advances.
            if (scale < .05f || scale > 32f) matrix=oldMatrix; // out of bounds, so retreat
            lastTouchX=focusX;
            lastTouchY=focusY;
            invalidate();
            return true;
        }
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            lastTouchX=detector.getFocusX();
            lastTouchY=detector.getFocusY();
            return true;
        }
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {}
    }

    public class GestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
        // Monitors scrolling
        @Override
        public boolean onDown(MotionEvent e) { return true; }
        @Override
        public boolean onSingleTapUp(MotionEvent e) { return false; }
        @Override
        public void onShowPress(MotionEvent e) { }
        @Override
        public boolean onScroll(MotionEvent down, MotionEvent cur, float distX, float distY) {
            // The distances are the previous position minus the current one, so they are negated
            // to make the image follow the finger.
            matrix.postTranslate(-distX,-distY); // pan image
            invalidate();
            return true; }
        @Override
        public void onLongPress(MotionEvent e) { }
        @Override
        public boolean onFling(MotionEvent down, MotionEvent cur, float velocityX, float velocityY) { return false; }
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            // Restores the fitted view, discarding any zoom and pan.
            fitImage();
            return false; }
        @Override
        public boolean onDoubleTapEvent(MotionEvent event) { return false; }
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) { return false; }
    }

    /**
     * Left at the int default of 0, which is also the initial mode.
     */
    public static int MODE_IMAGE;
    public static int MODE_PALETTE=1;

    int mode=MODE_IMAGE;

    /**
     * A null bitmap keeps the current photo. Palette-mode drawing never touches colorPreview, so
     * it is refreshed here to show the color carried over.
     */
    public void setMode(int whichMode,Bitmap bitmap) {
        mode=whichMode;
        if (bitmap!=null) setImageBitmap(bitmap);
        invalidate();
        if (mode==MODE_PALETTE && colorPreview!=null) colorPreview.setBackgroundColor(chosenColor);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // Both detectors see every event, so a pinch and a pan can act within one gesture. In
            // palette mode only down and move pick; lifting the finger keeps the last pick.
            if (mode==MODE_IMAGE) {
                scaleDetector.onTouchEvent(event);
                gestureDetector.onTouchEvent(event);
            }
            else if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) pickColor(event);
        }
        catch (Exception e) { }
        // Always consumes the event so the gesture stream keeps arriving, even when handling
        // threw.
        return true;
    }

    public void setImageBitmap(Bitmap bitmap) {
        photo=bitmap;
        fitImage();
    }
    /**
     * Uses sqrt(scaleX^2 + skewY^2), the length of the transformed x axis, which stays correct
     * under rotation. A plain 2x zoom gives sqrt(4+0) = 2.
     */
    float getScale(Matrix matrix) {
        // extract scaling factor from matrix
        float[] values=new float[9];
        matrix.getValues(values); // values[0]=mScaleX
                                // values[1]=mSkewX
                                // values[2]=mTransX
                                // values[3]=mSkewY
                                // values[4]=mScaleY
        return (float)Math.sqrt(values[0]*values[0]+values[3]*values[3]);
    }
    /**
     * 64 ARGB colors written as signed ints, in row-major order, so index row*8+col is one cell of
     * the 8x8 grid.
     */
    int[] paletteColors={-65472,-15527149,-15000805,-14211289,-12763843,-10658467,-8026747,-4934476,-1,-3682339,-7167559,-10128494,-12432274,-14012594,-15066830,-15857893,-14937572,-13033695,-10671064,
            -7714762,-4231350,-1663895,-603489,-399665,-1201328,-2067400,-3783388,-7461603,-45056,-1214956,-24044,-14299,-5289,-2884482,-6691233,-10828465,-13395893,-14782640,-15512500,-15978940,
            -16762515,-16750166,-16738084,-16724487,-15928833,-7012865,-142611,-816651,-2408451,-8779270,-13630503,-15990125,-16574145,-12905405,-10345375,-7128945,-3517751,-3649402,-622201,-699043,
            -1428932,-3922896,-7791061,-11068377};

    void pickColor(MotionEvent event) {
        float xPoint=event.getX();
        float yPoint=event.getY();
        float[] touchPoint=new float[] {xPoint,yPoint};
        int col,row;
        col=(int)touchPoint[0];
        row=(int)touchPoint[1];
        // For example, on an 800 px high canvas a touch at y=450 gives 450*8/800 = 4.5, truncated
        // to row 4. The clamps cover moves that drift past the view's edges.
        row=(int)(row*8f/canvasHeight);
        if (row<=0) row=0;
        if (row>7) row=7;
        col=(int)(col*8f/canvasWidth);
        if (col<=0) col=0;
        if (col>7) col=7;
        int color=paletteColors[row*8+col];
        chosenColor=color;
        if (colorPreview!=null) colorPreview.setBackgroundColor(color);
    }
    @Override
    public void onDraw(Canvas canvas) {
        int i,w,x,y;
        canvasWidth=canvas.getWidth();
        canvasHeight=canvas.getHeight();
        try {
            Paint paint = new Paint();
            // Without filtering, a zoomed photo shows hard-edged pixels, so the user can see which
            // exact pixel is under the crosshair.
            paint.setFilterBitmap(false);
            if (mode==MODE_IMAGE) {
                if (photo!=null) canvas.drawBitmap(photo,matrix,paint);
                x=canvasWidth/2;
                y=canvasHeight/2;
                // Crosshair radius is one seventh of the canvas height. Each tick runs from 4 px
                // inside the circle to 5 px from the center, leaving the sampled pixel uncovered.
                w=canvasHeight/7;
                Path path=new Path();
                path.moveTo(x,y-w+4);
                path.lineTo(x,y-5);
                path.moveTo(x,y+w-4);
                path.lineTo(x,y+5);
                path.moveTo(x-w+4,y);
                path.lineTo(x-5,y);
                path.moveTo(x+w-4,y);
                path.lineTo(x+5,y);
                Paint xorPaint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
                xorPaint.setStyle(Paint.Style.STROKE);
                xorPaint.setStrokeWidth(3);
                xorPaint.setPathEffect(new DashPathEffect(new float[] {8,8},0));
                xorPaint.setColor(0x7f000000);    // translucent black
                // Drawn twice: a translucent black copy shifted +1,+1 as a shadow, then a red copy
                // shifted to -1,-1. This keeps the crosshair visible on both light and dark
                // images.
                path.offset(1,1);
                canvas.drawPath(path,xorPaint);
                canvas.drawCircle(x+1,y+1,w,xorPaint);
                xorPaint.setColor(0xFFFF4040); // bright red
                path.offset(-2,-2);
                canvas.drawPath(path,xorPaint);
                canvas.drawCircle(x-1,y-1,w,xorPaint);
                // record retrieved color
                float[] viewCenter=new float[] {canvasWidth/2,canvasHeight/2}; // get pixel at center of view
                // The result is tested against the photo's width and height, treating it as bitmap
                // pixel coordinates for the point under the crosshair.
                float[] truePoint=BitmapUtils.mapPointsWithMatrix(viewCenter,matrix,true);
                x=(int)truePoint[0];
                y=(int)truePoint[1];
                // A center that falls off the bitmap reports opaque black.
                if (x>=0 && x<photo.getWidth() && y>=0 && y<photo.getHeight()) chosenColor=photo.getPixel(x,y);
                else chosenColor=0xFF000000;
                // Sampling runs on every draw, so each pan or zoom that invalidates the view also
                // updates the preview.
                if (colorPreview!=null) colorPreview.setBackgroundColor(chosenColor);
            }
                 // handle palette mode
            if (mode==MODE_PALETTE) {
                // Built as an 8x8 bitmap and stretched to the whole canvas with filtering off, so
                // each color becomes a solid block 1/8 of the width and height. That layout
                // matches the cells pickColor computes.
                Bitmap paletteBitmap=BitmapUtils.createEmptyBitmap(8,8);
                i=0;
                for (y=0; y<8; y++) for (x=0; x<8; x++) paletteBitmap.setPixel(x,y,paletteColors[i++]);
                paint=new Paint();
                paint.setAntiAlias(false);
                paint.setFilterBitmap(false);
                Rect source=new Rect(0,0,8,8);
                Rect dest=new Rect(0,0,canvasWidth,canvasHeight);
                canvas.drawBitmap(paletteBitmap,source,dest,paint);
            }
        }
        catch (OutOfMemoryError e) { }
        catch (NoClassDefFoundError e) { }
        catch (Exception g) { }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // view has changed in size, so refit the image; zero sizes are ignored
        try {
            // A zero width or height keeps the previous value, so fitImage still uses the last
            // real size.
            if (w>0) {
                viewWidth = w;
                }
            if (h>0) {
                viewHeight = h;
                }
            fitImage();
            }
        catch (Exception f) {
            }
        catch (NoClassDefFoundError e) {
            }
        }
    }
