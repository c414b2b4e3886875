package com.oblazo.wizardphotoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

import app.fonts.ColorFilters;

/**
 * SuperImageView — central canvas view for the photo editor.
 *
 * Renders the edited photo together with its overlay layers
 * (brush strokes, paint tool stamps, overlays, stickers, grid).
 */
public class SuperImageView extends View {

    // --- Core Android references ---
    Context context;

    MainActivity activity;

    Bitmap imageBitmap;      // The loaded photo
    public Bitmap previewBitmap = null; // When set, no overlay is drawn on the working bitmap
    Bitmap drawingLayer;     // Free-draw / brush layer, same size as imageBitmap
    Bitmap historyBitmap;    // PaintTool composite bitmap
    Bitmap overlayBitmap;    // Overlay image moved in touch mode 10
    Bitmap stickerBitmap;    // Sticker image moved in touch mode 11

    Canvas drawingCanvas;

    // Size of the canvas last rendered to
    int canvasWidth;
    int canvasHeight;

    // --- View geometry ---
    int viewWidth;
    int viewHeight;

    // --- Transform state ---
    Matrix viewMatrix;
    float fitScale; // Scale used by fitImageToView()

    // --- Gesture detectors ---
    ScaleGestureDetector scaleDetector;
    GestureDetector gestureDetector;
    RotationDetector rotationDetector;

    // --- Gesture for 2-finger translation ---
    float lastFocusX;
    float lastFocusY;

    /**
     * 0 ignores touches; 2-4 are brush modes (3 erases, 4 flood-fills); 5-6 are the paint tool (6
     * erases); 7-11 move the layer, flip, grid, overlay or sticker; 12 shows the paint-tool
     * cross-hair. Other modes pan and zoom the view.
     */
    public int touchMode = 1;
    boolean selectionVisible = false;

    // --- Grid state ---
    float gridX = 0, gridY = 0;
    float gridScale = 1f, gridRotation = 0f;

    // --- Overlay state ---
    float overlayX, overlayY;
    float overlayScale = 0.5f, overlayRotation = 0f;
    /**
     * Transparency: drawn as 255 - alpha, so 0 is opaque. The same applies to stickerAlpha.
     */
    int overlayAlpha = 0;

    // --- Sticker state ---
    float stickerX, stickerY;
    float stickerScale = 1f, stickerRotation = 0f;
    int stickerAlpha = 0;

    // --- Drawing/brush state ---
    /** Pen radius in image pixels. */
    private float penSize;
    public int brushSize = 40;
    /** Stroke currently being drawn. */
    private PathStroke currentStroke;
    /** List of strokes, for undo/redo. */
    private ArrayList strokes = new ArrayList();
    // Index of the last applied stroke; -1 means nothing to undo.
    private int strokeIndex = -1;

    // --- Flags for one-shot indicators ---
    private boolean showCursor = false;
    private boolean showStampPreview = false;

    // --- PaintTool state ---
    PaintTool paintTool = null;
    // Start of the current gesture
    private long gestureStartTime = 0;
    // Time of the last added stroke item
    private long lastStrokeTime = 0;

    private long currentTime = 0; // Time of the current touch point

    // --- Animation state ---
    boolean isDrawing = false;
    long spinnerAngle = 0; // Animation step of the animated preview
    boolean spinnerScheduled = false;

    /**
     * Constructor for view in XML layout.
     * @param context View context.
     * @param attrs View attributes.
     */
    public SuperImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Remove all strokes after the current one.
     */
    private void discardRedoStrokes() {
        // The loop runs size - 1 - strokeIndex times, always removing the element right after
        // strokeIndex. Example: with 5 strokes and strokeIndex 2, indices 3 and 4 go; with
        // strokeIndex -1 the whole list is emptied.
        int size = strokes.size();
        int index = strokeIndex;
        while (++index < size) {
            strokes.remove(strokeIndex + 1);
        }
    }

    /**
     * Initialise view with default variable values.
     * @param context Android application context.
     */
    private void init(Context context) {
        this.context = context;
        this.activity = (MainActivity) context;
        penSize = 10f;
        currentStroke = new PathStroke();
        setPenSize(penSize);
    }

