// Stand-in: a Robolectric shadow of android.renderscript.ScriptIntrinsicConvolve3x3 that
// convolves in plain Java as the intrinsic does: the nine coefficients row by row around each
// pixel, edges repeated, on all four channels, rounded and clamped to 0..255.
package com.oblazo.wizardphotoeditor.shadows;

import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicConvolve3x3;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(ScriptIntrinsicConvolve3x3.class)
public class ShadowScriptIntrinsicConvolve3x3 {

    @RealObject ScriptIntrinsicConvolve3x3 realConvolve;

    @Implementation
    protected void forEach(Allocation aout) {
        Allocation ain = ReflectionHelpers.getField(realConvolve, "mInput");
        float[] k = ReflectionHelpers.getField(realConvolve, "mValues");
        byte[] in = ShadowAllocation.bytes(ain);
        int w = ShadowAllocation.bitmapOf(ain).getWidth();
        int h = ShadowAllocation.bitmapOf(ain).getHeight();
        byte[] out = new byte[in.length];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                for (int c = 0; c < 4; c++) {
                    float v = 0.5f;
                    for (int dy = -1; dy <= 1; dy++)
                        for (int dx = -1; dx <= 1; dx++) {
                            int yy = Math.min(h - 1, Math.max(0, y + dy));
                            int xx = Math.min(w - 1, Math.max(0, x + dx));
                            v += k[(dy + 1) * 3 + dx + 1] * (in[(yy * w + xx) * 4 + c] & 255);
                        }
                    out[(y * w + x) * 4 + c] = (byte) Math.min(255, Math.max(0, (int) v));
                }
        // The result is complete when forEach returns, where the platform only queues the kernel.
        ShadowAllocation.setBytes(aout, out);
    }
}
