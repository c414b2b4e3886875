/*
 * Tests the filter, selection, art-filter and levels tools end to end. Each test gets a fresh
 * EditorDriver with the EULA accepted, opens a generated 60 by 40 PNG with two halves, and presses
 * a tool button. It then works the tool's option controls and checks pixels of workingBitmap,
 * pictureBitmap or currentImage. The point helpers use a 60 by 40 grid scaled to the working
 * bitmap's real size, so they hit the same spot even if the editor resizes the picture.
 */
package com.oblazo.wizardphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/** Filters, selection mask, art filters and levels, driven from the editor's tool buttons. */
@RunWith(RobolectricTestRunner.class)
public class FilterToolsTest {

    /**
     * The folder and the pictures written to it are removed after each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    EditorDriver driver;
    MainActivity activity;

    @Before
    public void start() {
        driver = new EditorDriver();
        activity = driver.activity;
        driver.acceptEula();
    }

    /** Opens a picture whose left half is one colour and right half another. */
    void open(int left, int right) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(left);
        // Columns 30 to 59 get the right colour, so any x below 30 keeps the left one.
        for (int y = 0; y < 40; y++) for (int x = 30; x < 60; x++) bitmap.setPixel(x, y, right);
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        driver.openPicture(file);
    }

    /** Idles twice: a task whose worker thread has not started yet is not seen busy at once. */
    void idle() throws Exception {
        driver.idle();
        Thread.sleep(50);
        driver.idle();
    }

    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        idle();
    }

    <T extends View> List<T> options(Class<T> type) {
        // Returns matches in pre-order, and the index-based helpers below depend on that order.
        return EditorDriver.views(activity.toolOptions, type, view -> true);
    }

    void clickOption(String text) throws Exception {
        // Clicks every option with this exact text, not just the first, and idles even when none
        // matches.
        for (TextView view : options(TextView.class)) if (view.getText().toString().equals(text)) view.performClick();
        idle();
    }

    void clickStripItem(String[] names, String name) throws Exception {
        // Assumes the options hold one ImageView per name, in the names array's order, with no
        // other image before them. An unknown name gives index -1 and throws.
        options(ImageView.class).get(Arrays.asList(names).indexOf(name)).performClick();
        idle();
    }

    /** Moves a slider of the tool as a drag would, and lets go of it. */
    void slide(int index, int progress) throws Exception {
        SeekBar bar = options(SeekBar.class).get(index);
        bar.setProgress(progress);
        // Calls the release callback by hand, as letting go of a drag would; setProgress alone
        // never reports the end of tracking.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
    }

    void tap(float x, float y) {
        // Scales grid units to bitmap pixels, so x = 8 on a 120-wide bitmap becomes 16. viewMatrix
        // then maps that bitmap point to view coordinates.
        float[] pt = {x * activity.workingBitmap.getWidth() / 60, y * activity.workingBitmap.getHeight() / 40};
        activity.superImageView.viewMatrix.mapPoints(pt);
        activity.superImageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pt[0], pt[1], 0));
        activity.superImageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, pt[0], pt[1], 0));
        // Uses a single driver idle, not the double idle above.
        driver.idle();
    }

    /** Red of the working bitmap at a point given in sixtieths of its width and fortieths of its height. */
    int red(float x, float y) {
        Bitmap b = activity.workingBitmap;
        // Reads red at (50, 20) on a 60 by 40 bitmap as pixel (50, 20), which lies in the right
        // half.
        return Color.red(b.getPixel((int) (x * b.getWidth() / 60), (int) (y * b.getHeight() / 40)));
    }

    int red(Bitmap b, int x, int y) {
        return Color.red(b.getPixel(x, y));
    }

    @Test
    public void filterFromTheStripIsPreviewedAndAppliedAsAHistoryStep() throws Exception {
        open(0xFF204080, 0xFF204080);
        click(R.id.btFilters);
        // Strip item ids are 1000 plus the filter's index in FILTER_NAMES; the test checks that
        // the new-item mark clears once the filter is tried.
        int id = 1000 + Arrays.asList(MainActivity.FILTER_NAMES).indexOf("invert");
        assertTrue(activity.isNewItem(id));
        clickStripItem(MainActivity.FILTER_NAMES, "invert");
        // Inverting 0xFF204080 subtracts each channel from 0xFF, which gives DF, BF and 7F, and
        // alpha stays FF.
        assertEquals(0xFFDFBF7F, activity.workingBitmap.getPixel(10, 10));
        assertFalse(activity.isNewItem(id));
        clickOption("Apply");
        // Apply commits the preview into pictureBitmap and leaves two history entries.
        assertEquals(2, activity.historyEntries.size());
        assertEquals(0xFFDFBF7F, activity.pictureBitmap.getPixel(10, 10));
    }

    @Test
    public void renderScriptFiltersComputeThroughTheShadows() throws Exception {
        open(0xFF646464, 0xFF969696);
        click(R.id.btFilters);
        Bitmap picture = activity.currentImage;
        int y = picture.getHeight() / 2;
        clickStripItem(MainActivity.FILTER_NAMES, "sharpen");
        // Stays 15 columns either side of the centre, away from the borders where neighbours are
        // missing. The check is five times the centre minus its four neighbours, clamped to
        // 0..255. On a 60-wide picture, x = 29 gives 500 - 100 - 150 - 100 - 100 = 50.
        for (int x = picture.getWidth() / 2 - 15; x < picture.getWidth() / 2 + 15; x++) {
            int sharp = 5 * red(picture, x, y) - red(picture, x - 1, y) - red(picture, x + 1, y) - red(picture, x, y - 1) - red(picture, x, y + 1);
            assertEquals(Math.max(0, Math.min(255, sharp)), red(activity.workingBitmap, x, y));
        }
        clickStripItem(MainActivity.FILTER_NAMES, "blur_x");
        // Column 5 lies far from the colour edge, so the horizontal blur leaves it unchanged, and
        // across the edge red must never fall from left to right.
        assertEquals(0xFF646464, activity.workingBitmap.getPixel(5, y));
        for (int x = picture.getWidth() / 2 - 15; x < picture.getWidth() / 2 + 15; x++)
            assertTrue(red(activity.workingBitmap, x, y) <= red(activity.workingBitmap, x + 1, y));
        clickStripItem(MainActivity.FILTER_NAMES, "gradSpectrum");
        Bitmap gradients = BitmapFactory.decodeResource(activity.getResources(), R.drawable.wizard_gradients);
        // Grey 0x64 is 100, and the test expects it to pick column 100 of the gradient resource's
        // first row.
        assertEquals(gradients.getPixel(100, 0), activity.workingBitmap.getPixel(5, y));
    }

    @Test
    public void adjustmentActsInsideThePaintedMaskOrEverywhereWithoutOne() throws Exception {
        open(0xFF646464, 0xFF646464);
        click(R.id.btSelection);
        // The picture is flat, so only the tapped mask can make (8, 20) and (50, 20) differ after
        // the third slider moves to 100.
        tap(8, 20);
        slide(2, 100);
        assertTrue(red(8, 20) > 200);
        assertEquals(100, red(50, 20));
        clickOption("Clear");
        // Uses 99 rather than 100 because setting the same progress again reports no change.
        slide(2, 99);
        assertTrue(red(50, 20) > 200);
    }

    @Test
    public void artFilterDithersToThePalette() throws Exception {
        open(0xFFC82828, 0xFFC82828);
        click(R.id.btArtFilters);
        clickStripItem(MainActivity.ART_NAMES, "Black/white");
        Bitmap b = activity.workingBitmap;
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        int white = 0;
        // Every pixel must be pure black or pure white, with no blend between them.
        for (int c : pixels) {
            assertTrue(c == Color.BLACK || c == Color.WHITE);
            if (c == Color.WHITE) white++;
        }
        // Red 200,40,40 (grey about 90) dithers to well under 60% white; an unclamped error runs to white.
        assertTrue(white + " of " + pixels.length, white > 0 && white < pixels.length * 6 / 10);
    }

    @Test
    public void levelsStretchFromTheLowToTheHighMark() throws Exception {
        open(0xFF646464, 0xFF969696);
        click(R.id.btLevels);
        // Levels starts stretched from the darkest to the lightest value, so 100 falls near 0 and
        // 150 reaches 255.
        assertTrue(red(10, 20) < 10);
        assertEquals(255, red(50, 20));

        // A flat picture has no range to stretch and stays as it is.
        clickOption("Cancel");
        open(0xFF818181, 0xFF818181);
        click(R.id.btLevels);
        // 0x81 is 129, and the flat picture keeps it unchanged.
        assertEquals(0x81, red(10, 20));
    }
}
