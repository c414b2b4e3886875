package com.oblazo.wizardphotoeditor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;

import java.io.FileOutputStream;

import app.fonts.ColorFilters;

/**
 * Static bitmap helpers. Methods that make a bitmap return null when it cannot be made (bad
 * size, unreadable file, or out of memory) instead of throwing. Bitmaps they create are mutable
 * ARGB_8888 unless noted.
 */
public abstract class BitmapUtils {

    /** Alignment for createFramedCaptionBitmap: the picture is centred in its area. */
    public static final int ALIGN_CENTER = 0;

    /** Colour that floodFill writes into the selection layer, the same as the brush. */
    private static final int SELECTION_COLOR = 0x7FFF0000;

    /** Outline colour of a selected strip cell. */
    private static final int HIGHLIGHT_COLOR = 0xFF33B5E5;

    // ─────────────────────────────────────────────────────────────────────────
    // Creating and copying
    // ─────────────────────────────────────────────────────────────────────────

    public static Bitmap createEmptyBitmap(int width, int height) {
        try {
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    public static Bitmap createFilledBitmap(int width, int height, int color) {
        Bitmap b = createEmptyBitmap(width, height);
        if (b != null) {
            b.eraseColor(color);
        }
        return b;
    }

    /**
     * Fills the bitmap with a linear blend of every channel, alpha included, from fromColor at
     * the first pixel to toColor at the last, along x (or along y when vertical). A 256x1
     * bitmap therefore holds one entry for each channel value.
     */
    public static Bitmap createGradientBitmap(int width, int height, int fromColor, int toColor,
            boolean vertical) {
        Bitmap b = createEmptyBitmap(width, height);
        if (b == null) {
            return null;
        }
        int steps = vertical ? height : width;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = vertical ? y : x;
                float t = steps > 1 ? (float) i / (steps - 1) : 0f;
                pixels[y * width + x] = blend(fromColor, toColor, t);
            }
        }
        b.setPixels(pixels, 0, width, 0, 0, width, height);
        return b;
    }

