/*
 * Lets the user frame a loaded photo inside a fixed-size output bitmap and optionally crop it.
 * sourceBitmap is decoded from a file, displayBitmap is an empty frame whose size comes from an
 * aspect ratio and a longest side, and matrix maps source pixels into that frame. Pinch and drag
 * gestures edit matrix, isWithinBounds checks that the frame stays fully covered by the source,
 * and savedMatrix keeps the last covering matrix so that ACTION_UP can snap back to it. Every draw
 * re-renders the source into displayBitmap and shows it through getViewMatrix, with a faint copy
 * of the whole source around it. In crop mode, touches move or resize cropRect instead, and
 * getOutputBitmap returns either the whole frame or that region. cropListener must be set before
 * fitting, drawing or crop touches, because applyFit, drawContent and handleCropTouch all call it.
 */
package com.oblazo.wizardphotoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import app.fonts.DistanceUtils;

public class ImageViewForPictureLoadRotateCrop extends View {

    Context context;
    /**
     * matrix maps sourceBitmap pixels to displayBitmap pixels. savedMatrix is the most recent
     * matrix for which isWithinBounds held, and it is restored when a gesture is released out of
     * bounds.
     */
    Matrix matrix, savedMatrix;
    ScaleGestureDetector scaleDetector;
    GestureDetector gestureDetector;
    int lastTouchX, lastTouchY, viewWidth, viewHeight;
    /**
     * cropDragMode is -1 for no drag, 0 to move cropRect, and 1 to 4 for the top-left, top-right,
     * bottom-left and bottom-right corners.
     */
    int orientation = 0, cropDragMode;
    private boolean cropMode = false;
    /**
     * In displayBitmap pixels; it is created by setCropModeOn and read by the output, drawing and
     * touch code while cropMode is true.
     */
    Rect cropRect = null;
    Bitmap sourceBitmap, displayBitmap;
    /**
     * Width over height of displayBitmap, together with maxSize (its longer side), as last passed
     * to rebuildBitmap.
     */
    float scale = 1f;
    /**
     * rotationDegrees plus extraRotation is the rotation that applyFit builds into matrix;
     * getAspectRatio looks only at rotationDegrees.
     */
    int maxSize = 0, rotationDegrees = 0;
    /**
     * Pinch focus from the previous scale event, in view pixels.
     */
    float extraRotation=0,focusX,focusY;
    public AspectScreen cropListener;

    public ImageViewForPictureLoadRotateCrop(Context context, AttributeSet attrs) {
        super(context, attrs);
        storeContext(context);
    }

    private void storeContext(Context context) {
        this.context = context;
    }

    //whether every corner of displayBitmap maps inside sourceBitmap
    public boolean isWithinBounds(){
        // The check runs backwards: the frame's corners are mapped through the inverse of matrix
        // into source pixels. Because the mapping is affine and the source rectangle is convex,
        // the whole frame is covered when all four corners land inside. Example: with a 4000x3000
        // source, a 1000x750 frame, scale 0.25 and no rotation, corner (999,749) maps to
        // (3996,2996), which lies inside 0..3999 by 0..2999.
        float w = sourceBitmap.getWidth();
        float h = sourceBitmap.getHeight();
        float dw = displayBitmap.getWidth();
        float dh = displayBitmap.getHeight();

        // Bounds and corners use the last pixel positions (w-1, dw-1), not the outer edges.
        RectF srcBounds = new RectF(0, 0, w-1, h-1);
        float pts[] = new float[]{0, 0, dw-1, dh-1, dw-1, 0, 0, dh-1};
        pts = mapPoints(pts, matrix, true);

        return isPointInside(pts[0],pts[1],srcBounds) &&
                isPointInside(pts[2],pts[3],srcBounds) &&
                isPointInside(pts[4],pts[5],srcBounds) &&
                isPointInside(pts[6],pts[7],srcBounds);
    }

    /**
     * Unlike setSizeAndRebuild, this also refits matrix to the new frame.
     */
    void updateScaledBitmap(float scale, int maxSize){
        rebuildBitmap(scale, maxSize, true);
    }

