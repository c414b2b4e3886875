/*
 * Opens a generated picture in MainActivity through EditorDriver and then works the text, caption,
 * picture-overlay, framed-shape and colour tools by clicking visible labels and dialog buttons.
 * After Apply it checks the pixels baked into pictureBitmap, along with historyEntries and
 * textStyle. editorWith fills the shared driver and activity fields that clickText and typeText
 * depend on, so it, or the same three steps, must run first. The assertions take the opened
 * picture to be 1200 pixels across, whether the file is 300 or 400 wide. Pixel colours are
 * compared exactly, so anti-aliased edge pixels never count.
 */
package com.oblazo.wizardphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.fonts.AppStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

/** Text, caption, picture overlay, framed shape and colour picking, driven from the editor. */
@RunWith(RobolectricTestRunner.class)
public class TextToolsTest {

    /**
     * Every picture file comes from here and is deleted after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Both fields stay null until editorWith or a test sets them; the helpers below read them.
     */
    EditorDriver driver;
    MainActivity activity;

    /**
     * Starts the editor, accepts the EULA and opens a width by height picture filled with color;
     * the returned driver is the one also kept in the field.
     */
    EditorDriver editorWith(int width, int height, int color) throws Exception {
        driver = new EditorDriver();
        activity = driver.activity;
        driver.acceptEula();
        driver.openPicture(EditorDriver.writePicture(folder.newFile(), width, height, color));
        return driver;
    }

    /** Clicks the first text view under root whose text is label. */
    void clickText(String label) {
        // anyMatch stops at the first match whose performClick returns true, meaning it had a
        // click listener, so a matching but unclickable view is passed over. If nothing is
        // clicked, the assertion fails with the label as its message.
        assertTrue(label, EditorDriver.views(activity.getWindow().getDecorView(), TextView.class,
                view -> view.getText().toString().equals(label)).stream().anyMatch(View::performClick));
        // Runs the work posted by the click before the caller checks the result.
        driver.idle();
    }

    @Test
    public void framedShapeIsAppliedSquare() throws Exception {
        editorWith(400, 200, Color.RED);
        clickText("Square");
        clickText("Black");
        clickText("Apply");
        Bitmap result = activity.pictureBitmap;
        // A 400 by 200 picture must come back square, with a black frame at the top middle and red
        // still at the centre.
        assertEquals(result.getWidth(), result.getHeight());
        assertEquals(Color.BLACK, result.getPixel(result.getWidth() / 2, 2));
        assertEquals(Color.RED, result.getPixel(result.getWidth() / 2, result.getHeight() / 2));
        // One Apply leaves exactly two history entries.
        assertEquals(2, activity.historyEntries.size());
    }

