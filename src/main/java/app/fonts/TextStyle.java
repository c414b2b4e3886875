/*
 * Holds one text style for the editor: font, colours, shadow, contour, alignment and a one-colour
 * or gradient fill, and converts it to and from JSON. The constructor fills a fixed table of 36
 * bundled fonts and 24 gradient colour presets, loads preset 0 and applies default values.
 * getFontPath maps a font id to an asset path. createFontPreview uses that path for positive ids
 * and otherwise loads a file from the app font directory. createGradient turns the angle and
 * colour fields into a shader, which createGradientBitmap draws as a small swatch. rotateGradient
 * and loadColorSet change those fields.
 */
package app.fonts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.oblazo.wizardphotoeditor.BitmapUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class TextStyle {
    /**
     * Id into the font table; 811 is the Default entry, which has no asset path. A value of zero
     * or below makes createFontPreview load fontFilename from storage instead.
     */
    public int fontId;
    /**
     * File name inside the app font directory, read only when fontId is not positive. It is empty
     * by default.
     */
    public String fontFilename;
    public int textColor;
    public int shadowGlow;
    public int shadowGlowTransparency = 0;
    public int shadowGlowSize = 3;
    public int shadowOffsetX = 4;
    public int shadowOffsetY = 4;
    public int lineSpacing = 100;
    public int contourStrokeWidth = 48;
    public int wordWrapChars = 255;
    public int align;
    public int contourColor;
    public int contourMode;

    /**
     * setValues resets this to "one_color"; fromJson may store any string.
     */
    public String fillMode = "one_color";
    public int gradientColorsCount = 5;
    /**
     * The array is sized while the count is still 5, so it always has five slots. Only the first
     * gradientColorsCount entries reach the shader, and toJson always writes slots 0 to 4.
     */
    public int[] gradientColors = new int[gradientColorsCount];
    public int gradientAngle = 0;
    /**
     * Untyped list of int arrays holding two to five colours each. A list index is the preset
     * number that loadColorSet takes.
     */
    public ArrayList colorSets;

    public int fontCount = 36;
    /**
     * fontIds, fontNames and fontPaths are parallel arrays: entry i of each describes the same
     * font.
     */
    public int[] fontIds;
    public String[] fontNames;
    String[] fontPaths;

    private void setFont(int index, int id, String name, String path){
        fontIds[index] = id;
        fontNames[index] = name;
        fontPaths[index] = path;
    }

    /**
     * Must run before setFont or getFontPath because it allocates the three arrays with fontCount
     * slots. Ids are not in index order (index 2 holds 821), so lookups search by id rather than
     * computing an index.
     */
    void initFonts(){
        fontIds = new int[fontCount];
        fontNames = new String[fontCount];
        fontPaths = new String[fontCount];

        // The Default entry has a null path, so getFontPath returns null for 811 and the preview
        // keeps the system typeface.
        setFont(0, 811, "Default", null);

        setFont(1, 812, "Adine", "fonts/adine-kirnberg.regular.ttf");
        setFont(2, 821, "Beneg", "fonts/beneg___.ttf");
        setFont(3, 813, "Coming", "fonts/coming-soon.regular.ttf");
        setFont(4, 814, "Dosis", "fonts/dosis.extralight.ttf");
        setFont(5, 815, "Hand", "fonts/jr-hand.regular.ttf");
        setFont(6, 816, "Libsuit", "fonts/libel-suit.libelsuit-regular.ttf");
        setFont(7, 822, "Monog", "fonts/monogb__.ttf");
        setFont(8, 817, "Neuro", "fonts/neuropol-x-free.neuropolxrg-regular.ttf");
        setFont(9, 818, "Segment", "fonts/Segment14.otf");
        setFont(10, 824, "Slugfest", "fonts/SlugfestNF.otf");
        setFont(11, 819, "Suigen", "fonts/sui-generis-free.suigenerisrg-regular.ttf");
        setFont(12, 820, "Texgy", "fonts/texgyreadventor-bold.otf");
        setFont(13, 823, "Typerold", "fonts/rm_typerighter_old.ttf");
        setFont(14, 825, "PTSans", "fonts/PTC55F.ttf");
        setFont(15, 826, "Rushin", "fonts/RUSHIN.TTF");
        setFont(16, 827, "IntroconB", "fonts/IntroCondBlackFree.otf");
        setFont(17, 828, "IntroconL", "fonts/IntroCondLightFree.otf");
        setFont(18, 829, "Android", "fonts/android_7.ttf");
        setFont(19, 830, "Astron", "fonts/astron_boy.ttf");
        setFont(20, 831, "Chunk", "fonts/chunk.otf");
        setFont(21, 832, "Faraday", "fonts/faraday.ttf");
        setFont(22, 833, "Gemelli", "fonts/gemelli.ttf");
        setFont(23, 834, "GoodTime", "fonts/good_times.ttf");
        setFont(24, 835, "Jungle", "fonts/jungle.otf");
        setFont(25, 836, "NeoGoth", "fonts/neo_gothis.otf");
        setFont(26, 837, "NeonL", "fonts/neon_lights.ttf");
        setFont(27, 838, "Pacific", "fonts/pacifico.ttf");
        setFont(28, 839, "Perfogram", "fonts/perfograma.otf");
        setFont(29, 840, "PilsenPlk", "fonts/pilsen_plakat.ttf");
        setFont(30, 841, "Round Pop", "fonts/round-pop.regular.ttf");
        setFont(31, 842, "SenangB", "fonts/senang_banyol.otf");
        setFont(32, 843, "SoftTest", "fonts/software_tester_7.ttf");
        setFont(33, 844, "Station", "fonts/station.ttf");
        setFont(34, 845, "TurkeyF", "fonts/turkeyface.otf");
        setFont(35, 846, "Impact", "fonts/impact.ttf");

    }

    /**
     * Preset 0 has five colours, the most of any preset, which fits the five-slot gradientColors
     * array exactly. The other presets have two to four colours.
     */
    void initColorSets() {
        colorSets = new ArrayList<int[]>();
        colorSets.add(new int[] {
            Color.parseColor("#F97C3C"),
            Color.parseColor("#FDB54E"),
            Color.parseColor("#64B678"),
            Color.parseColor("#478AEA"),
            Color.parseColor("#8446CC")
        });
        colorSets.add(new int[] {
            Color.parseColor("#e52256"),
            Color.parseColor("#f9a221"),
            Color.parseColor("#eadba4"),
            Color.parseColor("#359eaf")
        });
        colorSets.add(new int[] {
            Color.parseColor("#ec3490"),
            Color.parseColor("#75d9ea"),
            Color.parseColor("#c2db5b"),
            Color.parseColor("#f4a02f")
        });
        colorSets.add(new int[] {
            Color.parseColor("#d54b2b"),
            Color.parseColor("#f9ecc3"),
            Color.parseColor("#27aa94")
        });
        colorSets.add(new int[] {
            Color.parseColor("#64ccdc"),
            Color.parseColor("#edeff7"),
            Color.parseColor("#2ba3dd")
        });
        colorSets.add(new int[] {
            Color.parseColor("#97ddff"),
            Color.parseColor("#329abb")
        });
        colorSets.add(new int[] {
            Color.parseColor("#d9f1f6"),
            Color.parseColor("#56c3f7")
        });
        colorSets.add(new int[] {
            Color.parseColor("#36cad8"),
            Color.parseColor("#eb7d61")
        });
        colorSets.add(new int[] {
            Color.parseColor("#66fee1"),
            Color.parseColor("#faa4cd")
        });
        colorSets.add(new int[] {
            Color.parseColor("#ec3060"),
            Color.parseColor("#6bdbef")
        });
        colorSets.add(new int[] {
            Color.parseColor("#fcd2a9"),
            Color.parseColor("#ff1a75")
        });
        colorSets.add(new int[] {
            Color.parseColor("#4d5297"),
            Color.parseColor("#fd5398")
        });
        colorSets.add(new int[] {
            Color.parseColor("#2fcfd5"),
            Color.parseColor("#f1cc35")
        });
        colorSets.add(new int[] {
            Color.parseColor("#fc9abb"),
            Color.parseColor("#fbf423")
        });
        colorSets.add(new int[] {
            Color.parseColor("#ffcc3d"),
            Color.parseColor("#fd465c"),
            Color.parseColor("#8d0fa1")
        });
        colorSets.add(new int[] {
            Color.parseColor("#2afce3"),
            Color.parseColor("#317dbb"),
            Color.parseColor("#7a11b3")
        });
        colorSets.add(new int[] {
            Color.parseColor("#ffba02"),
            Color.parseColor("#e62260")
        });
        colorSets.add(new int[] {
            Color.parseColor("#d0fafe"),
            Color.parseColor("#a464b5")
        });
        colorSets.add(new int[] {
            Color.parseColor("#edf1da"),
            Color.parseColor("#ccb0a4")
        });
        colorSets.add(new int[] {
            Color.parseColor("#fdae5f"),
            Color.parseColor("#c293c9")
        });
        colorSets.add(new int[] {
            Color.parseColor("#5b3d9f"),
            Color.parseColor("#fb195a")
        });
        colorSets.add(new int[] {
            Color.parseColor("#401e75"),
            Color.parseColor("#f8bc72")
        });
        colorSets.add(new int[] {
            Color.parseColor("#15f7bb"),
            Color.parseColor("#0fb245")
        });
        colorSets.add(new int[] {
            Color.parseColor("#f50500"),
            Color.parseColor("#e7e300"),
            Color.parseColor("#067e00")
        });
    }

    /**
     * Values present in the JSON overwrite the current fields. fontId, textColor, shadowGlow,
     * contourColor, contourMode and align are read without a has check. If one of them is missing,
     * the exception is swallowed: fields assigned before it keep their new values, and every later
     * field keeps its old one. Malformed JSON changes nothing. Optional keys that are absent leave
     * the current values, so partial JSON keeps the defaults.
     */
    public void fromJson(String json){
        try {
            JSONObject obj = new JSONObject(json);

            fontId = obj.getInt("fontId");

            // An absent fontFilename becomes empty rather than keeping the previous value.
            fontFilename = obj.has("fontFilename")
                    ? obj.getString("fontFilename") : "";

            textColor = obj.getInt("textColor");
            shadowGlow = obj.getInt("shadowGlow");
            contourColor = obj.getInt("contourColor");
            contourMode = obj.getInt("contourMode");
            align = obj.getInt("align");

            if (obj.has("shadowGlowTransparency"))
                shadowGlowTransparency = obj.getInt("shadowGlowTransparency");

            if (obj.has("shadowOffsetX"))
                shadowOffsetX = obj.getInt("shadowOffsetX");

            if (obj.has("shadowOffsetY"))
                shadowOffsetY = obj.getInt("shadowOffsetY");

            if (obj.has("shadowGlowSize"))
                shadowGlowSize = obj.getInt("shadowGlowSize");

            if (obj.has("lineSpacing"))
                lineSpacing = obj.getInt("lineSpacing");

            if (obj.has("contourStrokeWidth"))
                contourStrokeWidth = obj.getInt("contourStrokeWidth");

            if (obj.has("wordWrapChars"))
                wordWrapChars = obj.getInt("wordWrapChars");

            // From here on the keys use snake_case, unlike the camelCase keys above. toJson writes
            // the same names, so a renamed key must change in both methods.
            if (obj.has("fill_mode")){
                fillMode = obj.getString("fill_mode");
            }

            if (obj.has("linear_gradient_angle")){
                gradientAngle = obj.getInt("linear_gradient_angle");
            }

            // Colour slots are filled one by one, so a slot with no key keeps its current colour.
            // Reading the count does not clear any slots.
            if (obj.has("gradient_colors_count")){
                gradientColorsCount = obj.getInt("gradient_colors_count");
            }

            if (obj.has("gradient_color_0")){
                gradientColors[0] = obj.getInt("gradient_color_0");
            }

            if (obj.has("gradient_color_1")){
                gradientColors[1] = obj.getInt("gradient_color_1");
            }

            if (obj.has("gradient_color_2")){
                gradientColors[2] = obj.getInt("gradient_color_2");
            }

            if (obj.has("gradient_color_3")){
                gradientColors[3] = obj.getInt("gradient_color_3");
            }

            if (obj.has("gradient_color_4")){
                gradientColors[4] = obj.getInt("gradient_color_4");
            }
        } catch (Exception e){
        }
    }

    /**
     * Linear search through the font table. An unknown id returns the empty string, while the
     * Default id returns null.
     */
    public String getFontPath(int id){
        String path = "";
        for (int i = 0; i < fontCount; i++){
            if (fontIds[i] == id){
                path = fontPaths[i];
                break;
            }
        }
        return path;
    }

    /**
     * Draws two sample lines in white on a transparent 128x96 bitmap. A positive fontId selects
     * the bundled asset; otherwise fontFile is opened from AppStorage's font directory. Any
     * failure while loading the typeface is swallowed, so the text is drawn with the default
     * typeface instead. The method returns null only when BitmapUtils yields null.
     */
    public Bitmap createFontPreview(Context context, int fontId, String fontFile){
        Bitmap preview = BitmapUtils.createFilledBitmap(128, 96, Color.TRANSPARENT);
        if (preview != null) {
            Canvas canvas = new Canvas(preview);
            Paint paint = new Paint();
            try {
                if (fontId > 0){
                    String path = getFontPath(fontId);
                    if (path != null)
                        paint.setTypeface(Typeface.createFromAsset(context.getAssets(), path));
                }else{
                    File fontDir = AppStorage.getFontDir();
                    File f = new File(fontDir, fontFile);
                    paint.setTypeface(Typeface.createFromFile(f));
                }
            } catch (Exception e) {
            }
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setAntiAlias(true);
            paint.setTextSize(32.0F);
            paint.setColor(Color.WHITE);
            // The y values are baselines: at text size 32 the two lines sit at 40 and 75, which
            // puts them 35 pixels apart inside the 96-pixel height.
            canvas.drawText("ABCdef", 0, 40, paint);
            canvas.drawText("012345", 0, 75, paint);
        }
        return preview;
    }

    /**
     * Chooses a start point and an end point on the box from the angle, then builds a shader from
     * the active colours. With null positions the colours are spaced evenly, and MIRROR reflects
     * the ramp beyond its ends. Example with box (0,0)-(63,63): angle 90 runs from (63,0) to
     * (0,0), a right-to-left ramp, and angle 180 runs from (0,63) to (0,0), bottom to top.
     * LinearGradient needs at least two colours, and every preset supplies that many.
     */
    public LinearGradient createGradient(float x0, float y0, float x1, float y1){
        // Start and end points of the gradient line for each angle; other angles run from top to bottom
        float xa = x0;
        float ya = y0;
        float xb = x0;
        float yb = y1;
        switch(gradientAngle){
            case 45:
                xa = x1;
                ya = y0;
                xb = x0;
                yb = y1;
                break;
            case 90:
                xa = x1;
                ya = y0;
                xb = x0;
                yb = y0;
                break;
            case 135:
                xa = x1;
                ya = y1;
                xb = x0;
                yb = y0;
                break;
            case 180:
                xa = x0;
                ya = y1;
                xb = x0;
                yb = y0;
                break;
            case 225:
                xa = x0;
                ya = y1;
                xb = x1;
                yb = y0;
                break;
            case 270:
                xa = x0;
                ya = y0;
                xb = x1;
                yb = y0;
                break;
            case 315:
                xa = x0;
                ya = y0;
                xb = x1;
                yb = y1;
                break;
        }

        // The colours are copied into an array of exact length because the shader spreads every
        // entry it is given. Passing all five slots would bring in stale colours beyond the count.
        int[] colors = new int[gradientColorsCount];
        for (int i = 0; i < gradientColorsCount; i++){
            colors[i] = gradientColors[i];
        }

        return new LinearGradient(xa, ya, xb, yb,
                colors, null, Shader.TileMode.MIRROR);
    }

    public Bitmap createGradientBitmap(){

        Bitmap rect = BitmapUtils.createFilledBitmap(64, 64, Color.TRANSPARENT);
        if (rect != null) {
            Canvas canvas = new Canvas(rect);
            Paint paint = new Paint();

            // Using 63 rather than 64 places the end point on the last pixel row and column of the
            // 64x64 bitmap.
            Shader gradient = createGradient(0, 0, 63, 63);
            paint.setShader(gradient);
            canvas.drawRect(0, 0, 63, 63, paint);
        }

        return rect;
    }

    /**
     * Steps through the eight angles that createGradient handles: 0, 45, and so on up to 315, then
     * 315+45=360 wraps to 0. An angle from JSON that is not a multiple of 45 stays off that cycle
     * and falls to the default top-to-bottom direction.
     */
    public void rotateGradient(){
        gradientAngle = (gradientAngle + 45) % 360;
    }

    /**
     * Copies a preset's colours into the first slots and sets the count to the preset's length.
     * Slots past that count keep their old colours but createGradient ignores them. presetIndex
     * must lie in 0 to 23 or the list lookup throws.
     */
    public void loadColorSet(int presetIndex){
        int[] colors = (int[])colorSets.get(presetIndex);
        gradientColorsCount = colors.length;
        for (int i = 0; i < gradientColorsCount; i++){
            gradientColors[i] = colors[i];
        }
    }

    /**
     * Switches the fill back to one colour but leaves the gradient, shadow, spacing and wrap
     * fields untouched.
     */
    public void setValues(int fontId, String fontFilename, int textColor, int shadowGlow, int contourMode, int contourColor, int align){
        fillMode = "one_color";
        this.fontId = fontId;
        this.fontFilename = fontFilename;
        this.textColor = textColor;
        this.shadowGlow = shadowGlow;
        this.contourColor = contourColor;
        this.contourMode = contourMode;
        this.align = align;
    }

    /**
     * The order matters: colorSets must exist before loadColorSet reads it. setValues then applies
     * the one-colour defaults: font 811, which is the Default entry, white text and black contour.
     */
    public TextStyle(){
        initFonts();
        initColorSets();
        loadColorSet(0);

        setValues(
                811, "", Color.WHITE,
                801,
                1, Color.BLACK, 806
        );
    }

    /**
     * Writes every field under the keys fromJson reads, always including all five gradient slots
     * whatever the count. Returns null if building the object throws.
     */
    public String toJson(){
        JSONObject obj = new JSONObject();
        try {
            obj.put("fontId", fontId);
            obj.put("fontFilename", fontFilename);
            obj.put("textColor", textColor);
            obj.put("shadowGlow", shadowGlow);
            obj.put("contourColor", contourColor);
            obj.put("contourMode", contourMode);
            obj.put("align", align);
            obj.put("shadowGlowTransparency", shadowGlowTransparency);
            obj.put("shadowOffsetX", shadowOffsetX);
            obj.put("shadowOffsetY", shadowOffsetY);
            obj.put("shadowGlowSize", shadowGlowSize);
            obj.put("lineSpacing", lineSpacing);
            obj.put("contourStrokeWidth", contourStrokeWidth);
            obj.put("wordWrapChars", wordWrapChars);
            obj.put("fill_mode", fillMode);
            obj.put("linear_gradient_angle", gradientAngle);
            obj.put("gradient_colors_count", gradientColorsCount);
            obj.put("gradient_color_0", gradientColors[0]);
            obj.put("gradient_color_1", gradientColors[1]);
            obj.put("gradient_color_2", gradientColors[2]);
            obj.put("gradient_color_3", gradientColors[3]);
            obj.put("gradient_color_4", gradientColors[4]);
            return obj.toString();
        }catch(Exception e){
        }
        return null;
    }
}
