/*
 * Exercises the pack-based tools (stickers, overlays, borders) and the paint and red-eye tools by
 * touching the editor's views and reading pixels of the applied picture. start opens a 200 by 200
 * picture of one colour, pick opens a pack and a tile in the open pack dialog, and pixel samples
 * the result at fractions of its size. The later tests point the app at a local PackServer through
 * the packs.url system property and a newer pack list, and check download, use, uninstall and
 * failure handling. stopServer clears that property so that each test starts from the default.
 */
package com.oblazo.wizardphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import app.fonts.AppStorage;
import packserver.PackServer;

@RunWith(RobolectricTestRunner.class)
public class PackToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    EditorDriver driver;
    MainActivity activity;

    /**
     * The picture is one solid colour, so any pixel that changes shows where a tool drew.
     */
    void start(int color) throws Exception {
        driver = new EditorDriver();
        driver.acceptEula();
        driver.openPicture(EditorDriver.writePicture(tmp.newFile(), 200, 200, color));
        activity = driver.activity;
    }

    static List<View> views(View view, int id) {
        return EditorDriver.views(view, View.class, found -> found.getId() == id);
    }

    /** Opens the pack at position of the open pack dialog; picks its tile when tile >= 0. */
    View pick(int position, int tile) {
        // Each child of loList is one pack; clicking its main row opens the pack and shows its
        // tiles.
        View item = ((ViewGroup) activity.editParams.dialog.findViewById(R.id.loList)).getChildAt(position);
        item.findViewById(R.id.loListItemMain).performClick();
        driver.idle();
        // A negative tile only opens the pack, which the failure tests use to look at a pack
        // without choosing anything.
        if (tile >= 0) views(item, R.id.loImage).get(tile).performClick();
        driver.idle();
        return item;
    }

    /** The pixel of the current picture at fractions of its width and height. */
    int pixel(float x, float y) {
        Bitmap picture = activity.pictureBitmap;
        // The fractions are scaled by size minus one, so 1 maps to the last pixel; on a 1200 wide
        // picture, .5 gives column 599.
        return picture.getPixel((int) (x * (picture.getWidth() - 1)), (int) (y * (picture.getHeight() - 1)));
    }

    @Test
    public void stickerFromABundledPackIsBakedAtTheCentre() throws Exception {
        start(Color.WHITE);
        driver.click(R.id.btnStickers);
        // Opening the stickers writes pack0b into the packs folder before any pick.
        assertTrue(new File(AppStorage.getPacksDir(), "pack0b").isFile());
        pick(0, 1);
        driver.click(R.id.btnApply);
        assertEquals(0xFFFB8C00, pixel(.5f, .5f));
        // The corner keeps the base colour, so the sticker was drawn at the centre and not over
        // the whole picture.
        assertEquals(Color.WHITE, pixel(.02f, .02f));
        // Applying the sticker adds one history entry after the opened picture.
        assertEquals(2, activity.historyEntries.size());
    }

    @Test
    public void stickerTurnsWithTwoFingersAfterTheFirstOneLifts() throws Exception {
        start(Color.WHITE);
        driver.click(R.id.btnStickers);
        pick(0, 1);
        SuperImageView view = activity.superImageView;
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        EditorDriver.touch(view, MotionEvent.ACTION_DOWN, 0, new int[] {0}, x - 100, y);
        EditorDriver.touch(view, MotionEvent.ACTION_POINTER_DOWN, 1, new int[] {0, 1}, x - 100, y, x + 100, y);
        // Finger 0 lifts while finger 1 stays, and a new finger 2 comes down where finger 0 was,
        // so the gesture has to rebuild its state from the new pair.
        EditorDriver.touch(view, MotionEvent.ACTION_POINTER_UP, 0, new int[] {0, 1}, x - 100, y, x + 100, y);
        EditorDriver.touch(view, MotionEvent.ACTION_POINTER_DOWN, 1, new int[] {1, 2}, x + 100, y, x - 100, y);
        EditorDriver.touch(view, MotionEvent.ACTION_MOVE, 0, new int[] {1, 2}, x + 100, y, x - 100, y);
        // The line from finger 1 to finger 2 turns from pointing left to pointing up, a quarter
        // turn; abs allows either sign convention.
        EditorDriver.touch(view, MotionEvent.ACTION_MOVE, 0, new int[] {1, 2}, x, y + 100, x, y - 100);
        assertEquals(90, Math.abs(view.stickerRotation), 1);
    }

    @Test
    public void overlayIsBakedOverTheFrameAndAsATintedLayer() throws Exception {
        start(Color.BLACK);
        driver.click(R.id.btnOverlays);
        pick(0, 5);
        driver.click(R.id.btnMode);
        driver.click(R.id.btnApply);
        int c = pixel(.5f, .5f);
        // The hex colour is the failure message, so a wrong pixel can be seen at once.
        assertTrue(Integer.toHexString(c), Color.green(c) > 0x50 && Color.red(c) < 0x40);
        assertEquals(Color.BLACK, pixel(.02f, .02f));

        // In layer mode the Hue slider turns the layer's green to magenta.
        driver.click(R.id.btnOverlays);
        pick(0, 5);
        // Sliding Hue to 360 before applying changes the overlay's green so that red ends up above
        // green.
        driver.slide("Hue", 360);
        driver.click(R.id.btnApply);
        c = pixel(.5f, .5f);
        assertTrue(Integer.toHexString(c), Color.red(c) > Color.green(c));
    }

    @Test
    public void builtInBorderIsDrawnAndApplied() throws Exception {
        start(Color.BLACK);
        driver.click(R.id.btnBorders);
        View pack = views(activity.toolOptions, R.id.loListItemMain).get(0);
        pack.performClick();
        driver.idle();
        List<View> cells = views(activity.toolOptions, R.id.loImage);
        // The first built-in border pack shows 12 cells, and the first one must be visible before
        // it is clicked.
        assertEquals(12, cells.size());
        assertTrue(cells.get(0).isShown());
        cells.get(0).performClick();
        driver.idle();
        driver.click(R.id.btnApply);
        // The left edge is white from the border, while the centre keeps the black picture.
        assertEquals(Color.WHITE, pixel(0, .5f));
        assertEquals(Color.BLACK, pixel(.5f, .5f));
    }

    void drag(float x0, float x1, float y) {
        // All three events share one down time and are 10 ms apart with a single pointer, which is
        // a plain one-finger stroke.
        long t = SystemClock.uptimeMillis();
        SuperImageView view = activity.superImageView;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y, 0));
        driver.idle();
    }

    @Test
    public void paintStrokeSurvivesUndoRedoAndIsApplied() throws Exception {
        start(Color.GRAY);
        driver.click(R.id.btnPaint);
        SuperImageView view = activity.superImageView;
        drag(view.getWidth() / 2f - 20, view.getWidth() / 2f + 20, view.getHeight() / 2f);
        driver.click(R.id.btnUndo);
        driver.click(R.id.btnRedo);
        driver.click(R.id.btnApply);
        // The centre must hold the stroke colour after undo and redo, which shows that redo
        // brought the stroke back before it was applied.
        assertEquals(0xFFFFFF00, pixel(.5f, .5f));
    }

    @Test
    public void randomColourEffectStampsEachItemInItsOwnColourThroughUndoAndRedo() throws Exception {
        start(Color.GRAY);
        driver.click(R.id.btnPaint);
        driver.slide("Texture", 1);
        driver.slide("Effect", 4);
        SuperImageView view = activity.superImageView;
        float y = view.getHeight() / 2f;
        // Three stamps in one stroke: a brush effect adds at most one item per 200 ms.
        EditorDriver.touch(view, MotionEvent.ACTION_DOWN, 0, new int[] {0}, view.getWidth() * .4f, y);
        for (float x : new float[] {.5f, .6f}) {
            // Each wait is over the 200 ms gap, so the two moves add a second and a third stamp.
            Thread.sleep(250);
            EditorDriver.touch(view, MotionEvent.ACTION_MOVE, 0, new int[] {0}, view.getWidth() * x, y);
        }
        // The live layer is copied now so that it can be compared after undo and redo.
        Bitmap live = view.historyBitmap.copy(Bitmap.Config.ARGB_8888, false);
        int[] low = {255, 255, 255}, high = {0, 0, 0};
        for (int py = 0; py < live.getHeight(); py++)
            for (int px = 0; px < live.getWidth(); px++) {
                int c = live.getPixel(px, py);
                // Pixels with alpha of 40 or less are skipped, so the transparent background does
                // not widen the ranges.
                for (int channel = 0; channel < 3 && Color.alpha(c) > 40; channel++) {
                    // Channel 0 shifts by 16 (red), 1 by 8 (green) and 2 by 0 (blue).
                    int value = c >> (16 - 8 * channel) & 0xFF;
                    low[channel] = Math.min(low[channel], value);
                    high[channel] = Math.max(high[channel], value);
                }
            }
        // A spread above 30 in any channel shows that the stamps did not all get one colour.
        assertTrue(high[0] - low[0] > 30 || high[1] - low[1] > 30 || high[2] - low[2] > 30);
        driver.click(R.id.btnUndo);
        driver.click(R.id.btnRedo);
        // sameAs needs identical pixels, so redo has to restore each stamp's colour and not pick
        // new ones.
        assertTrue(live.sameAs(view.historyBitmap));
    }

    @Test
    public void redEyeTurnsRedGreyUnderTheCrossHair() throws Exception {
        start(0xFFE01010);
        driver.click(R.id.btnRedEye);
        driver.click(R.id.btnEye);
        driver.click(R.id.btnApply);
        int fixed = 0;
        // The centre column is sampled every hundredth of the height, and more than ten fixed
        // samples show a patch that is not just a few stray pixels.
        for (float y = 0; y <= 1; y += .01f) if (pixel(.5f, y) == 0xFF101010) fixed++;
        assertTrue(fixed > 10);
        // Pixels away from the cross hair keep the original red.
        assertEquals(0xFFE01010, pixel(.02f, .02f));
    }

    PackServer server;

    /**
     * Only the tests that started a server stop it, and the property is cleared so that a later
     * test does not reach a closed port.
     */
    @After
    public void stopServer() {
        if (server != null) server.stop();
        System.clearProperty("packs.url");
    }

    /**
     * Starts the pack server stand-in with a newer list that adds stickers pack 1 (served, mono
     * green), pack 2 (not served) and borders pack 3 (served, but no picture), lets a day pass and
     * opens the stickers on the new list.
     */
    void openStickersAfterUpdate() throws Exception {
        start(Color.BLACK);
        File folder = tmp.newFolder();
        // The bundled pack list is the base; its last entry is dropped, and a new "date" entry is
        // appended after the added packs.
        JSONArray list = new JSONArray(AppStorage.readRawText(activity, R.raw.packs));
        list.remove(list.length() - 1);
        // The three-pack template shares every field but id and name, and the colour is inserted
        // as the decimal form of the int 0xFF00C000.
        String pack = "{'type': 'stickers', 'updated': 20250101, 'count': 4, 'cols': 2, 'mono': 1, 'color': '" + 0xFF00C000 + "', ";
        list.put(new JSONObject(pack + "'id': 1, 'name': 'Green'}")).put(new JSONObject(pack + "'id': 2, 'name': 'Gone'}"));
        list.put(new JSONObject("{'type': 'borders', 'updated': 20250101, 'count': 1, 'cols': 1, 'id': 3, 'name': 'Broken', 'list': '[{}]'}"));
        // pack3b.png is served as text, so it is downloaded but cannot be decoded.
        Files.write(new File(folder, "pack3b.png").toPath(), "not a picture".getBytes());
        list.put(new JSONObject("{'id': 99999, 'type': 'date', 'name': 'date', 'date': 20250101}"));
        Files.write(new File(folder, "packs.txt").toPath(), list.toString().getBytes());
        // Only pack 1 gets its two pictures; pack 2 has no files, so requests for it fail.
        EditorDriver.writePicture(new File(folder, "pack1b.png"), 128, 128, Color.WHITE);
        EditorDriver.writePicture(new File(folder, "pack1m.png"), 64, 64, Color.WHITE);
        server = new PackServer(folder);
        System.setProperty("packs.url", server.url());
        driver.click(R.id.btnStickers);
        driver.click(R.id.btnCancel);
        // A checkDate of 0 makes the next opening of the stickers act as if a day has passed since
        // the last check.
        activity.getSharedPreferences("PackManager", Context.MODE_PRIVATE).edit().putLong("checkDate", 0).commit();
        driver.click(R.id.btnStickers);
        driver.click(R.id.btnCancel);
        driver.click(R.id.btnStickers);
    }

    @Test
    public void packFromTheServerIsDownloadedUsedAndUninstalled() throws Exception {
        openStickersAfterUpdate();
        // Position 1 is the Green pack from the new list, and tile 2 is one of its four stickers.
        View item = pick(1, 2);
        File big = new File(AppStorage.getPacksDir(), "pack1b");
        assertTrue(big.isFile());
        // A full progress bar shows that the download finished before the tile was used.
        assertEquals(100, ((ProgressBar) item.findViewById(R.id.loListItemDownloadProgress)).getProgress());
        driver.click(R.id.btnApply);
        // The served pictures are plain white and the pack is mono, so the centre takes the pack's
        // colour, 0xFF00C000.
        assertEquals(0xFF00C000, pixel(.5f, .5f));
        item.findViewById(R.id.loListItemUninstallButton).performClick();
        assertFalse(big.exists());
    }

    @Test
    public void brokenDownloadInstallsNothing() throws Exception {
        openStickersAfterUpdate();
        // Position 2 is the pack with no served files, so only its opening is tried.
        View item = pick(2, -1);
        assertFalse(new File(AppStorage.getPacksDir(), "pack2b").exists());
        // A failed download leaves the pack with no tiles.
        assertTrue(views(item, R.id.loImage).isEmpty());

        // A connection that drops midway leaves no partial pack behind.
        try (ServerSocket dropping = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try {
                    while (true) try (Socket socket = dropping.accept()) {
                        socket.getInputStream().read(new byte[4096]);
                        // Each connection gets headers and one 5-byte chunk with no closing chunk,
                        // and the socket then closes, so the body ends midway.
                        socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\n12345\r\n".getBytes());
                    }
                } catch (IOException closed) {
                }
            }).start();
            // Changing packs.url sends the next download of the same pack to the dropping socket.
            System.setProperty("packs.url", "http://127.0.0.1:" + dropping.getLocalPort());
            driver.click(R.id.btnCancel);
            driver.click(R.id.btnStickers);
            pick(2, -1);
        }
        assertFalse(new File(AppStorage.getPacksDir(), "pack2b").exists());
    }

    @Test
    public void borderPackThatCannotBeDecodedLeavesThePictureAsItWas() throws Exception {
        openStickersAfterUpdate();
        driver.click(R.id.btnCancel);
        driver.click(R.id.btnBorders);
        // Index 4 in the border list is the pack whose picture cannot be decoded.
        views(activity.toolOptions, R.id.loListItemMain).get(4).performClick();
        driver.idle();
        // The undecodable file is still installed, and its cell gets a drawable.
        assertTrue(new File(AppStorage.getPacksDir(), "pack3b").isFile());
        ImageView cell = (ImageView) views(activity.toolOptions, R.id.loImage).get(0);
        assertTrue(cell.getDrawable() != null);
        cell.performClick();
        driver.idle();
        driver.click(R.id.btnApply);
        // Applying that border leaves the corner black, so the picture is unchanged.
        assertEquals(Color.BLACK, pixel(.02f, .02f));
    }
}