    //scale=target width/height, maxSize=max value for width or height
    void rebuildBitmap(float scale, int maxSize, boolean fitToView) {
        // A new frame size always leaves crop mode, because cropRect was in the old frame's
        // pixels.
        this.cropMode = false;

        this.scale = scale;
        this.maxSize = maxSize;
        int w = 0, h = 0;
        // The longer side gets maxSize. For example, scale 1.333 with maxSize 4000 gives
        // 4000x3000, and scale 0.75 with maxSize 4000 gives 3000x4000. The int cast truncates, so
        // the short side can come out one pixel under the exact ratio.
        if (scale >= 1) {
            w = maxSize;
            h = (int) (maxSize / scale);
        } else {
            h = maxSize;
            w = (int) (maxSize * scale);
        }

        // The frame starts blank; drawContent fills it from the source on every draw.
        displayBitmap = BitmapUtils.createEmptyBitmap(w, h);

        if(fitToView && displayBitmap != null)
            fitToView();
    }

    void setSizeAndRebuild(int w, int h){
        // Passing the source's own size keeps the frame at the source's aspect ratio and pixel
        // count. For example, 4000x3000 gives scale 1.333 and maxSize 4000. matrix is not refitted
        // here.
        rebuildBitmap((float)w/h, Math.max(w,h), false);
    }

    public int getOutputHeight() {
        if (cropMode)
            return cropRect.height();
        else
            return displayBitmap.getHeight();
    }

    /**
     * In crop mode, the cropRect region of the frame is copied into a new bitmap of the crop's
     * size. If allocation or the copy throws or runs out of memory, the whole frame is returned
     * instead. Outside crop mode, the frame bitmap itself is returned, and drawContent keeps
     * redrawing into it.
     */
    public Bitmap getOutputBitmap() {
        Bitmap ret;
        if(cropMode) {
            ret = null;
            try {
                ret = BitmapUtils.createEmptyBitmap(cropRect.width(), cropRect.height());
                BitmapUtils.drawRegion(displayBitmap, cropRect, ret, new Rect(0, 0, cropRect.width(), cropRect.height()));
            } catch (Exception e1) {

            } catch (OutOfMemoryError e2) {
            }
            if(ret==null)
                return displayBitmap;
        }
        else
            ret =  displayBitmap;
        return ret;
    }

    public int getOutputWidth() {
        if (cropMode)
            return cropRect.width();
        else
            return displayBitmap.getWidth();
    }

    public void fitToView(){
        applyFit(0);
    }

    /**
     * Builds matrix so that the source's centre lands on the frame's centre: shift the source
     * centre to the origin, rotate, scale, then shift to the frame centre. A scale of 0 means
     * cover, taken as the larger of dw/w and dh/h. If any corner escapes, it retries 1% larger, so
     * the final scale is never below the requested one.
     */
    public void applyFit(float scale){
        if(sourceBitmap==null || displayBitmap==null)
            return;

        float w = (float) sourceBitmap.getWidth();
        float h = (float) sourceBitmap.getHeight();
        float dw = (float) displayBitmap.getWidth();
        float dh = (float) displayBitmap.getHeight();

        // Example: a 4000x3000 source in a 1000x750 frame gives 0.25 on both axes. Rotated 90
        // degrees, the turned source is only 750 frame pixels wide at 0.25, so the recursion grows
        // the scale roughly 29 times, to about 0.334.
        if(scale==0){
            float scaleX = dw/w;
            float scaleY = dh/h;
            scale = Math.max(scaleX, scaleY);
        }
        matrix = new Matrix();
        matrix.postTranslate(-w/2,-h/2);
        matrix.postRotate(rotationDegrees+extraRotation);
        matrix.postScale(scale,scale);
        matrix.postTranslate(dw/2,dh/2);

        // Only a covering matrix is saved, reported to cropListener and drawn.
        if(isWithinBounds()) {
            savedMatrix = new Matrix(matrix);
            cropListener.setScaleProgress(scale);
            invalidate();
        }
        else
            applyFit(scale * 1.01f);
    }

    /**
     * Returns the length of the matrix's first column, which is the uniform scale even under
     * rotation. For example, 90 degrees at scale 2 gives MSCALE_X 0 and MSKEW_Y 2, so the result
     * is 2. This relies on equal x and y scaling.
     */
    float getMatrixScale(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        float scaleX = values[Matrix.MSCALE_X];
        float skewY = values[Matrix.MSKEW_Y];
        return (float) Math.sqrt(scaleX * scaleX + skewY * skewY);
    }

    public float getAspectRatio() {
        // A quarter turn swaps the source's sides, so a 4000x3000 source gives 0.75 instead of
        // 1.333.
        if (rotationDegrees % 180 != 0) return (float) sourceBitmap.getHeight() / sourceBitmap.getWidth();
        return (float) sourceBitmap.getWidth() / sourceBitmap.getHeight();
    }

