/*
 * Reduces a bitmap to a fixed palette by error diffusion: each pixel becomes the nearest palette
 * colour under a weighted RGB distance, and the difference is pushed onto pixels not yet visited.
 * Int palettes become Rgb arrays through toRgbArray. The static clampValues flag is set by each
 * dither call and decides whether Rgb arithmetic clamps; it is shared by all callers and stays set
 * afterwards.
 */
package com.oblazo.wizardphotoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

public abstract class ArtFilterPresets {

/**
 * Read by the three-int Rgb constructor, and so by plus, minus and scale. The static palettes
 * below are built while it is still false.
 */
public static boolean clampValues;

public static int[] duoTone = {-13484999, -2897503};
public static int[] basicPalette = {-16777216, -16777000, -16776961, -2621440, -65536, -2621224, -65281, -16721920, -16711936, -16721704, -16711681, -2566144, -256, -2565928, -1};
public static int[] mutedPalette = {-16777216, -10329502, -7763575, -5395027, -1, -6336956, -3441035, -9612270, -6199236, -3550073, -6626661, -10704034, -9781306, -7831861, -11516517, -6269021};
public static int[] pastelPalette = {-1792398, -4690096, -9158855, -12638158, -6412235, -1754300, -290261, -6302, -10238387, -13470907, -15123137, -11573375, -5259310, -1, -13833996, -16481071};
public static int[] warmPalette = {-15914171, -14664618, -11252120, -7509638, -3112615, -21922, -11101, -4906};

static class Rgb {
	int red;
	int green;
	int blue;
    public int clampByte(int c) {
    	return Math.max(0, Math.min(255, c));}
    public int clampIfEnabled(int c) {
    	if (clampValues) { return clampByte(c);} else return c;}
    public Rgb(int r, int g, int b) {
    	red = clampIfEnabled(r);
    	green = clampIfEnabled(g);
    	blue = clampIfEnabled(b);}
    /**
     * Unpacks a colour int and drops alpha. It never clamps, because each masked channel is
     * already within 0..255.
     */
    public Rgb(int c) {
    	red = (c >> 16) & 255;
    	green = (c >> 8) & 255;
    	blue = (c) & 255;}
    /**
     * With clamping off, results may leave 0..255 while error accumulates; toColor clamps them at
     * output.
     */
    public Rgb plus(Rgb c) {return new Rgb(red+c.red, green+c.green, blue+c.blue);}
    public Rgb scale(double s) {return new Rgb((int) (red*s), (int) (green*s), (int) (blue*s));}
    public Rgb minus(Rgb c) {return new Rgb(red-c.red, green-c.green, blue-c.blue);}
    public int toColor() {return Color.rgb(clampByte(red), clampByte(green), clampByte(blue));}
}
public static Rgb[] cornerPalette = new Rgb[] {
   new Rgb(0,0,0),
   new Rgb(0,0,255),
   new Rgb(0,255,0),
   new Rgb(0,255,255),
   new Rgb(255,0,0),
   new Rgb(255,0,255),
   new Rgb(255,255,0),
   new Rgb(255,255,255)
};
/**
 * Three levels per channel, with red changing slowest and blue fastest: 27 entries.
 */
public static Rgb[] colorCube = new Rgb[] {
  new Rgb(0,0,0),
  new Rgb(0,0,127),
  new Rgb(0,0,255),
  new Rgb(0,127,0),
  new Rgb(0,127,127),
  new Rgb(0,127,255),
  new Rgb(0,255,0),
  new Rgb(0,255,127),
  new Rgb(0,255,255),
  new Rgb(127,0,0),
  new Rgb(127,0,127),
  new Rgb(127,0,255),
  new Rgb(127,127,0),
  new Rgb(127,127,127),
  new Rgb(127,127,255),
  new Rgb(127,255,0),
  new Rgb(127,255,127),
  new Rgb(127,255,255),
  new Rgb(255,0,0),
  new Rgb(255,0,127),
  new Rgb(255,0,255),
  new Rgb(255,127,0),
  new Rgb(255,127,127),
  new Rgb(255,127,255),
  new Rgb(255,255,0),
  new Rgb(255,255,127),
  new Rgb(255,255,255),
};
static public Rgb[] blackWhite = new Rgb[] {
  new Rgb(0,0,0),
  new Rgb(255,255,255)
};
static public Rgb[] threeGray = new Rgb[] {
  new Rgb(0,0,0),
  new Rgb(127,127,127),
  new Rgb(255,255,255)
};
static public Rgb[] fiveGray = new Rgb[] {
  new Rgb(0,0,0),
  new Rgb(63,63,63),
  new Rgb(127,127,127),
  new Rgb(191,191,191),
  new Rgb(255,255,255)
};
static public Rgb[] nineGray = new Rgb[] {
  new Rgb(0,0,0),
  new Rgb(31,31,31),
  new Rgb(63,63,63),
  new Rgb(95,95,95),
  new Rgb(127,127,127),
  new Rgb(159,159,159),
  new Rgb(191,191,191),
  new Rgb(223,223,223),
  new Rgb(255,255,255)
};
/**
 * Weights red and blue by the pair's mean red, and uses longs so the products stay exact. Black
 * against white gives rmean 127 and terms 162308 + 260100 + 162562, with a root of about 764.8.
 */
static public double colorDistance(Rgb cx, Rgb cy) {
  long rmean = ((long) cx.red + cy.red) / 2;
  long r = (long) cx.red - cy.red;
  long g = (long) cx.green - cy.green;
  long b = (long) cx.blue - cy.blue;
  return Math.sqrt((((512L+rmean)*r*r)>>8) + 4 * g * g + (((767L-rmean)*b*b) >> 8));
}
/**
 * Strict < keeps the earlier entry on ties, and an empty palette throws at colors[0].
 */
static private Rgb nearestColor(Rgb color, Rgb[] colors) {
  Rgb nearest = colors[0];
  for (Rgb c : colors) {
    if (colorDistance(c,  color) < colorDistance(nearest, color))
        nearest = c;
  }
  return nearest;
}
public static Rgb rgbOf(int c) {return new Rgb(Color.red(c), Color.green(c), Color.blue(c));}
public static Rgb[] toRgbArray(int[] colors) {
	Rgb[] p = new Rgb[colors.length];
	for (int i = 0, j = colors.length; i < j; i++) p[i] = rgbOf(colors[i]);
	return p;
}

/**
 * Returns a new bitmap of the same size, or null on cancel, in which case the final closeDialog
 * message is skipped; task may be null. Pixels are first copied into an h×w Rgb grid so diffused
 * error can be added before each one is quantized.
 */
static public Bitmap dither(Context context, ProgressTask task, Bitmap bitmap, Rgb[] palette, boolean clampToSystem) {
	if (task != null)
		task.sendProgressMessage("showPercent", context.getResources().
				getString(R.string.processing));
	clampValues = clampToSystem;
	// Create output bitmap
	int h = bitmap.getHeight();
	int w = bitmap.getWidth();
	Bitmap dst = BitmapUtils.createEmptyBitmap(w, h);
	// Load scratch array
	Rgb pixels[][] = new Rgb[h][w];
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++)
			pixels[y][x] = new Rgb(bitmap.getPixel(x, y));
	// Start processing
  for (int y = 0; y < bitmap.getHeight(); y++) {
    if (task != null && task.isCancelled())
        return null;
    // Reports every 16 rows; with h = 200, row 16 sends 8.
    if (task != null && (y & 15) == 0)
       	task.sendProgressMessage("updateProgress",
    			Integer.toString((int)((float)y * 100.0 / (float)h)));
    for (int x = 0; x < bitmap.getWidth(); x++) {
      Rgb pixel = pixels[y][x];
      Rgb newpixel = nearestColor(pixel, palette);
      dst.setPixel(x, y, newpixel.toColor());
      // With black and white as the palette, red 100 becomes black and the right neighbour gains
      // (int)(100×7/16) = 43 red, since scale truncates.
      Rgb error = pixel.minus(newpixel);
      // Spread error among neighbors
      if(x + 1 < w)
        pixels[y][x + 1] = pixels[y][x + 1].plus(error.scale(7.0/16.0));
      if(x - 1 >= 0 && y + 1 < h)
        pixels[y + 1][x - 1] = pixels[y + 1][x - 1].plus(error.scale(3.0/16.0));
      if(y + 1 < h)
        pixels[y + 1][x] = pixels[y + 1][x].plus(error.scale(5.0/16.0));
      if(x + 1 < w && y + 1 < h)
        pixels[y + 1][x + 1] = pixels[y + 1][x + 1].plus(error.scale(1.0/16.0));
    }
  }
  if (task != null)
		task.sendProgressMessage("closeDialog",	"");
  return dst;
}
}
