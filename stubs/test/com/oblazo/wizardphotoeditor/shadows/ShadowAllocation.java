// Stand-in: a Robolectric shadow of android.renderscript.Allocation, whose native side computes
// nothing on the JVM. An allocation made from a bitmap keeps that bitmap as its memory, seen as
// RenderScript's U8_4 does: bytes R, G, B, A of each pixel, premultiplied by alpha as Android
// stores them; the intrinsic shadows read and write it that way.
package com.oblazo.wizardphotoeditor.shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@Implements(Allocation.class)
public class ShadowAllocation {

    @RealObject Allocation realAllocation;
    Bitmap bitmap;

    @Implementation
    protected static Allocation createFromBitmap(RenderScript rs, Bitmap b, Allocation.MipmapControl mips, int usage) {
        Allocation allocation = reflector(AllocationReflector.class).createFromBitmap(rs, b, mips, usage);
        ShadowAllocation shadow = Shadow.extract(allocation);
        // The allocation uses b itself as its memory even without USAGE_SHARED, where the platform
        // copies the pixels in and later edits to b do not reach it.
        if (shadow.bitmap == null) shadow.bitmap = b;
        return allocation;
    }

    @Implementation
    protected void copyTo(Bitmap b) {
        // Sizes and formats are not checked here, unlike the platform, which throws
        // RSIllegalArgumentException on a mismatch; a larger b fails inside setPixels instead.
        if (b != bitmap) write(b, read(bitmap));
    }

    static Bitmap bitmapOf(Allocation allocation) {
        return ((ShadowAllocation) Shadow.extract(allocation)).bitmap;
    }

    /** The allocation's pixels, four bytes (R, G, B, A) each, row after row. */
    static byte[] bytes(Allocation allocation) {
        return read(bitmapOf(allocation));
    }

    static void setBytes(Allocation allocation, byte[] data) {
        write(bitmapOf(allocation), data);
    }

    static byte[] read(Bitmap b) {
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        byte[] data = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int a = pixels[i] >>> 24;
            for (int c = 0; c < 3; c++) data[i * 4 + c] = (byte) Math.round((pixels[i] >> (16 - 8 * c) & 255) * a / 255f);
            data[i * 4 + 3] = (byte) a;
        }
        return data;
    }

    static void write(Bitmap b, byte[] data) {
        int[] pixels = new int[data.length / 4];
        for (int i = 0; i < pixels.length; i++) {
            int a = data[i * 4 + 3] & 255;
            pixels[i] = a << 24;
            for (int c = 0; c < 3 && a > 0; c++)
                pixels[i] |= Math.min(255, Math.round((data[i * 4 + c] & 255) * 255f / a)) << (16 - 8 * c);
        }
        b.setPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
    }

    @ForType(Allocation.class)
    interface AllocationReflector {
        @Static
        @Direct
        Allocation createFromBitmap(RenderScript rs, Bitmap b, Allocation.MipmapControl mips, int usage);
    }
}