    /** Types into the open input dialog and presses OK. */
    void typeText(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etHeight)).setText(text);
        dialog.findViewById(R.id.positiveButton).performClick();
        driver.idle();
    }

    /**
     * Counts exact matches of color over every column of rows top up to bottom, excluding bottom;
     * a bottom past the bitmap height makes getPixel throw.
     */
    int countPixels(Bitmap bitmap, int color, int top, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (bitmap.getPixel(x, y) == color) count++;
        return count;
    }

    @Test
    public void textIsBakedWithItsStyleAndTheStyleIsKept() throws Exception {
        editorWith(400, 400, Color.BLUE);
        clickText("Text");
        typeText("HELLO");
        clickText("Colour");
        Dialog colors = ShadowDialog.getLatestDialog();
        ((EditText) colors.findViewById(R.id.etRed)).setText("255");
        ((EditText) colors.findViewById(R.id.etGreen)).setText("0");
        ((EditText) colors.findViewById(R.id.etBlue)).setText("0");
        colors.findViewById(R.id.positiveButton).performClick();
        // Zero contour and zero shadow leave only the fill, keeping the text pixels pure red.
        driver.slide("Contour", 0);
        driver.slide("Shadow/glow", 0);
        // Before Apply the text is not yet in workingBitmap.
        assertEquals(0, countPixels(activity.workingBitmap, Color.RED, 0, 1200));
        clickText("Apply");
        Bitmap result = activity.pictureBitmap;
        int red = countPixels(result, Color.RED, 0, 1200);
        assertTrue(red > 200);
        // All red pixels lie in the first 140 rows, so the text sits at the top.
        assertEquals(red, countPixels(result, Color.RED, 0, 140));
        // Centred: about as much of the text right of the middle as left of it.
        int right = countPixels(Bitmap.createBitmap(result, 600, 0, 600, 140), Color.RED, 0, 140);
        // For example, red = 1000 requires |1000 - 2 * right| < 200, so right must fall between
        // 400 and 600.
        assertTrue(right + " of " + red, Math.abs(red - 2 * right) < red / 5);
        assertEquals(2, activity.historyEntries.size());
        // A fresh activity still has red as its text colour, so the style outlived the first
        // activity.
        assertEquals(Color.RED, new EditorDriver().activity.textStyle.textColor);
    }

    @Test
    public void captionIsBakedAtTheTop() throws Exception {
        editorWith(300, 300, Color.GRAY);
        clickText("Caption");
        SuperImageView view = activity.superImageView;
        float[] point = {600, 100};
        // Maps the picture point (600, 100), near the top middle, into view coordinates for the
        // touch.
        view.viewMatrix.mapPoints(point);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        // A DOWN and an UP at the same spot 50 ms apart make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point[0], point[1], 0));
        // Runs callbacks the tap posted with a delay, so the input dialog is open before typing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        typeText("TOP");
        clickText("Apply");
        Bitmap result = activity.pictureBitmap;
        assertTrue(countPixels(result, Color.WHITE, 0, 400) > 500);
        assertTrue(countPixels(result, Color.BLACK, 0, 400) > 500);
        // 1200 times 400 rows means every pixel in rows 400 to 800 is still gray, so the caption
        // stays above row 400.
        assertEquals(1200 * 400, countPixels(result, Color.GRAY, 400, 800));
    }

    @Test
    public void overlayIsBakedInsideThePaintedSelection() throws Exception {
        editorWith(400, 400, Color.BLUE);
        // The selection, painted with the Selection tool's brush and applied: a disc at the left edge.
        clickText("Selection");
        SuperImageView view = activity.superImageView;
        // With the brush centred at the left edge, this pen size makes the selection reach x =
        // 450.
        view.setPenSize(450);
        float[] point = {0, 600};
        view.viewMatrix.mapPoints(point);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, point[0], point[1], 0));
        clickText("Apply");
        clickText("Picture");
        // The Picture tool starts a picker activity, and receiveResult answers it with the red
        // overlay file.
        Intent request = shadowOf(activity).getNextStartedActivity();
        File overlay = EditorDriver.writePicture(folder.newFile(), 400, 400, Color.RED);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(overlay)));
        driver.idle();
        driver.pressMenu(R.id.action_ok);
        assertEquals(225, activity.currentTool);
        clickText("Inside selection");
        clickText("Apply");
        Bitmap result = activity.pictureBitmap;
        // The overlay covers 150..1050; the selection reaches x = 450.
        assertTrue(Color.red(result.getPixel(300, 600)) > 240);
        assertEquals(Color.BLUE, result.getPixel(800, 600));
        // At x = 300 the pixel is inside both the overlay and the selection, so it is red. At x =
        // 800 it is in the overlay but outside the selection, and at x = 60 it is in the selection
        // but left of the overlay at 150, so both stay blue.
        assertEquals(Color.BLUE, result.getPixel(60, 600));
    }

    @Test
    public void colourIsPickedFromThePixelUnderTheCross() throws Exception {
        // A blue picture with a green square in its middle.
        Bitmap picture = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        Paint green = new Paint();
        green.setColor(Color.GREEN);
        // The green square covers 150 to 250, so only the picture's middle is green.
        new Canvas(picture).drawRect(150, 150, 250, 250, green);
        File file = folder.newFile("picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        driver = new EditorDriver();
        activity = driver.activity;
        driver.acceptEula();
        driver.openPicture(file);
        clickText("Text");
        typeText("A");
        clickText("Pick colour");
        Dialog dialog = ShadowDialog.getLatestDialog();
        View picker = dialog.findViewById(R.id.ivColorPicker);
        // The picker is drawn once into a throwaway bitmap before OK, and the expected colour
        // depends on this. Green can only come from the centre of the picture, so the cross must
        // start there.
        picker.draw(new Canvas(Bitmap.createBitmap(picker.getWidth(), picker.getHeight(), Bitmap.Config.ARGB_8888)));
        dialog.findViewById(R.id.positiveButton).performClick();
        assertEquals(Color.GREEN, activity.textStyle.textColor);
    }

    @Test
    public void gradientFillIsDrawnIntoTheText() throws Exception {
        editorWith(400, 400, Color.BLUE);
        clickText("Text");
        typeText("HELLO");
        clickText("Gradient");
        // OK without any change accepts the first preset.
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        clickText("Apply");
        // The first preset runs orange to violet; the text colour is white.
        int orange = 0;
        for (int y = 0; y < 60; y++)
            for (int x = 0; x < 400; x++) {
                int c = activity.pictureBitmap.getPixel(x, y);
                if (Color.red(c) > 200 && Color.blue(c) < 100) orange++;
            }
        // White text (255, 255, 255) and the blue background (0, 0, 255) both fail the red-high,
        // blue-low test, so these pixels can only come from the gradient.
        assertTrue(orange > 50);
    }

    @Test
    public void fontIsPickedFromTheUserFolderAndTheManagerOpens() throws Exception {
        editorWith(400, 400, Color.BLUE);
        Files.copy(new File("src/main/assets/fonts/impact.ttf").toPath(),
                new File(AppStorage.getFontDir(), "Mine.ttf").toPath());
        clickText("Text");
        typeText("A");
        clickText("Font");
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView grid = dialog.findViewById(R.id.gridViewFonts);
        // A row recycled for a font whose preview is not ready shows nothing, and that preview,
        // finished after the row went back to its first font, does not land on it. The last two
        // fonts lie below the grid's first screen, so no other preview task touches them.
        int last = grid.getAdapter().getCount() - 1;
        FontPickerDialog.FontItem first = (FontPickerDialog.FontItem) grid.getAdapter().getItem(last);
        FontPickerDialog.FontItem second = (FontPickerDialog.FontItem) grid.getAdapter().getItem(last - 1);
        // Only the last font has a ready preview; the one before it does not.
        first.preview = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        View row = grid.getAdapter().getView(last, null, grid);
        ImageView image = row.findViewById(R.id.item_image);
        grid.getAdapter().getView(last - 1, row, grid);
        // Recycling the row for a font with no preview must clear the image instead of leaving the
        // previous font's preview.
        assertNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        grid.getAdapter().getView(last, row, grid);
        // Lets the preview task for the second font finish after the row has returned to the first
        // font.
        driver.idle();
        assertTrue(second.preview != null);
        // The late preview must not replace the first font's preview in the row.
        assertSame(first.preview, ((BitmapDrawable) image.getDrawable()).getBitmap());
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((FontPickerDialog.FontItem) grid.getAdapter().getItem(i)).name.equals("Mine"))
                grid.getAdapter().getView(i, null, grid).performClick();
        assertEquals("Mine.ttf", activity.textStyle.fontFilename);
        // A font chosen from a file must leave fontId at -1 and be known only by its file name.
        assertEquals(-1, activity.textStyle.fontId);
        clickText("Font");
        ShadowDialog.getLatestDialog().findViewById(R.id.llFontManager).performClick();
        // The font manager link must start the FontManager activity.
        assertEquals(FontManager.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