    private static int blend(int from, int to, float t) {
        return Color.argb(
                Math.round(Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * t),
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * t),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * t),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t));
    }

    /** A mutable ARGB_8888 copy. */
    public static Bitmap copyBitmap(Bitmap src) {
        if (src == null) {
            return null;
        }
        try {
            return src.copy(Bitmap.Config.ARGB_8888, true);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    /** Stretched to exactly width x height, with filtering. */
    public static Bitmap scaleBitmap(Bitmap src, int width, int height) {
        if (src == null) {
            return null;
        }
        try {
            return Bitmap.createScaledBitmap(src, width, height, true);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Keeps the shape (the alpha of src) and replaces every colour with color. The alpha of
     * color scales the result's alpha. Returns a new bitmap.
     */
    public static Bitmap tintBitmap(Bitmap src, int color) {
        return drawFiltered(src, new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }

    /**
     * A new bitmap with the hue turned by the given degrees (see ColorFilters.createTintFilter).
     */
    public static Bitmap applyColorMatrixFilter(Bitmap src, float hue) {
        return drawFiltered(src, ColorFilters.createTintFilter(Math.round(hue)));
    }

    /** A new bitmap of src drawn through filter; null if src is null or no bitmap can be made. */
    private static Bitmap drawFiltered(Bitmap src, ColorFilter filter) {
        if (src == null) {
            return null;
        }
        Bitmap out = createEmptyBitmap(src.getWidth(), src.getHeight());
        if (out != null) {
            Paint paint = new Paint();
            paint.setColorFilter(filter);
            new Canvas(out).drawBitmap(src, 0, 0, paint);
        }
        return out;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Drawing one bitmap into another
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Draws src over the whole of dst with paint, stretched to dst's size (one to one when the
     * sizes match). src may be dst itself; it is then read from a copy.
     */
    public static void drawBitmapInto(Bitmap src, Bitmap dst, Paint paint) {
        Bitmap source = src;
        if (src == dst) {
            source = src.copy(Bitmap.Config.ARGB_8888, false);
        }
        Canvas canvas = new Canvas(dst);
        canvas.drawBitmap(source, null, new Rect(0, 0, dst.getWidth(), dst.getHeight()), paint);
    }

    /** Draws src stretched over the whole of dst, filtered, blending over what is there. */
    public static void drawBitmapScaled(Bitmap src, Bitmap dst) {
        drawBitmapInto(src, dst, filterPaint());
    }

    /** Draws the srcRect part of src into the dstRect part of dst, filtered. */
    public static void drawRegion(Bitmap src, Rect srcRect, Bitmap dst, Rect dstRect) {
        new Canvas(dst).drawBitmap(src, srcRect, dstRect, filterPaint());
    }

    /**
     * Draws badge into the top-left corner of bitmap, inset by 1/20 of its shorter side and
     * scaled down (never up) to at most a third of that side.
     */
    public static void drawCornerInset(Bitmap bitmap, Bitmap badge) {
        if (bitmap == null || badge == null || !bitmap.isMutable()) {
            return;
        }
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int inset = side / 20;
        float scale = Math.min(1f,
                (side / 3f) / Math.max(badge.getWidth(), badge.getHeight()));
        RectF r = new RectF(inset, inset, inset + badge.getWidth() * scale,
                inset + badge.getHeight() * scale);
        new Canvas(bitmap).drawBitmap(badge, null, r, filterPaint());
    }

    private static Paint filterPaint() {
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        return paint;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Files and sprite sheets
    // ─────────────────────────────────────────────────────────────────────────

    /** Decodes at 1/sampleSize of the full size (BitmapFactory rounds to a power of two). */
    public static Bitmap decodeSampledFile(String path, int sampleSize) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = Math.max(1, sampleSize);
            return BitmapFactory.decodeFile(path, options);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Cuts tile (row, col) out of a sheet of rows x cols equal tiles, and shrinks it by
     * sampleSize (1 keeps it as cut). The tile size is the sheet size divided by cols and rows.
     */
    public static Bitmap cropTile(Bitmap sheet, int rows, int cols, int row, int col,
            int sampleSize) {
        if (sheet == null || rows <= 0 || cols <= 0 || row < 0 || col < 0 || row >= rows
                || col >= cols) {
            return null;
        }
        try {
            int tileWidth = sheet.getWidth() / cols;
            int tileHeight = sheet.getHeight() / rows;
            if (tileWidth <= 0 || tileHeight <= 0) {
                return null;
            }
            Bitmap tile = Bitmap.createBitmap(sheet, col * tileWidth, row * tileHeight,
                    tileWidth, tileHeight);
            if (sampleSize > 1) {
                tile = Bitmap.createScaledBitmap(tile, Math.max(1, tileWidth / sampleSize),
                        Math.max(1, tileHeight / sampleSize), true);
            }
            return tile;
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    /** Tile (row, col) of the sheet in the file, decoded at 1/sampleSize. */
    public static Bitmap decodeFileTile(String path, int rows, int cols, int row, int col,
            int sampleSize) {
        Bitmap sheet = decodeSampledFile(path, sampleSize);
        if (sheet == null) {
            return null;
        }
        Bitmap tile = cropTile(sheet, rows, cols, row, col, 1);
        if (tile != sheet) {
            sheet.recycle();
        }
        return tile;
    }

    /** Writes bitmap as a PNG at path. Returns false if nothing could be written. */
    public static boolean savePng(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return false;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /** The longer side of the image in the file, or 0 if it cannot be read. */
    public static int readMaxDimension(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return Math.max(0, Math.max(options.outWidth, options.outHeight));
    }

    /** The EXIF rotation of a photo in degrees: 0, 90, 180 or 270. */
    public static int readExifRotation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                return 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                return 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                return 270;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Decodes the picture so that its longer side is at most maxSize, turned upright by its
     * EXIF rotation. Returns null if maxSize is not positive or the file cannot be decoded.
     */
    public static Bitmap decodeRotatedFile(String path, int maxSize) {
        if (maxSize <= 0) {
            return null;
        }
        try {
            int longest = readMaxDimension(path);
            if (longest <= 0) {
                return null;
            }
            // The largest power of two that still leaves at least maxSize.
            int sampleSize = 1;
            while (longest / (sampleSize * 2) >= maxSize) {
                sampleSize *= 2;
            }
            Bitmap b = decodeSampledFile(path, sampleSize);
            if (b == null) {
                return null;
            }
            Matrix m = new Matrix();
            int decodedLongest = Math.max(b.getWidth(), b.getHeight());
            if (decodedLongest > maxSize) {
                float scale = (float) maxSize / decodedLongest;
                m.postScale(scale, scale);
            }
            int rotation = readExifRotation(path);
            if (rotation != 0) {
                m.postRotate(rotation);
            }
            if (!m.isIdentity()) {
                Bitmap turned = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
                if (turned != b) {
                    b.recycle();
                }
                b = turned;
            }
            return b;
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Geometry and overlays for views
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Maps a copy of pts through matrix, or through its inverse when inverse is true. A matrix
     * that cannot be inverted leaves the copy unmapped. The caller's array is never changed.
     */
    public static float[] mapPointsWithMatrix(float[] pts, Matrix matrix, boolean inverse) {
        float[] out = pts.clone();
        Matrix m = matrix;
        if (inverse) {
            m = new Matrix();
            if (!matrix.invert(m)) {
                return out;
            }
        }
        m.mapPoints(out);
        return out;
    }

    /** Draws rect, given in image coordinates, through matrix as a closed outline. */
    public static void drawRectOutline(Canvas canvas, Rect rect, Matrix matrix, Paint paint) {
        float[] pts = {rect.left, rect.top, rect.right, rect.top, rect.right, rect.bottom,
                rect.left, rect.bottom};
        matrix.mapPoints(pts);
        Path path = new Path();
        path.moveTo(pts[0], pts[1]);
        path.lineTo(pts[2], pts[3]);
        path.lineTo(pts[4], pts[5]);
        path.lineTo(pts[6], pts[7]);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Draws icon centred on the image point (x, y) mapped through matrix, at a fixed screen size
     * whatever the zoom: a square of 2 * radiusDp density-independent pixels.
     */
    public static void drawScaledStamp(Canvas canvas, Bitmap icon, float x, float y,
            Matrix matrix, float radiusDp) {
        if (icon == null) {
            return;
        }
        float[] pt = {x, y};
        matrix.mapPoints(pt);
        float r = radiusDp * Resources.getSystem().getDisplayMetrics().density;
        canvas.drawBitmap(icon, null, new RectF(pt[0] - r, pt[1] - r, pt[0] + r, pt[1] + r),
                filterPaint());
    }

    /**
     * Selects, in mask, the area connected to start (4-neighbours) whose colours in image lie
     * within tolerance of the colour at start, on every channel. Selected pixels get the
     * selection colour; the rest of mask is left as it was. A start outside the image does
     * nothing.
     */
    public static void floodFill(Bitmap mask, Bitmap image, Point start, int tolerance) {
        if (mask == null || image == null || start == null) {
            return;
        }
        int w = Math.min(mask.getWidth(), image.getWidth());
        int h = Math.min(mask.getHeight(), image.getHeight());
        if (start.x < 0 || start.y < 0 || start.x >= w || start.y >= h) {
            return;
        }
        int[] pixels = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] maskPixels = new int[w * h];
        mask.getPixels(maskPixels, 0, w, 0, 0, w, h);
        boolean[] seen = new boolean[w * h];

        int seed = pixels[start.y * w + start.x];
        int[] stack = new int[1024];
        int top = 0;
        stack[top++] = start.y * w + start.x;
        seen[start.y * w + start.x] = true;
        while (top > 0) {
            int i = stack[--top];
            if (!isSimilar(pixels[i], seed, tolerance)) {
                continue;
            }
            maskPixels[i] = SELECTION_COLOR;
            int x = i % w;
            int y = i / w;
            // Neighbours are queued once each; room for all four is made first.
            if (top + 4 > stack.length) {
                int[] bigger = new int[stack.length * 2];
                System.arraycopy(stack, 0, bigger, 0, top);
                stack = bigger;
            }
            if (x > 0 && !seen[i - 1]) {
                seen[i - 1] = true;
                stack[top++] = i - 1;
            }
            if (x < w - 1 && !seen[i + 1]) {
                seen[i + 1] = true;
                stack[top++] = i + 1;
            }
            if (y > 0 && !seen[i - w]) {
                seen[i - w] = true;
                stack[top++] = i - w;
            }
            if (y < h - 1 && !seen[i + w]) {
                seen[i + w] = true;
                stack[top++] = i + w;
            }
        }
        mask.setPixels(maskPixels, 0, w, 0, 0, w, h);
    }

    private static boolean isSimilar(int c1, int c2, int tolerance) {
        return Math.abs(Color.alpha(c1) - Color.alpha(c2)) <= tolerance
                && Math.abs(Color.red(c1) - Color.red(c2)) <= tolerance
                && Math.abs(Color.green(c1) - Color.green(c2)) <= tolerance
                && Math.abs(Color.blue(c1) - Color.blue(c2)) <= tolerance;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Composed pictures
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * The picture fitted, centred, into a size x size square. frameType picks what fills the
     * rest of the square: 1 black, 2 a darkened, blurred close-up of the picture itself, any
     * other value white.
     */
    public static Bitmap renderFramedShape(Context context, int size, Bitmap src, int frameType) {
        Bitmap out = createEmptyBitmap(Math.max(1, size), Math.max(1, size));
        if (out == null || src == null) {
            return out;
        }
        size = out.getWidth();
        Canvas canvas = new Canvas(out);
        Paint paint = filterPaint();
        int w = src.getWidth();
        int h = src.getHeight();
        if (frameType == 2) {
            // The centre square shrunk to 1/16 and stretched back reads as a strong blur.
            int side = Math.min(w, h);
            int small = Math.max(1, size / 16);
            Bitmap tiny = createEmptyBitmap(small, small);
            if (tiny != null) {
                drawRegion(src, new Rect((w - side) / 2, (h - side) / 2, (w + side) / 2,
                        (h + side) / 2), tiny, new Rect(0, 0, small, small));
                canvas.drawBitmap(tiny, null, new Rect(0, 0, size, size), paint);
            }
            canvas.drawColor(0x60000000);
        } else {
            canvas.drawColor(frameType == 1 ? Color.BLACK : Color.WHITE);
        }
        float scale = (float) size / Math.max(w, h);
        float dw = w * scale;
        float dh = h * scale;
        canvas.drawBitmap(src, null,
                new RectF((size - dw) / 2, (size - dh) / 2, (size + dw) / 2, (size + dh) / 2), paint);
        return out;
    }

    /**
     * A width x height strip cell filled with fill.
     * @param src Picture shown in the cell; may be null.
     * @param align ALIGN_CENTER centres the picture in its area; other values put it at the
     *              area's top-left.
     * @param frac Frame around the picture area, as a fraction of the cell's shorter side.
     * @param caption Text under the picture, or null/empty for none. It is shrunk to fit the width
     *                and drawn white on a dark fill, black on a light one.
     * @param sizeMode 0 fits the whole picture in the area; other values fill the area, cropping
     *                 the picture's overflow.
     * @param captionSize Caption text size in pixels.
     * @param overlay Drawn stretched over the picture area; may be null.
     * @param selected Draws a highlight outline round the cell.
     * @param allowZoom False keeps a small picture at its own size instead of enlarging it.
     */
    public static Bitmap createFramedCaptionBitmap(Bitmap src, int align, int width, int height,
            float frac, String caption, int sizeMode, int captionSize, int fill, Bitmap overlay,
            boolean selected, boolean allowZoom) {
        width = Math.max(1, width);
        height = Math.max(1, height);
        Bitmap out = createFilledBitmap(width, height, fill);
        if (out == null) {
            return null;
        }
        Canvas canvas = new Canvas(out);
        Paint paint = filterPaint();
        int margin = (int) (Math.min(width, height) * frac);
        Rect area = new Rect(margin, margin, Math.max(margin, width - margin),
                Math.max(margin, height - margin));

        if (caption != null && caption.length() > 0 && captionSize > 0) {
            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setTextSize(captionSize);
            text.setTextAlign(Paint.Align.CENTER);
            text.setColor(isDark(fill) ? Color.WHITE : Color.BLACK);
            float textWidth = text.measureText(caption);
            if (textWidth > area.width() && textWidth > 0) {
                text.setTextSize(captionSize * area.width() / textWidth);
            }
            Paint.FontMetrics fm = text.getFontMetrics();
            int band = (int) Math.ceil(fm.descent - fm.ascent);
            area.bottom = Math.max(area.top, area.bottom - band);
            canvas.drawText(caption, area.exactCenterX(), area.bottom - fm.ascent, text);
        }

        if (src != null && area.width() > 0 && area.height() > 0) {
            float sx = (float) area.width() / src.getWidth();
            float sy = (float) area.height() / src.getHeight();
            float scale = (sizeMode == 0) ? Math.min(sx, sy) : Math.max(sx, sy);
            if (!allowZoom) {
                scale = Math.min(scale, 1f);
            }
            float dw = src.getWidth() * scale;
            float dh = src.getHeight() * scale;
            float left = area.left;
            float top = area.top;
            if (align == ALIGN_CENTER) {
                left += (area.width() - dw) / 2;
                top += (area.height() - dh) / 2;
            }
            canvas.save();
            canvas.clipRect(area);
            canvas.drawBitmap(src, null, new RectF(left, top, left + dw, top + dh), paint);
            canvas.restore();
        }

        if (overlay != null && area.width() > 0 && area.height() > 0) {
            canvas.drawBitmap(overlay, null, area, paint);
        }

        if (selected) {
            Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
            outline.setStyle(Paint.Style.STROKE);
            outline.setColor(HIGHLIGHT_COLOR);
            float stroke = Math.max(2, Math.min(width, height) / 20);
            outline.setStrokeWidth(stroke);
            canvas.drawRect(stroke / 2, stroke / 2, width - stroke / 2, height - stroke / 2,
                    outline);
        }
        return out;
    }

    /** Mostly transparent fills count as dark, since the strip behind them usually is. */
    private static boolean isDark(int color) {
        if (Color.alpha(color) < 128) {
            return true;
        }
        int luma = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color))
                / 1000;
        return luma < 128;
    }
}