    /**
     * Handle touch events for the paint tool (touch modes 5 and 6).
     * @param event Touch event.
     * @return true, the event is always consumed.
     */
    public boolean handleSelectTouch(MotionEvent event) {
        float[] pt = {event.getX(), event.getY()};
        Matrix inv = new Matrix();
        viewMatrix.invert(inv);
        inv.mapPoints(pt);
        float x = pt[0];
        float y = pt[1];

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Zero makes addStrokePoint treat the next point as the start of a gesture, so it is
            // always drawn and the time-based brush effects restart from zero.
            gestureStartTime = 0; // Reset gestureStartTime
            paintTool.lastItem = null; // Reset last point for linking lines.
            // This must come before addStrokePoint, because it opens the step that the new item is
            // appended to. Every touch-down therefore becomes one undo step.
            paintTool.discardRedoSteps();
            paintTool.addStrokePoint(x, y);
        } else
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                paintTool.addStrokePoint(x, y);
            } else
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    paintTool.lastItem = null; // Reset last point for linking lines.
                }
        invalidate();
        return true;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Grid overlay
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Draw a dashed 4x4 grid for positioning.
     * @param canvas Canvas to draw on.
     * @param viewMatrix View matrix
     */
    void drawGrid(Canvas canvas, Matrix viewMatrix) {
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setPathEffect(new DashPathEffect(new float[]{5, 10}, 0));
        GridOverlay grid = activity.gridOverlay;
        // Grid area dimensions
        int w = grid.canvasWidth; // Total width
        int h = grid.canvasHeight; // Total height
        // Margin inside area
        int m = (int) grid.smallMargin;
        float[] pts = new float[4];

        // Draw dark grid
        p.setColor(0x80000000);
        p.setStrokeWidth(dpToPx(1.5f));
        for (int i = 0; i <= 4; i++) {
            pts[0] = 0;
            // Integer division: h 1000 with margin 10 gives 980 / 4 = 245, so lines fall at 10,
            // 255, 500, 745 and 990.
            pts[1] = (h - 2 * m) / 4 * i + m;
            pts[2] = w - 1;
            pts[3] = (h - 2 * m) / 4 * i + m;
            // mapPoints overwrites pts in place, so every coordinate is reset before each line.
            viewMatrix.mapPoints(pts);
            canvas.drawLine(pts[0], pts[1], pts[2], pts[3], p);
        }
        for (int i = 0; i <= 4; i++) {
            pts[0] = (w - 2 * m) / 4 * i + m;
            pts[1] = 0;
            pts[2] = (w - 2 * m) / 4 * i + m;
            pts[3] = h - 1;
            viewMatrix.mapPoints(pts);
            canvas.drawLine(pts[0], pts[1], pts[2], pts[3], p);
        }

        // Draw light grid over it
        p.setColor(0x80FFFFFF);
        p.setStrokeWidth(dpToPx(1));
        for (int i = 0; i <= 4; i++) {
            pts[0] = 0;
            pts[1] = (h - 2 * m) / 4 * i + m;
            pts[2] = w - 1;
            pts[3] = (h - 2 * m) / 4 * i + m;
            viewMatrix.mapPoints(pts);
            canvas.drawLine(pts[0], pts[1], pts[2], pts[3], p);
        }
        for (int i = 0; i <= 4; i++) {
            pts[0] = (w - 2 * m) / 4 * i + m;
            pts[1] = 0;
            pts[2] = (w - 2 * m) / 4 * i + m;
            pts[3] = h - 1;
            viewMatrix.mapPoints(pts);
            canvas.drawLine(pts[0], pts[1], pts[2], pts[3], p);
        }
    }

    /**
     * Redo last undone stroke.
     */
    public void redo() {
        // Does nothing when no undone stroke is left.
        if (strokeIndex >= strokes.size() - 1)
            return;
        strokeIndex++;
        redrawStrokes();
        invalidate();
    }

    /**
     * Recreate the drawing layer from the list of strokes.
     */
    public void redrawStrokes() {
        drawingCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
        // Strokes are replayed in order from a cleared layer, because the SRC and SRC_OUT paints
        // and flood fills depend on what earlier strokes left. Flood-fill strokes never have a
        // path or paint, so they must be caught first.
        for (int i = 0; i <= strokeIndex; i++) {
            PathStroke stroke = (PathStroke) strokes.get(i);
            if (stroke.mode == 4) {
                BitmapUtils.floodFill(
                        drawingLayer,
                        imageBitmap,
                        new Point((int) stroke.x, (int) stroke.y),
                        stroke.size
                );
            } else {
                drawingCanvas.drawPath(stroke.getPath(), stroke.getPaint());
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Rendering
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Draw the image with current effects on canvas.
     * @param canvas_for_screen Screen canvas, or null to render into a new bitmap.
     * @return null on screen update, or the rendered bitmap for saving.
     */
    public Bitmap renderImage(Canvas canvas_for_screen) {
        // Keeps the caller's argument, because canvas_for_screen is replaced when rendering into a
        // bitmap.
        Canvas originalCanvas = canvas_for_screen;
        if (activity.currentTool == 10)
            activity.animatePreview = false;
        if (imageBitmap == null)
            return null;
        try {
            boolean updateScreen = (canvas_for_screen != null);
            Bitmap result = null; // Bitmap returned when rendering for saving.
            if (!updateScreen) {
                // When saving, the render goes into a bitmap the size of imageBitmap with an
                // identity matrix. The method returns before any screen-only marks (selection,
                // cursor, stamp, cross-hair) are drawn.
                result = BitmapUtils.createEmptyBitmap(imageBitmap.getWidth(), imageBitmap.getHeight());
                canvas_for_screen = new Canvas(result);
            }

            canvasWidth = canvas_for_screen.getWidth();
            canvasHeight = canvas_for_screen.getHeight();

            activity.setSizeLabel("");  // Clear image size.

            Paint bmpPaint = new Paint();
            bmpPaint.setFilterBitmap(true);

            boolean useDrawingEye =
                    (touchMode == 5 || touchMode == 6);
            boolean useTransformedLayer =
                    (touchMode == 7);
            boolean useFlip =
                    (touchMode == 8);
            boolean useGrid =
                    (touchMode == 9);
            boolean useOverlayDrag =
                    (touchMode == 10);
            boolean useSticker =
                    (touchMode == 11);
            boolean usePaintTool =
                    (touchMode == 12);

            int tool = activity.currentTool;
            // Square framed preview.
            boolean dynamicPreview = (tool == 231);

            // Tools whose preview is drawn from the working bitmap.
            boolean liveChange = tool == 10 || tool == 204 || tool == 50 || tool == 500
                    || tool == 501 || tool == 502 || tool == 222 || tool == 223
                    || tool == 224 || tool == 225 || tool == 226 || tool == MainActivity.TOOL_TEXT || tool == 229;

            // Otherwise draw the photo itself.
            if (!liveChange && !dynamicPreview && previewBitmap == null) {
                if (activity.animatePreview) {
                    // Animated preview, advanced by one step per tick.
                    try {
                        Bitmap tempBitmap = BitmapUtils.copyBitmap(imageBitmap);
                        // Maps the step count into -179..180; for example, 200 becomes -160.
                        long ang = spinnerAngle % 360;
                        long phaseOffset = (ang > 180) ? ang - 360 : ang;
                        Bitmap rotatedImage = BitmapUtils.applyColorMatrixFilter(tempBitmap, phaseOffset);
                        Matrix mat = (updateScreen ? viewMatrix : new Matrix());
                        canvas_for_screen.drawBitmap(rotatedImage, mat, bmpPaint);
                        // Schedule the next step, don't start task twice.
                        if (!spinnerScheduled) {
                            spinnerScheduled = true;
                            new DelayedTask(20) {
                                @Override
                                void onDelayElapsed() {
                                    if (activity.currentTool == 0) {
                                        spinnerAngle += 1;
                                        SuperImageView.this.invalidate();
                                    }
                                    spinnerScheduled = false;
                                }
                            };
                        }
                    } catch (java.lang.OutOfMemoryError | Exception e) {
                    }
                } else {
                    Matrix mat = (updateScreen ? viewMatrix : new Matrix());
                    canvas_for_screen.drawBitmap(imageBitmap, mat, bmpPaint);
                }

            } else {
                // Draw the working bitmap and the active overlay.
                Matrix mat = updateScreen ? new Matrix(viewMatrix) : new Matrix();
                // Scale to implicitly include different sizes.
                float ratio = (float) activity.sourceBitmap.getWidth() / activity.workingBitmap.getWidth();
                mat.preScale(ratio, ratio);

                if (dynamicPreview && previewBitmap == null) {
                    drawSpecialEffect(canvas_for_screen, mat);
                    activity.setOverlayShown(false);
                } else {
                    canvas_for_screen.drawBitmap(activity.workingBitmap, mat, bmpPaint);
                }

                bmpPaint.setXfermode(null);

                // While previewBitmap is set, only the working bitmap is drawn, with no overlays.
                if (previewBitmap == null) {
                    if (useTransformedLayer) {
                        drawTransformedLayer(canvas_for_screen, mat);
                        activity.setOverlayShown(true);
                    } else if (useFlip) {
                        drawFlipOverlay(canvas_for_screen, mat);
                        activity.setOverlayShown(true);
                    } else if (useOverlayDrag) {
                        drawOverlayBitmap(canvas_for_screen, mat);
                        activity.setOverlayShown(true);
                    } else if (useSticker) {
                        drawStickerOverlay(canvas_for_screen, mat);
                        activity.setOverlayShown(true);
                    } else if (!useDrawingEye && !usePaintTool) {
                        if (useGrid) {
                            Matrix gridMatrix = new Matrix();
                            gridMatrix.postConcat(mat);
                            if (updateScreen) drawGrid(canvas_for_screen, gridMatrix);
                            activity.gridOverlay.draw(canvas_for_screen, gridMatrix);
                        } else if (activity.currentTool == 229) {
                            CaptionRenderer.draw(activity, originalCanvas, mat);
                        }
                    } else {
                        paintTool.drawLayer(canvas_for_screen, updateScreen ? viewMatrix : new Matrix());
                        activity.setOverlayShown(true);
                    }
                }

                // Show image size and zoom.
                int percent = (int) (getMatrixScale(mat) * 100);
                String size;
                // The framed preview is square, so both sides show the longer side.
                if (dynamicPreview) {
                    int max = Math.max(activity.workingBitmap.getWidth(), activity.workingBitmap.getHeight());
                    size = max + "x" + max;
                } else {
                    size = activity.workingBitmap.getWidth() + "x" + activity.workingBitmap.getHeight();
                }
                size = size + " (" + percent + "%)";
                activity.setSizeLabel(size);
            }

            if (!updateScreen) {
                return result;
            }

            if (selectionVisible) {
                bmpPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                canvas_for_screen.drawBitmap(drawingLayer, viewMatrix, bmpPaint);
            }

            if (showCursor) {
                // Draw cursor ring.
                bmpPaint.setAntiAlias(true);
                bmpPaint.setStyle(Paint.Style.STROKE);
                bmpPaint.setStrokeWidth(2f);
                bmpPaint.setColor(0xFFFFFFFF);
                bmpPaint.setShadowLayer(2, 1, 1, 0xFF000000);
                float scaleFactor = getMatrixScale(viewMatrix);
                float radius = penSize * scaleFactor;
                // Draw ring in center of view.
                canvas_for_screen.drawCircle(viewWidth / 2, viewHeight / 2, radius, bmpPaint);
                showCursor = false; // Shown only once.
            }

            if (showStampPreview) {
                // Draw the tinted stamp in the center of the view.
                Paint stampPaint = new Paint();
                stampPaint.setFilterBitmap(true);
                stampPaint.setAntiAlias(true);
                // opacity is transparency, so 0 draws the stamp fully opaque.
                stampPaint.setAlpha(255 - paintTool.opacity);
                Matrix stampMatrix = new Matrix();
                Bitmap stamp = activity.editParams.getBrushBitmap(paintTool.textureIndex, 1);
                stamp = BitmapUtils.tintBitmap(stamp, paintTool.color);
                stampMatrix.postTranslate(-stamp.getWidth() / 2, -stamp.getWidth() / 2);
                // Stamp brush size in source pixels, converted to screen pixels. Example: brush
                // 100, stamp 200 wide, ratio 2 and view scale 0.5 give 0.5.
                float stampScale = (float) paintTool.brushSize / stamp.getWidth() * ((float) activity.sourceBitmap.getWidth() / activity.workingBitmap.getWidth()) * getMatrixScale(viewMatrix);
                stampMatrix.postScale(stampScale, stampScale);
                stampMatrix.postTranslate(viewWidth / 2, viewHeight / 2);
                Canvas stampCanvas = new Canvas(stamp);
                Paint p = new Paint();
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2);
                p.setColor(0x7F00FFFF);
                stampCanvas.drawRect(0, 0, stamp.getWidth() - 1, stamp.getHeight() - 1, p);
                canvas_for_screen.drawBitmap(stamp, stampMatrix, stampPaint);
                showStampPreview = false; // Shown only once.
            }

            if (usePaintTool) {
                // Dashed cross-hair and circle in the center of the canvas,
                // drawn with a shadow.
                int cx = canvasWidth / 2;
                int cy = canvasHeight / 2;
                int s = dpToPx(paintTool.size);
                Path hairPath = new Path();
                hairPath.moveTo(cx - s + 1, cy);
                hairPath.lineTo(cx + s - 1, cy);
                hairPath.moveTo(cx, cy - s + 1);
                hairPath.lineTo(cx, cy + s - 1);
                Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                pt.setStyle(Paint.Style.STROKE);
                pt.setStrokeWidth(dpToPx(2));
                pt.setPathEffect(new DashPathEffect(new float[]{8, 8}, 0));
                // Draw drop shadow.
                pt.setColor(0x7F000000);
                // The shadow is drawn 1 px down-right, then the path moves back 2 px so the yellow
                // lines sit 1 px up-left of centre.
                hairPath.offset(1, 1);
                canvas_for_screen.drawPath(hairPath, pt);
                canvas_for_screen.drawCircle(cx + 1, cy + 1, s, pt);
                // Draw actual cross-hair.
                pt.setColor(0xFFFFFF00);
                hairPath.offset(-2, -2);
                canvas_for_screen.drawPath(hairPath, pt);
                canvas_for_screen.drawCircle(cx - 1, cy - 1, s, pt);
            }
        } catch (java.lang.OutOfMemoryError | java.lang.NoClassDefFoundError | Exception e) {
        }

        return null;
    }

    /**
     * Initialize PaintTool for this run.
     */
    void startPaintTool() {
        // A new tool starts with no steps (stepIndex -1) and first tries a history bitmap the full
        // size of the working bitmap.
        paintTool = new PaintTool();
        allocateHistoryBitmap(1.0f);
    }

    /**
     * Undo last stroke.
     */
    public void undo() {
        // strokeIndex may reach -1, and then redrawStrokes leaves the layer empty.
        if (strokeIndex < 0) return;
        strokeIndex--;
        redrawStrokes();
        invalidate();
    }

    /**
     * Replace imageBitmap with a copy of a new photo.
     * @param bmp Image bitmap to replace with.
     */
    public void replaceImage(Bitmap bmp) {
        // Unlike setImageBitmap, this keeps the current zoom and pan.
        imageBitmap = BitmapUtils.copyBitmap(bmp);
        invalidate();
    }

    /**
     * Clear all strokes and erase the drawing layer from screen.
     */
    public void clearStrokes() {
        strokes.clear();
        drawingCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
        strokeIndex = -1;
        invalidate();
    }

    /**
     * Allocate the history bitmap, halving its size until allocation succeeds.
     * @param scalefactor Scale factor to determine size as fraction of image size.
     */
    void allocateHistoryBitmap(float scalefactor) {
        Bitmap bmp = activity.workingBitmap;
        float newWidth = bmp.getWidth() * scalefactor;
        float newHeight = bmp.getHeight() * scalefactor;
        try {
            if (activity.currentTool == 222) {
                activity.editParams.getBrushBitmap(0, 1);
                activity.editParams.getBrushBitmap(0, 1);
            }
            // Size is truncated to whole pixels. Each failed attempt retries at half the scale: 1,
            // 0.5, 0.25 and so on.
            historyBitmap = Bitmap.createBitmap((int) newWidth, (int) newHeight, Bitmap.Config.ARGB_8888);
        } catch (Exception | java.lang.OutOfMemoryError e) {
            // Retry with smaller bitmap.
            allocateHistoryBitmap(scalefactor / 2);
            return;
        }
    }

    /**
     * Invalidate the view while holding its lock.
     */
    @Override
    public void invalidate() {
        synchronized (this) {
            super.invalidate();
        }
    }

    /**
     * Add a new drawing layer bitmap matching the current image dimensions.
     */
    public void createDrawingLayer() {
        // Same size as imageBitmap, so touch points mapped through the inverse view matrix address
        // layer pixels directly. This must exist before any brush touch, clearStrokes or
        // redrawStrokes.
        drawingLayer = Bitmap.createBitmap(
                imageBitmap.getWidth(), imageBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        drawingCanvas = new Canvas(drawingLayer);
    }

    /**
     * Show the stamp preview on the next draw.
     */
    void showStampPreviewNow() {
        showStampPreview = true;
        invalidate();
    }

    /**
     * Show the cursor ring on the next draw.
     */
    void showCursorRing() {
        showCursor = true;
        invalidate();
    }

    /** Convert from dp values to pixel values using the system DPI resolution. */
    public int dpToPx(float dp) {
        DisplayMetrics display = getContext().getResources().getDisplayMetrics();
        // Uses the physical horizontal dpi, not the density bucket. Example: xdpi 320 gives 2 px
        // per dp.
        return Math.round(dp * (display.xdpi / 160f));
    }

    /**
     * Draw the flip overlay onto the canvas, or into the working bitmap if the canvas is null.
     * @param viewMatrix Transform matrix from image to screen coordinates.
     */
    void drawFlipOverlay(Canvas cVS, Matrix viewMatrix) {
        boolean updatePreview = cVS == null;
        PackManager editParams = activity.editParams;
        Bitmap prevBMP = editParams.previewBitmap;
        Bitmap working = activity.workingBitmap;
        // The preview is stretched to cover the working bitmap. A negative scale mirrors it about
        // the origin, and the translate below moves it back. Example: width 1000 and S1 = -1 maps
        // x = 0 to -0, then to 1000.
        float S1 = (float) working.getWidth() / prevBMP.getWidth();
        float S2 = (float) working.getHeight() / prevBMP.getHeight();
        if (editParams.flipHorizontal) S1 = -S1;
        if (editParams.flipVertical) S2 = -S2;
        // With a null canvas, the result is drawn permanently into the working bitmap. Only the
        // screen case is saved and restored.
        if (updatePreview) cVS = new Canvas(working);
        else cVS.save();
        // Scale to the working bitmap and mirror if flipped.
        Matrix drawCopy = new Matrix();
        drawCopy.postScale(S1, S2);
        if (editParams.flipHorizontal) drawCopy.postTranslate(working.getWidth(), 0);
        if (editParams.flipVertical) drawCopy.postTranslate(0, working.getHeight());
        if (!updatePreview) {
            // View coordinates for screen.
            drawCopy.postConcat(viewMatrix);
        }
        Paint drawParams = new Paint();
        drawParams.setFilterBitmap(true);
        int hue = editParams.hue;
        // Hue 0 means no tint.
        if (hue != 0) drawParams.setColorFilter(ColorFilters.createTintFilter(hue));
        drawParams.setAlpha(255 - editParams.transparency);
        cVS.drawBitmap(prevBMP, drawCopy, drawParams);
        if (!updatePreview) cVS.restore();
    }

    /**
     * Draw the overlay bitmap over the base image.
     * @param cVS Canvas to paint on, or null to paint into the working bitmap.
     * @param viewMatrix Transform matrix from image to screen coordinates.
     */
    void drawOverlayBitmap(Canvas cVS, Matrix viewMatrix) {
        boolean updatePreview = cVS == null;
        int w = overlayBitmap.getWidth();
        int h = overlayBitmap.getHeight();
        int originalW = activity.workingBitmap.getWidth();
        int originalH = activity.workingBitmap.getHeight();

        float S1 = (float) originalW / w;
        float S2 = (float) originalH / h;
        // With the default overlayScale 0.5, the overlay fills 37.5% of the limiting side.
        // Example: working 2000x1000 and overlay 500x500 give min(4, 2) = 2 and s = 0.75, which is
        // 375 px, or 37.5% of the height.
        float s = overlayScale * 0.75f * Math.min(S1, S2);

        Canvas canvas;
        if (updatePreview) {
            canvas = new Canvas(activity.workingBitmap);
        }
        if (updatePreview) canvas = new Canvas(activity.workingBitmap);
        else {
            cVS.save();
            // Clip to the image on the canvas.
            RectF bounds = new RectF(0, 0, originalW, originalH);
            viewMatrix.mapRect(bounds);
            cVS.clipRect(bounds);
            canvas = cVS;
        }
        Matrix drawCopy = new Matrix();
        Paint drawParams = new Paint();
        drawParams.setFilterBitmap(true);

        drawParams.setFilterBitmap(true);
        // Move to middle of image, adjust size and rotation.
        drawCopy.postTranslate(-(w / 2), -(h / 2));
        drawCopy.postScale(s, s);
        drawCopy.postRotate(overlayRotation);
        drawCopy.postTranslate(activity.workingBitmap.getWidth() / 2, activity.workingBitmap.getHeight() / 2);
        // Move from center to adjust position.
        drawCopy.postTranslate(overlayX, overlayY);

        int blendMode = activity.blendMode;
        Bitmap srcBMP = blendMode == 1 ? overlayBitmap
                : blendMode == 2 ? buildFilteredBitmap(drawCopy, false) : buildFilteredBitmap(drawCopy, true);

        // Map to screen coordinates.
        if (!updatePreview) drawCopy.postConcat(viewMatrix);
        drawParams.setAlpha(255 - overlayAlpha);
        canvas.drawBitmap(srcBMP, drawCopy, drawParams);
        if (!updatePreview) canvas.restore();
    }

    /**
     * Render the view; re-entrant calls are skipped.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (isDrawing)
            return;
        isDrawing = true;
        renderImage(canvas);
        isDrawing = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        try {
            viewWidth = w;
            viewHeight = h;
            viewMatrix = new Matrix();
            // The detectors are created before fitImageToView, so they exist even if fitting fails
            // because no image is set yet.
            scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
            gestureDetector = new GestureDetector(getContext(), new GestureListener());
            rotationDetector = new RotationDetector(new RotationListener());
            fitImageToView();
        } catch (Exception | java.lang.NoClassDefFoundError e) {
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Touch event handling
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Route a touch event according to the touch mode.
     * @param event Touch event.
     * @return true to let Android know that processing was successful.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // Brush modes 2-4 and paint tool modes 5-6 draw unless the activity is busy;
            // every other mode except 0 goes to the gesture detectors.
            if ((touchMode == 2 || touchMode == 3 || touchMode == 4) && !activity.isBusy()) {
                handleBrushTouch(event);
            } else if ((touchMode == 5 || touchMode == 6) && !activity.isBusy()) {
                handleSelectTouch(event);
            } else if (touchMode != 0) {
                scaleDetector.onTouchEvent(event);
                gestureDetector.onTouchEvent(event);
                rotationDetector.onTouch(event);
            }
        } catch (Exception | java.lang.OutOfMemoryError e) {
        }
        // Always true, so the view keeps receiving the rest of each gesture.
        return true;
    }

    /**
     * Draw the working bitmap rendered into a square frame.
     * @param canvas Canvas to draw on.
     * @param viewMatrix Transform matrix for screen scaling.
     */
    void drawSpecialEffect(Canvas canvas, Matrix viewMatrix) {

        Bitmap working = activity.workingBitmap;

        canvas.save();

        Matrix matrix = new Matrix(viewMatrix);
        Paint copyParams = new Paint();
        copyParams.setFilterBitmap(true);
        // The frame is square with the longer side of the working bitmap.
        int side = Math.max(working.getWidth(), working.getHeight());
        Bitmap preview = BitmapUtils.renderFramedShape(context, side, working, activity.frameType);
        canvas.drawBitmap(preview, matrix, copyParams);
        canvas.restore();
    }

    /**
     * Draw the sticker over a base image.
     * @param cVS Canvas to paint on, or null to paint into the working bitmap.
     * @param viewMatrix Transform matrix from image to screen coordinates.
     */
    void drawStickerOverlay(Canvas cVS, Matrix viewMatrix) {
        boolean updatePreview = cVS == null;
        if (updatePreview) cVS = new Canvas(activity.workingBitmap);
        Matrix drawCopy = new Matrix();
        Paint drawParams = new Paint();
        drawParams.setFilterBitmap(true);
        // Move to middle of image, adjust size and rotation.
        drawCopy.postTranslate(-(stickerBitmap.getWidth() / 2), -(stickerBitmap.getHeight() / 2));
        drawCopy.postScale(stickerScale, stickerScale);
        drawCopy.postRotate(stickerRotation);
        drawCopy.postTranslate(activity.workingBitmap.getWidth() / 2, activity.workingBitmap.getHeight() / 2);
        // Move from center to adjust position.
        drawCopy.postTranslate(stickerX, stickerY);
        if (!updatePreview) drawCopy.postConcat(viewMatrix);
        drawParams.setAlpha(255 - stickerAlpha);
        cVS.drawBitmap(stickerBitmap, drawCopy, drawParams);
    }

    /**
     * Draw the scaled, rotated and moved overlay of the edit parameters.
     * @param cVS Canvas to paint on, or null to paint into the working bitmap.
     * @param viewMatrix View matrix for screen scaling.
     */
    void drawTransformedLayer(Canvas cVS, Matrix viewMatrix) {
        boolean updatePreview = (cVS == null);
        PackManager editParams = activity.editParams;
        Bitmap prevBMP = editParams.previewBitmap;
        int w = prevBMP.getWidth();
        int h = prevBMP.getHeight();
        Bitmap working = activity.workingBitmap;
        // At defaultSize 100 the layer's height equals the shorter side of the working bitmap.
        // Example: working 3000x2000 and layer height 500 give 2 * 2000 / 500 * 0.5 = 4, so the
        // layer is 2000 px tall.
        float s = 2f * Math.min(working.getWidth(), working.getHeight()) / h * editParams.sizePercent / 200;
        float S1 = editParams.flipHorizontal ? -s : s;
        float S2 = editParams.flipVertical ? -s : s;
        int stretch = editParams.stretch;
        // A negative offset stretches X and a positive one stretches Y. Example: -10 gives 1 + 0.5
        // = 1.5x width; 10 gives 1.5x height.
        if (stretch < 0) S1 *= 1.f - stretch / 20f;
        else if (stretch > 0) S2 *= 1.f + stretch / 20f;
        Canvas canvas;
        if (updatePreview) canvas = new Canvas(working);
        else {
            cVS.save();
            // Clip to the image on the canvas.
            RectF bounds = new RectF(0, 0, working.getWidth(), working.getHeight());
            viewMatrix.mapRect(bounds);
            cVS.clipRect(bounds);
            canvas = cVS;
        }
        Matrix drawCopy = new Matrix();
        Paint drawParams = new Paint();
        drawParams.setFilterBitmap(true);
        // Move to middle of image, adjust size and rotation.
        drawCopy.postTranslate(-(w / 2), -(h / 2));
        // Negative scales mirror about the layer's centre, because the centre sits at the origin
        // here. No extra translate is needed.
        drawCopy.postScale(S1, S2);
        drawCopy.postRotate(editParams.angle);
        drawCopy.postTranslate(working.getWidth() / 2, working.getHeight() / 2);
        // Move from center to adjust position.
        drawCopy.postTranslate(editParams.offsetX, editParams.offsetY);
        if (!updatePreview) drawCopy.postConcat(viewMatrix);
        drawParams.setAlpha(255 - editParams.transparency);
        if (editParams.hue != 0) drawParams.setColorFilter(ColorFilters.createTintFilter(editParams.hue));
        canvas.drawBitmap(prevBMP, drawCopy, drawParams);
        if (!updatePreview) canvas.restore();
    }

    /**
     * Return true if there are no strokes.
     */
    public boolean hasNoStrokes() {
        // After undoing everything, the list still holds the strokes, so this stays false until
        // clearStrokes is called.
        return strokes.size() == 0;
    }

    /**
     * Set the source image bitmap.
     * @param bitmap Image bitmap to set.
     */
    public void setImageBitmap(Bitmap bitmap) {
        imageBitmap = BitmapUtils.copyBitmap(bitmap);
        fitImageToView();
    }

    /**
     * Set the pen size to use for the new stroke.
     * @param size Pen radius in image pixels.
     */
    public void setPenSize(float size) {
        penSize = size;
    }

    /**
     * Set whether the drawing layer is shown over the image.
     * @param visible True to show the drawing layer.
     */
    public void setSelectionVisible(boolean visible) {
        selectionVisible = visible;
        invalidate();
    }

    /**
     * Set the active touch mode.
     * @param mode Integer for touch mode.
     */
    public void setTouchMode(int mode) {
        touchMode = mode;
    }

    /**
     * Deallocate PaintTool.
     */
    void resetPaintTool() {
        paintTool = null;
        historyBitmap = null;
    }

    /**
     * Centre the image in view.
     */
    public void fitImageToView() {
        viewMatrix = new Matrix();
        float imgW = imageBitmap.getWidth();
        float imgH = imageBitmap.getHeight();
        // Tool 231 uses a square canvas.
        if (activity.currentTool == 231) {
            float dim = Math.max(imgW, imgH);
            imgW = imgH = dim;
        }
        int layoutMode = activity.layoutMode;
        // The 0.9 factor leaves a 5% margin on each side. Example: a 1080x1920 view and a
        // 4000x3000 image give 0.27 * 0.9 = 0.243, so the image is 972 px wide and offset by 54.
        fitScale = Math.min(viewWidth / imgW, viewHeight / imgH) * 0.9f;
        viewMatrix.postScale(fitScale, fitScale);

        viewMatrix.postTranslate((viewWidth - imgW * fitScale) / 2f, (viewHeight - imgH * fitScale) / 2f);
        invalidate();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Matrix decomposition utility
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Deduce x scale of matrix.
     */
    float getMatrixScale(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        // values[0] = scale x, values[3] = skew y.
        // Including the skew keeps the scale correct under rotation.
        return (float) Math.sqrt(values[0] * values[0] + values[3] * values[3]);
    }

    /**
     * Cut the color-filtered drawing layer to the shape of the overlay bitmap.
     * @param overlayMatrix Matrix placing the overlay on the working bitmap.
     * @param inverted Passed on to the color matrix.
     * @return Filtered bitmap.
     */
    Bitmap buildFilteredBitmap(Matrix overlayMatrix, boolean inverted) {
        Paint copyParams = new Paint();
        copyParams.setFilterBitmap(true);
        Bitmap myCopy = BitmapUtils.createEmptyBitmap(activity.workingBitmap.getWidth(), activity.workingBitmap.getHeight());
        ColorMatrixColorFilter filterParams = new ColorMatrixColorFilter(PhotoFilters.createSoftMatrix(inverted));
        copyParams.setColorFilter(filterParams);
        Bitmap layer = drawingLayer;
        if (layer != null) BitmapUtils.drawBitmapInto(layer, myCopy, copyParams);
        // Map back into overlay coordinates.
        Matrix total = new Matrix();
        overlayMatrix.invert(total);
        Bitmap frame = BitmapUtils.createEmptyBitmap(overlayBitmap.getWidth(), overlayBitmap.getHeight());
        Canvas canvas = new Canvas(frame);
        Paint drawParams = new Paint();
        drawParams.setFilterBitmap(true);
        canvas.drawBitmap(myCopy, total, drawParams);
        // Keep the overlay only where the filtered layer is drawn.
        drawParams.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(overlayBitmap, new Matrix(), drawParams);
        return frame;
    }

    /** Return the drawing layer bitmap. */
    public Bitmap getDrawingLayer() {
        return drawingLayer;
    }

    /**
     * Handle touch events for the brush modes 2 to 4.
     * @param event Touch event.
     * @return true to let Android know that processing was successful.
     */
    public boolean handleBrushTouch(MotionEvent event) {
        float[] pt = {event.getX(), event.getY()};
        Matrix inv = new Matrix();
        viewMatrix.invert(inv);
        inv.mapPoints(pt);
        float x = pt[0];
        float y = pt[1];

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Discard steps to a newer state if a new action is started.
            discardRedoStrokes();
            // The stroke is added to the list before it is configured. The list keeps this same
            // object, and the next ACTION_UP replaces currentStroke so that later strokes do not
            // overwrite it.
            strokes.add(currentStroke);
            strokeIndex++;
            if (touchMode == 4) {
                currentStroke.mode = 4;
                currentStroke.x = x;
                currentStroke.y = y;
                currentStroke.size = brushSize;
                BitmapUtils.floodFill(
                        drawingLayer,
                        imageBitmap,
                        new Point((int) x, (int) y),
                        brushSize
                );
            } else {
                currentStroke.configure();
                currentStroke.getPath().moveTo(x, y);
                // Each event adds a separate circle at the latest point only, with no segment
                // joining it to the previous one. The circle is also drawn at once so it shows
                // without a full replay.
                currentStroke.getPath().addCircle(x, y, penSize, Path.Direction.CW);
                drawingCanvas.drawCircle(x, y, penSize, currentStroke.getPaint());
            }
        } else
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // A flood fill is applied once on touch-down; movement adds nothing.
                if (touchMode != 4) {
                    currentStroke.getPath().moveTo(x, y);
                    currentStroke.getPath().addCircle(x, y, penSize, Path.Direction.CW);
                    drawingCanvas.drawCircle(x, y, penSize, currentStroke.getPaint());
                }
            } else
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    currentStroke = new PathStroke();
                }
        invalidate();
        return true;
    }

    /**
     * A recorded stroke: a path with its paint, or a flood fill.
     */
    public class PathStroke {
        float x;
        float y;
        int size; // Tolerance for flood fill.
        int mode; // Touch mode the stroke was made in.

        private Path path; // Shape to draw
        private Paint paint; // Style to draw with

        PathStroke() {
        }

        public Paint getPaint() {
            return paint;
        }

        public Path getPath() {
            return path;
        }

        /**
         * Initialise this path with style etc. depending on touch mode.
         */
        public void configure() {
            // The mode is recorded so that redrawStrokes can replay the stroke the same way after
            // the touch mode changes.
            this.mode = touchMode;
            this.path = new Path();
            this.paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            // Mode 3 erases: SRC_OUT with a transparent color leaves nothing where it is drawn.
            // Other modes use SRC, so overlapping circles replace pixels rather than building up
            // alpha.
            if (touchMode == 3) {
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
                paint.setColor(0x00000000);
            } else {
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                paint.setColor(0x7FFF0000);
            }
            paint.setStrokeWidth(penSize);
            paint.setMaskFilter(new BlurMaskFilter(1, BlurMaskFilter.Blur.NORMAL));
        }
    }

    /**
     * Paint tool with undoable steps of stroke items.
     */
    public class PaintTool {
        int size = 50; // Cursor radius in dp
        int textureIndex = 0; // Stamp texture.
        Bitmap stampBitmap = null; // Colored image used as stamp.
        int color = 0xFFFFFF00; // Stamp color
        int brushSize = 0; // Brush size
        int opacity = 0; // Transparency
        int tool = 0; // Brush effect

        private ArrayList steps = new ArrayList();
        // Step that new stroke items are added to.
        Step currentStep = null;
        // Previous stroke item, for linking lines.
        StrokeItem lastItem = null;
        // Index of the last applied step.
        private int stepIndex = -1;

        PaintTool() {
        }

        /**
         * Add a stamp at the canvas center.
         */
        public void placeStampAtCenter() {
            float[] endPt = BitmapUtils.mapPointsWithMatrix(
                    new float[]{canvasWidth / 2, canvasHeight / 2}, viewMatrix, true);
            float x = endPt[0];
            float y = endPt[1];
            // Size in image pixels, from the cursor size in dp.
            float d = getMatrixScale(viewMatrix);
            // Converts the cursor diameter from dp to image pixels. Example: size 50 at 2 px per
            // dp is 200 screen pixels; at view scale 0.25 that gives 800.
            int r = (int) (dpToPx(size * 2) / d);
            paintTool.brushSize = r;
            paintTool.discardRedoSteps();
            paintTool.addStrokePoint(x, y);
            invalidate();
        }

        /**
         * Draw the history bitmap onto the canvas, or into the working bitmap if the canvas is null.
         * @param viewMatrix Transform from source-bitmap units to the canvas; unused when baking.
         */
        void drawLayer(Canvas cVS, Matrix viewMatrix) {
            Matrix drawCopy;
            if (cVS == null) {
                drawCopy = new Matrix();
                // Baking into the working bitmap scales by working/history width. The screen case
                // pre-scales by source/history, because viewMatrix is in source-bitmap units.
                float S = (float) activity.workingBitmap.getWidth() / historyBitmap.getWidth();
                drawCopy.postScale(S, S);
                cVS = new Canvas(activity.workingBitmap);
            } else {
                drawCopy = new Matrix(viewMatrix);
                float S = (float) activity.sourceBitmap.getWidth() / historyBitmap.getWidth();
                drawCopy.preScale(S, S);
            }
            Paint drawParams = new Paint();
            drawParams.setFilterBitmap(true);
            cVS.drawBitmap(historyBitmap, drawCopy, drawParams);
        }

        /**
         * Add a stroke item at the given image point and draw it.
         */
        void addStrokePoint(float x, float y) {
            // With a brush effect, add at most one item per 200 ms.
            boolean addItem = (tool == 0);
            if (gestureStartTime == 0) {
                gestureStartTime = System.currentTimeMillis();
                currentTime = gestureStartTime;
                lastStrokeTime = gestureStartTime;
                addItem = true;
            } else {
                currentTime = System.currentTimeMillis();
                if (currentTime - lastStrokeTime > 200) {
                    lastStrokeTime = currentTime;
                    addItem = true;
                }
            }

            if (!addItem) {
                return;
            }
            StrokeItem itemEntry = new StrokeItem();
            paintTool.currentStep.strokes.add(itemEntry); // Add stroke item to step.
            itemEntry.textureIndex = textureIndex;
            itemEntry.color = color;
            itemEntry.size = brushSize;
            itemEntry.type = touchMode;
            itemEntry.brush = tool;
            itemEntry.alpha = opacity;
            itemEntry.x = (int) x;
            itemEntry.y = (int) y;
            Random random = new Random();
            // Number of 200 ms intervals since the gesture started.
            long factor = (currentTime - gestureStartTime) / 200;
            switch (tool) {
                case 1:
                    // Random rotation.
                    itemEntry.angle = random.nextInt(360);
                    break;
                case 2:
                    itemEntry.angle = random.nextInt(40) - 20;
                    itemEntry.jitter = random.nextInt(20) - 10;
                    break;
                case 3:
                    itemEntry.angle = random.nextInt(360) - 180;
                    itemEntry.jitter = random.nextInt(40) - 20;
                    break;
                case 4:
                    // Random color and slight rotation.
                    itemEntry.color = Color.argb(random.nextInt(200) + 55, random.nextInt(255), random.nextInt(255), random.nextInt(255));
                    itemEntry.angle = random.nextInt(20) - 10;
                    break;
                case 5:
                    // Random rotation and color.
                    itemEntry.angle = random.nextInt(360) - 180;
                    itemEntry.color = Color.argb(random.nextInt(200) + 55, random.nextInt(255), random.nextInt(255), random.nextInt(255));
                    break;
                case 6: {
                    // Value cycling with gesture time.
                    int cycle = (int) factor * 20 % 360;
                    itemEntry.jitter = cycle > 180 ? cycle - 360 : cycle;
                    itemEntry.angle = random.nextInt(20) - 10;
                    break;
                }
                case 7: {
                    // Shrink and fade in over gesture time.
                    long level = factor * 20;
                    if (level > 255) {
                        level = 255;
                    }
                    itemEntry.alpha = 255 - (int) level;
                    itemEntry.size = (int) (itemEntry.size * level / 255);
                    itemEntry.angle = random.nextInt(20) - 10;
                    break;
                }
                case 8: {
                    // Shrink and fade out over gesture time.
                    long level = factor * 20;
                    if (level > 255) {
                        level = 255;
                    }
                    itemEntry.alpha = (int) level;
                    int size = itemEntry.size;
                    itemEntry.size = size - (int) (size * level / 255);
                    itemEntry.angle = random.nextInt(20) - 10;
                    break;
                }

                default:
                    break;
            }
            // Tinted stamp, created once per step.
            boolean useStamp = (touchMode == 5 || touchMode == 6);
            // The tinted stamp is built once per step, because startNewStep clears it. Color or
            // texture changes take effect from the next touch-down.
            if (useStamp && stampBitmap == null) {
                stampBitmap = activity.editParams.getBrushBitmap(textureIndex, 1);
                stampBitmap = BitmapUtils.tintBitmap(stampBitmap, color);
            }
            // lastItem is still the previous item at this point, so draw can join a line from it.
            // It is updated only after drawing.
            itemEntry.draw(new Canvas(historyBitmap), stampBitmap);
            lastItem = itemEntry; // New line segments start here.
        }

        /**
         * Remove all steps after the current one and start a new step.
         */
        void discardRedoSteps() {
            // Removes size - 1 - stepIndex steps after stepIndex, then always opens a new step,
            // even if the gesture ends up adding no items.
            int nrSteps = steps.size() - 1;
            for (int i = stepIndex; i < nrSteps; i++) {
                steps.remove(stepIndex + 1);
            }
            startNewStep();
        }

        /**
         * Start a new undo/redo step.
         */
        void startNewStep() {
            currentStep = new Step();
            stampBitmap = null;
            steps.add(currentStep); // Add this step to step list.
            stepIndex++;
        }

        /**
         * Redo last undone step.
         */
        public void redo() {
            if (stepIndex >= steps.size() - 1) return;
            stepIndex++;
            rebuildHistory();
        }

        /**
         * Rebuild the history bitmap from the step list.
         */
        void rebuildHistory() {
            // A fresh transparent bitmap is allocated, so the replay starts from nothing. Its size
            // may differ from before; all drawing scales by the history-to-source ratio.
            allocateHistoryBitmap(1);
            Canvas canvas = new Canvas(historyBitmap);
            boolean useStampLocal = (activity.currentTool == 222);
            Bitmap stamp = null;
            for (int i = 0; i <= stepIndex; i++) {
                Step step = (Step) steps.get(i);
                // Resetting lastItem per step keeps replayed steps from being joined by a
                // connecting line.
                lastItem = null;
                for (int k = 0; k < step.strokes.size(); k++) {
                    StrokeItem item = (StrokeItem) step.strokes.get(k);
                    // Only tool 222 tints one stamp per step, from its first item. Otherwise stamp
                    // stays null, and each item loads and tints its own stamp in draw.
                    if (k == 0 && useStampLocal)
                        stamp = BitmapUtils.tintBitmap(activity.editParams.getBrushBitmap(item.textureIndex, 1), item.color);
                    item.draw(canvas, stamp);
                    lastItem = item;
                }
            }
            invalidate();
        }

        /**
         * Undo last step.
         */
        public void undo() {
            // stepIndex may reach -1; rebuildHistory then replays nothing and the history bitmap
            // is left empty.
            if (stepIndex < 0) return;
            stepIndex--;
            rebuildHistory();
        }

        /**
         * Group of stroke items undone together.
         */
        public class Step {
            ArrayList strokes = new ArrayList();

            Step() {
            }
        }

        /**
         * Single point of a paint tool stroke.
         */
        public class StrokeItem {
            int type; // Touch mode.
            int brush; // Brush effect.
            int x;
            int y;
            int textureIndex;
            int color;
            int size;
            int alpha;
            int angle = 0;
            int jitter = 0;

            StrokeItem() {
            }

            void draw(Canvas cVS, Bitmap stampLocal) {
                Paint drawParams = new Paint();
                drawParams.setFilterBitmap(true);
                if (type == 12) {
                    // Red-eye correction inside a circle: where red clearly dominates,
                    // replace it with the average of green and blue.
                    int s = size;
                    int x1 = x - s / 2;
                    int y1 = y - s / 2;
                    int x2 = x + s / 2;
                    int y2 = y + s / 2;
                    // Convert coordinates to the working and the history bitmap.
                    float scale = (float) activity.workingBitmap.getWidth() / activity.sourceBitmap.getWidth();
                    Rect workingRect = new Rect((int) (scale * x1), (int) (scale * y1), (int) (scale * x2), (int) (scale * y2));
                    scale = (float) historyBitmap.getWidth() / activity.sourceBitmap.getWidth();
                    Rect historyRect = new Rect((int) (scale * x1), (int) (scale * y1), (int) (scale * x2), (int) (scale * y2));
                    // Copy the circular area of the working bitmap.
                    Bitmap patch = BitmapUtils.createEmptyBitmap(s, s);
                    Canvas patchCanvas = new Canvas(patch);
                    int b = s / 2;
                    // The default opaque paint draws a filled disc as a mask. SRC_ATOP then copies
                    // working-bitmap pixels only inside that disc, so the corners of the square
                    // patch stay transparent.
                    patchCanvas.drawCircle(b, b, b, drawParams);
                    drawParams.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                    patchCanvas.drawBitmap(activity.workingBitmap, workingRect, new Rect(0, 0, s, s), drawParams);
                    int c;
                    float minRedRatio = 1.5f;
                    for (int ix = 0; ix < s; ix++)
                        for (int iy = 0; iy < s; iy++) {
                            c = patch.getPixel(ix, iy);
                            // The replacement pixel keeps the patch's alpha.
                            int pixelAlpha = (c >>> 24);
                            int greenBlueAvg = (int) ((float) ((c >> 8) & 255) + (c & 255)) / 2;
                            float redRatio = (float) ((c >> 16) & 255) / greenBlueAvg;
                            if (redRatio > minRedRatio)
                                patch.setPixel(ix, iy, Color.argb(pixelAlpha, greenBlueAvg, c >> 8 & 255, c & 255));
                        }
                    drawParams.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                    cVS.drawBitmap(patch, new Rect(0, 0, s, s), historyRect, drawParams);
                } else {
                    // Random-colour effects 4 and 5 tint a stamp for each item in its own colour.
                    if (stampLocal == null || brush == 4 || brush == 5) {
                        stampLocal = activity.editParams.getBrushBitmap(textureIndex, 1);
                        stampLocal = BitmapUtils.tintBitmap(stampLocal, color);
                    }
                    if (textureIndex == 0) {
                        // Plain round brush.
                        drawParams.setColor(color);
                        drawParams.setAlpha(255 - alpha);
                        // Type 6 erases: DST_OUT removes history pixels under the brush instead of
                        // painting.
                        if (type == 6)
                            drawParams.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                        float historyScale = (float) historyBitmap.getWidth() / activity.sourceBitmap.getWidth();
                        // The first item of a step is drawn as a dot, or as a disc of diameter
                        // size. Later items draw a line from the previous item with discs at both
                        // ends, so joints look round.
                        if (PaintTool.this.lastItem == null) {
                            // Size 1 turns off anti-aliasing so the single pixel stays sharp.
                            if (size == 1) {
                                drawParams.setAntiAlias(false);
                                cVS.drawPoint(historyScale * x, historyScale * y, drawParams);
                            } else {
                                drawParams.setAntiAlias(true);
                                cVS.drawCircle(historyScale * x, historyScale * y, size / 2f, drawParams);
                            }
                        } else {
                            drawParams.setAntiAlias(size != 1);
                            drawParams.setStrokeWidth(size);
                            StrokeItem previous = PaintTool.this.lastItem;
                            cVS.drawLine(historyScale * previous.x, historyScale * previous.y, historyScale * x, historyScale * y, drawParams);
                            previous = PaintTool.this.lastItem;
                            cVS.drawCircle(historyScale * previous.x, historyScale * previous.y, size / 2f, drawParams);
                            cVS.drawCircle(historyScale * x, historyScale * y, size / 2f, drawParams);
                        }
                    } else {
                        Matrix matrix = new Matrix();
                        matrix.postTranslate(-stampLocal.getWidth() / 2, -stampLocal.getWidth() / 2);
                        matrix.postRotate(angle);
                        // The chain of scales ends with the stamp size pixels wide on the history
                        // bitmap, while x and y go from source pixels to history pixels. Example:
                        // size 100, stamp 200 wide, source 4000, history 1000 gives 0.5 * 4 = 2,
                        // so the stamp is 400 source units wide; the last two scales multiply by
                        // 1000 / 4000, leaving 100 history pixels, and x = 2000 lands at 500.
                        float scale = (float) size / stampLocal.getWidth() * ((float) activity.sourceBitmap.getWidth() / historyBitmap.getWidth());
                        matrix.postScale(scale, scale);
                        matrix.postTranslate(x, y);
                        scale = (float) activity.workingBitmap.getWidth() / activity.sourceBitmap.getWidth();
                        matrix.postScale(scale, scale);
                        scale = (float) historyBitmap.getWidth() / activity.workingBitmap.getWidth();
                        matrix.postScale(scale, scale);

                        if (type == 6)
                            drawParams.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                        drawParams.setAlpha(255 - alpha);
                        cVS.drawBitmap(stampLocal, matrix, drawParams);
                    }
                }
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Gesture listeners
    // ─────────────────────────────────────────────────────────────────────────

    /** Scale the image or the active overlay using 2-finger zoom. */
    public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            Matrix update = new Matrix();
            float x = detector.getFocusX();
            float y = detector.getFocusY();
            update.postTranslate(-x, -y);
            update.postScale(detector.getScaleFactor(), detector.getScaleFactor());
            // Scales about the focus point and also pans by how far the focus moved since the last
            // event: the translation is x + (x - lastFocusX).
            update.postTranslate(x - lastFocusX + x, y - lastFocusY + y);
            if (touchMode == 7 && !activity.isBusy()) {
                float[] values = new float[9];
                update.getValues(values);
                float cSX = getMatrixScale(update);
                cSX = activity.editParams.sizePercent * cSX; // Brush size.
                // Values out of range drop the whole update rather than clamping it. The same
                // applies to the limits below.
                if (cSX >= 2 && cSX <= 200) // Within allowed limits.
                    activity.editParams.sizePercent = cSX;
            } else
                if (touchMode == 10 && !activity.isBusy()) {
                    float[] values = new float[9];
                    update.getValues(values);
                    float cSX = getMatrixScale(update);
                    cSX = overlayScale * cSX; // Bitmap scale.
                    if (cSX > 0.1f && cSX < 64f) // Within allowed limits.
                        overlayScale = cSX;
                } else
                    if (touchMode == 11 && !activity.isBusy()) {
                        float[] values = new float[9];
                        update.getValues(values);
                        float cSX = getMatrixScale(update);
                        cSX = stickerScale * cSX; // Bitmap scale.
                        if (cSX > 0.05f && cSX < 64f) // Within allowed limits.
                            stickerScale = cSX;
                    } else
                        if (touchMode == 9 && !activity.isBusy()) {
                            float[] values = new float[9];
                            update.getValues(values);
                            float cSX = getMatrixScale(update);
                            cSX = gridScale * cSX; // Grid scale.
                            if (cSX > 0.1f && cSX < 64f) // Within allowed limits.
                                gridScale = cSX;
                        } else {
                            Matrix before = new Matrix(viewMatrix);
                            viewMatrix.postConcat(update);
                            // Limit zoom if zoom results in too small or large image.
                            float scaleX = getMatrixScale(viewMatrix);
                            // Zoom is kept within 0.1x to 64x by restoring the previous matrix.
                            if (scaleX < 0.1f || scaleX > 64f) viewMatrix = before;
                        }
            // The focus is updated for every mode, so the pan term stays relative even while an
            // overlay is being scaled.
            lastFocusX = x;
            lastFocusY = y;
            invalidate();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            return true; // Scale gesture allowed.
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
        }
    }

    /** Handle scrolling, taps and fit-to-view on double tap. */
    public class GestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
        @Override
        public boolean onDown(MotionEvent event) {
            return true; // True to signal gesture start detected.
        }

        @Override
        public void onShowPress(MotionEvent event) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
            // Move the active overlay in image coordinates, or else the view.
            float factor = 1 / (getMatrixScale(viewMatrix));
            if (touchMode == 7 && !activity.isBusy()) {
                PackManager V = activity.editParams;
                V.offsetX -= distanceX * factor;
                V.offsetY -= distanceY * factor;
            } else
                if (touchMode == 10 && !activity.isBusy()) {
                    overlayX -= distanceX * factor;
                    overlayY -= distanceY * factor;
                } else
                    if (touchMode == 11 && !activity.isBusy()) {
                        stickerX -= distanceX * factor;
                        stickerY -= distanceY * factor;
                    } else
                        if (touchMode == 9 && !activity.isBusy()) {
                            gridX -= distanceX * factor;
                            gridY -= distanceY * factor;
                        } else {
                            viewMatrix.postTranslate(-distanceX, -distanceY);
                        }
            invalidate();
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // For tool 229, taps on the top and bottom thirds of the image are forwarded.
            if (activity.currentTool == 229) {
                float[] pt = {event.getX(), event.getY()};
                Matrix inv = new Matrix();
                viewMatrix.invert(inv);
                inv.mapPoints(pt);
                float x = pt[0];
                float y = pt[1];
                if (x >= 0) {
                    try {
                        if (x < imageBitmap.getWidth()) {
                            // Integer thirds: for height 1000, the top area is y < 333 and the
                            // bottom area is y >= 666. Taps in the middle band or outside the
                            // image do nothing.
                            if (y >= 0 && y < imageBitmap.getHeight() / 3) {
                                activity.onTopAreaTap();
                            } else if (y >= imageBitmap.getHeight() * 2 / 3 && y < imageBitmap.getHeight()) {
                                activity.onBottomAreaTap();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            fitImageToView();
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            return false;
        }
    }

    /** Rotate the active overlay using 2-finger rotation. */
    public class RotationListener implements RotationDetector.RotateListener {
        @Override
        public boolean onRotate(RotationDetector det) {
            // Only overlay modes rotate; the view itself is never rotated.
            float angle = rotationDetector.getRotation();
            if (touchMode == 9 && !activity.isBusy()) {
                gridRotation += angle;
                invalidate();
            } else if (touchMode == 7 && !activity.isBusy()) {
                activity.editParams.angle += angle;
                invalidate();
            } else if (touchMode == 10 && !activity.isBusy()) {
                overlayRotation += angle;
                invalidate();
            } else if (touchMode == 11 && !activity.isBusy()) {
                stickerRotation += angle;
                invalidate();
            }
            return true;
        }
    }
}