    public boolean isPointInside(float x, float y, RectF rect) {
        // Check if the point (x, y) is within the bounds of the rectangle
        return x >= rect.left && x <= rect.right && y >= rect.top && y <= rect.bottom;
    }


    public boolean isCropMode() {
        return cropMode;
    }

    /**
     * Tries the longest side at full size, then at 1/2, 1/4, 1/8 and 1/16. It stops at the first
     * attempt where both the source and the frame bitmap exist, so a memory shortage yields a
     * smaller image rather than none. The frame is sized to the decoded source without refitting
     * matrix. If all five attempts fail, sourceBitmap holds the last attempt's result.
     */
    public void loadImage(String path) {
        for (int divisor = 1; divisor <= 16; divisor *= 2) {
            sourceBitmap = BitmapUtils.decodeRotatedFile(path, BitmapUtils.readMaxDimension(path)/divisor);
            if (sourceBitmap != null) {
                orientation = BitmapUtils.readExifRotation(path);
                setSizeAndRebuild(sourceBitmap.getWidth(), sourceBitmap.getHeight());
                if(displayBitmap != null) {
                    return; // Exit after first success
                }
            }
        }
    }


    /**
     * Works on a copy, so the caller's array is left untouched. With inverse true, points go
     * through the inverse of matrix, for example from frame pixels back to source pixels.
     */
    public float[] mapPoints(float pts[], Matrix matrix, boolean inverse){
        pts = pts.clone();
        if(inverse) {
            Matrix inverseM = new Matrix();
            matrix.invert(inverseM);
            inverseM.mapPoints(pts);
        }
        else
            matrix.mapPoints(pts);
        return pts;
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawContent(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The gesture detectors and a fresh matrix first exist here. A touch that arrives earlier
        // throws inside onTouchEvent's catch and is ignored, and any exception during this first
        // fit is swallowed too.
        try {
            viewWidth = w;
            viewHeight = h;
            matrix = new Matrix();
            scaleDetector = new ScaleGestureDetector(this.getContext(), new ScaleListener());
            gestureDetector = new GestureDetector(this.getContext(), new GestureListener());
            fitToView();
        }catch(Exception ex1){}
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {

            if (cropMode) {
                handleCropTouch(event);
            } else {
                scaleDetector.onTouchEvent(event);
                gestureDetector.onTouchEvent(event);

                // A gesture may leave matrix out of bounds while a finger is down; release
                // restores the last covering matrix.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!isWithinBounds()) {
                        matrix = new Matrix(savedMatrix);
                        invalidate();
                    }
                }
            }
        }catch(Exception ex1){}

        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;

    }

    float[] toImageCoords(MotionEvent event) {
        float[] pts = {event.getX(), event.getY()};
        Matrix viewMatrix = getViewMatrix();
        // Converts view pixels to frame pixels through the inverse of the view matrix.
        return BitmapUtils.mapPointsWithMatrix(pts, viewMatrix, true);
    }

    /**
     * Centres the frame in the view at 88% of the largest scale that fits, leaving a margin where
     * the faint source shows. For example, a 1080x1920 view and a 4000x3000 frame give min(0.27,
     * 0.64) = 0.27, and 0.27 times 0.88 is 0.2376. The halves of iw and ih use integer division.
     */
    Matrix getViewMatrix() {
        int iw = displayBitmap.getWidth();
        int ih = displayBitmap.getHeight();
        Matrix ret = new Matrix();
        ret.postTranslate(-iw / 2, -ih / 2);
        float scale = Math.min((float) viewWidth / iw, (float) viewHeight / ih);
        scale = scale * 88f / 100f;
        ret.postScale(scale, scale);
        ret.postTranslate(viewWidth / 2, viewHeight / 2);
        return ret;
    }

    //Moves or resizes the crop rectangle
    public boolean handleCropTouch(MotionEvent event){

        int iw = displayBitmap.getWidth();
        int ih = displayBitmap.getHeight();
        // minWide is the smallest crop side in frame pixels. radius is the grab reach, a tenth of
        // the frame's shorter side: 75 for a 1000x750 frame.
        int minWide = 32;
        int radius = Math.min(iw, ih) / 10;
        float[] pts = toImageCoords(event);

        int x = (int) pts[0];
        int y = (int) pts[1];
        Rect r = cropRect;

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN: {
                lastTouchX = x;
                lastTouchY = y;

                int distTL = DistanceUtils.distance(x, y, r.left, r.top);
                int distTR = DistanceUtils.distance(x, y, r.right, r.top);
                int distBL = DistanceUtils.distance(x, y, r.left, r.bottom);
                int distBR = DistanceUtils.distance(x, y, r.right, r.bottom);
                int distBody = DistanceUtils.distance(x, y, r.centerX(), r.centerY());

                cropDragMode = -1;

                // pick the closest handle within the radius
                if (distTL < radius) {
                    cropDragMode = 1;
                    // Each hit narrows radius to its own distance, so a later handle wins only if
                    // it is even closer, and the nearest handle within reach is kept.
                    radius = distTL;
                }
                if (distTR < radius) {
                    cropDragMode = 2;
                    radius = distTR;
                }
                if (distBL < radius) {
                    cropDragMode = 3;
                    radius = distBL;
                }
                if (distBR < radius) {
                    cropDragMode = 4;
                    radius = distBR;
                }
                // The centre (move) handle wins only when it is closer than every corner hit. A
                // touch beyond all handles leaves -1, and the following moves do nothing.
                if (distBody < radius) {
                    cropDragMode = 0;
                }

                break;

            }
            case MotionEvent.ACTION_UP: {
                cropDragMode = -1;
                break;
            }
            case MotionEvent.ACTION_MOVE: {

                // Only corner drags are clamped to the frame, so a corner can sit exactly on iw or
                // ih.
                if (cropDragMode >= 1 && cropDragMode <= 4){
                    if (x < 0) x = 0;
                    if (y < 0) y = 0;
                    if (x > iw) x = iw;
                    if (y > ih) y = ih;
                }

                switch(cropDragMode){
                    case 0: {//drag

                        int dx = x - lastTouchX;
                        int dy = y - lastTouchY;

                        r.offset(dx, dy);

                        // Each axis of a move is undone separately when it pushes cropRect out, so
                        // the rectangle slides along an edge instead of stopping.
                        if (r.left < 0) r.offset(-dx, 0);
                        if (r.right > iw) r.offset(-dx, 0);
                        if (r.top < 0) r.offset(0, -dy);
                        if (r.bottom > ih) r.offset(0, -dy);

                        break;

                    }
                    case 1://top left
                        // A corner move that would make either side shorter than minWide is
                        // dropped on both axes.
                        if (r.right-x>=minWide && r.bottom - y>=minWide) {
                            r.top = y;
                            r.left = x;
                        }
                        break;
                    case 2://top right
                        if (x - r.left>=minWide && r.bottom - y>=minWide) {
                            r.top = y;
                            r.right = x;
                        }
                        break;
                    case 3://bottom left
                        if (r.right - x>=minWide && y - r.top>=minWide) {
                            r.bottom = y;
                            r.left = x;
                        }
                        break;
                    case 4://bottom right
                        if (x - r.left>=minWide && y - r.top>=minWide) {
                            r.bottom = y;
                            r.right = x;
                        }
                        break;
                }

                invalidate();
                // Remember this touch position
                lastTouchX = x;
                // The position is stored even after a rejected move, so the next step is measured
                // from the finger rather than from the rectangle.
                lastTouchY = y;
                break;
            }


        }


        invalidate();
        // Called on every crop touch, so the reported output size follows cropRect.
        cropListener.updateResolutionMenu();

        return true;
    }

    /**
     * cropRect is kept, but the output and drawing ignore it while cropMode is false.
     */
    public void setCropModeOff(){
        cropMode=false;
        cropListener.updateResolutionMenu();
        invalidate();
    }

    public void setCropModeOn(){
        // Crop starts as the whole frame.
        cropRect = new Rect(0, 0, displayBitmap.getWidth(), displayBitmap.getHeight());
        cropMode=true;
        invalidate();
    }

    public void setScale(float scale){
        applyFit(scale);
    }

    /**
     * Composes source-to-frame with frame-to-view. It draws, in order: the faint source, the
     * re-rendered frame, the frame border, the circle and the thirds grid, then the crop outline
     * and handles.
     */
    public void drawContent(Canvas canvas){

        if(sourceBitmap==null || displayBitmap==null)
            return;

        // displayBitmap is re-rendered on every draw, which is what getOutputBitmap later returns
        // or crops from.
        Canvas displayCanvas = new Canvas(displayBitmap);
        int dw = displayBitmap.getWidth();
        int dh = displayBitmap.getHeight();

        Paint ps = new Paint();
        ps.setFilterBitmap(true); //Bilinear filter

        // sourceToView maps source to display, then display to view.
        Matrix sourceToDisplay = new Matrix(matrix);
        Matrix canvasMatrix = getViewMatrix();

        //draw bitmap in view
        Matrix sourceToView = new Matrix();
        sourceToView.postConcat(sourceToDisplay);
        sourceToView.postConcat(canvasMatrix);

        // The whole source is drawn at alpha 32 behind the frame, so the parts outside the frame
        // stay faintly visible.
        ps.setAlpha(32);
        canvas.drawBitmap(sourceBitmap, sourceToView, ps);
        ps.setAlpha(255);

        //render source into display bitmap
        displayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // The clear above stops transparent source pixels from keeping the previous draw's
        // content.
        displayCanvas.drawBitmap(sourceBitmap, sourceToDisplay, ps);

        //draw display bitmap in view

        if(cropMode) {
            // Only the cropRect region is copied, at the same position, into a blank frame-sized
            // bitmap, so the faint source shows around the crop. If that fails, the full frame is
            // drawn.
            Bitmap output = null;
            try {
                output = BitmapUtils.createEmptyBitmap(dw, dh);
                BitmapUtils.drawRegion(displayBitmap, cropRect, output, cropRect);
            } catch (Exception e1) {

            } catch (OutOfMemoryError e2) {
            }

            canvas.drawBitmap(output == null ? displayBitmap : output, canvasMatrix, ps);
        }
        else
            canvas.drawBitmap(displayBitmap, canvasMatrix, ps);


        //border lines
        ps.setColorFilter(null);
        // A 1.25 dp stroke, converted to pixels by the activity.
        int dp_w = cropListener.activity.dpToPx(1.25f); //stroke width in dp

        ps.setColor(Color.WHITE);
        ps.setStyle(Paint.Style.STROKE);
        ps.setStrokeWidth(dp_w);

        //border of bitmap
        Rect b;
        if (cropMode)
            b = cropRect;
        else
            b = new Rect(0, 0, displayBitmap.getWidth(), displayBitmap.getHeight());

        // The border always follows the whole frame, even in crop mode, because it uses dw and dh
        // rather than b.
        float pts[] = new float[]{
                0, 0, dw, 0,
                dw, 0, dw, dh,
                dw, dh, 0, dh,
                0, dh, 0, 0
        };
        pts = mapPoints(pts, canvasMatrix, false);

        ps.setColor(0xC0FFFFFF);
        ps.setShadowLayer(dp_w, dp_w/2, dp_w/2, 0x60000000);
        canvas.drawLines(pts, ps);

        //draw range circle
        pts = new float[]{(float) b.centerX(), (float) b.centerY()};
        pts = mapPoints(pts, canvasMatrix, false); //x,y of center in view coords
        // The circle's diameter is the shorter side of b, halved with integer division. It is
        // converted to view pixels by the view scale.
        float circleRadius = (float) (Math.min(b.width(), b.height()) / 2);
        circleRadius *= getMatrixScale(canvasMatrix);
        ps.setAlpha(128);
        canvas.drawCircle(pts[0], pts[1], circleRadius, ps);
        ps.setAlpha(255);

        //grid lines at thirds
        pts = new float[]{
                b.left + b.width() / 3, b.top, b.left + b.width() / 3, b.bottom,
                b.left + b.width() * 2 / 3, b.top, b.left + b.width() * 2 / 3, b.bottom,
                b.left, b.top + b.height() / 3, b.right, b.top + b.height() / 3,
                b.left, b.top + b.height() * 2 / 3, b.right, b.top + b.height() * 2 / 3
        };

        // The thirds are computed in integer frame pixels before being mapped to the view.
        pts = mapPoints(pts, canvasMatrix, false);

        canvas.drawLines(pts, ps);

        ps.setShader(null);

        if (cropMode) {
            Rect cr = cropRect;
            final Paint cropPaint = new Paint();
            cropPaint.setFilterBitmap(true);

            cropPaint.setColor(0xFF00C0FF);
            cropPaint.setStrokeWidth(2);
            cropPaint.setStyle(Paint.Style.STROKE);

            BitmapUtils.drawRectOutline(canvas,cr,canvasMatrix,cropPaint);
            cropPaint.setStrokeWidth(1);

            // Five handles, at the four corners and the centre, match the hit points in
            // handleCropTouch. The icon is decoded on every draw.
            Bitmap resizeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_button_round);
            BitmapUtils.drawScaledStamp(canvas, resizeIcon, cr.left, cr.top, canvasMatrix, 20f);
            BitmapUtils.drawScaledStamp(canvas, resizeIcon, cr.left, cr.bottom, canvasMatrix, 20f);
            BitmapUtils.drawScaledStamp(canvas, resizeIcon, cr.right, cr.top, canvasMatrix, 20f);
            BitmapUtils.drawScaledStamp(canvas, resizeIcon, cr.right, cr.bottom, canvasMatrix, 20f);
            BitmapUtils.drawScaledStamp(canvas, resizeIcon, ((cr.left + cr.right) / 2), (cr.top + cr.bottom) / 2, canvasMatrix, 20f);
        }
    }

    public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            ImageViewForPictureLoadRotateCrop.this.focusX = detector.getFocusX();
            ImageViewForPictureLoadRotateCrop.this.focusY = detector.getFocusY();
            return true;
        }


        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Builds the step in view pixels: zoom by the scale factor about the current focus,
            // then shift by how far the focus moved since the last event, so a two-finger drag
            // also pans.
            Matrix scaleMatrix = new Matrix();
            float newFocusX = detector.getFocusX();
            float newFocusY = detector.getFocusY();
            scaleMatrix.postTranslate(-newFocusX, -newFocusY);
            scaleMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor());
            float focusShiftX = newFocusX - focusX, focusShiftY = newFocusY - focusY;
            scaleMatrix.postTranslate(newFocusX + focusShiftX, newFocusY + focusShiftY);
            // The focus is in view pixels and `matrix` ends in display-bitmap pixels, so the step
            // is taken between the two through the view matrix.
            Matrix viewMatrix = getViewMatrix(), viewInverse = new Matrix();
            viewMatrix.invert(viewInverse);
            // preConcat applies the view matrix first and postConcat applies its inverse last,
            // giving frame to view, then the step, then view to frame.
            scaleMatrix.preConcat(viewMatrix);
            scaleMatrix.postConcat(viewInverse);
            float oldFocusX = focusX, oldFocusY = focusY;
            focusX = newFocusX;
            focusY = newFocusY;

            Matrix prior = new Matrix(matrix);

            matrix.postConcat(scaleMatrix);

            float scaledF = ImageViewForPictureLoadRotateCrop.this.getMatrixScale(matrix);
            // A step that takes the overall scale below 0.05 or above 16 is rejected whole,
            // including its pan.
            if (scaledF < .05f || scaledF > 16f)
                matrix = prior;

            scaledF = ImageViewForPictureLoadRotateCrop.this.getMatrixScale(matrix);
            cropListener.setScaleProgress(scaledF);

            // An uncovered zoom stays on screen during the pinch, but savedMatrix is not updated,
            // so release snaps back.
            if(isWithinBounds())
                savedMatrix = new Matrix(matrix);

            invalidate();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

    public class GestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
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
            // The scroll is in view pixels; `matrix` moves in display-bitmap pixels.
            float viewScale = getMatrixScale(getViewMatrix());
            // For example, at view scale 0.2376, 10 view pixels become about 42 frame pixels.
            scrollX /= viewScale;
            scrollY /= viewScale;

            Matrix prior = new Matrix(matrix);

            // scrollX is the previous position minus the current one, so negating it makes the
            // image follow the finger.
            matrix.postTranslate(-scrollX, -scrollY);
            if(!isWithinBounds()){//try horizontal only, then vertical only
                matrix = new Matrix(prior);
                matrix.postTranslate(-scrollX, 0);

                // If neither single-axis move covers the frame, the vertical-only move stays in
                // matrix, and ACTION_UP later restores savedMatrix.
                if(!isWithinBounds()){
                    matrix = new Matrix(prior);
                    matrix.postTranslate(0, -scrollY);
                    if(isWithinBounds())
                        savedMatrix = new Matrix(matrix);
                }
            }

            if(isWithinBounds())
                savedMatrix = new Matrix(matrix);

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
            // Recomputes the cover fit, discarding pan and zoom.
            fitToView();
            return false;
        }
        @Override
        public boolean onDoubleTapEvent(MotionEvent e){return false;}
    }
}
