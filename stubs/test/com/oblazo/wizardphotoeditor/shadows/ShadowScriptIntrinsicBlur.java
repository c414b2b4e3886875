// Stand-in: a Robolectric shadow of android.renderscript.ScriptIntrinsicBlur that blurs in plain
// Java as the intrinsic does: a Gaussian of sigma 0.4 * radius + 0.6 over ceil(radius) pixels on
// each side, down the columns and then along the rows, edges repeated, on all four channels.
package com.oblazo.wizardphotoeditor.shadows;

import android.renderscript.Allocation;
import android.renderscript.RSIllegalArgumentException;
import android.renderscript.ScriptIntrinsicBlur;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(ScriptIntrinsicBlur.class)
public class ShadowScriptIntrinsicBlur {

    @RealObject ScriptIntrinsicBlur realBlur;
    float radius = 5f;

    @Implementation
    protected void setRadius(float radius) {
        if (radius <= 0 || radius > 25) throw new RSIllegalArgumentException("Radius out of range (0 < r <= 25).");
        this.radius = radius;
    }

    @Implementation
    protected void forEach(Allocation aout) {
        Allocation ain = ReflectionHelpers.getField(realBlur, "mInput");
        byte[] in = ShadowAllocation.bytes(ain);
        int w = ShadowAllocation.bitmapOf(ain).getWidth();
        int h = ShadowAllocation.bitmapOf(ain).getHeight();
        int r = (int) Math.ceil(radius);
        float sigma = 0.4f * radius + 0.6f;
        float[] weights = new float[2 * r + 1];
        float sum = 0;
        for (int i = -r; i <= r; i++) sum += weights[i + r] = (float) Math.exp(-i * i / (2 * sigma * sigma));
        for (int i = 0; i < weights.length; i++) weights[i] /= sum;
        float[] columns = new float[in.length];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                for (int c = 0; c < 4; c++) {
                    float v = 0;
                    for (int i = -r; i <= r; i++) v += weights[i + r] * (in[(Math.min(h - 1, Math.max(0, y + i)) * w + x) * 4 + c] & 255);
                    columns[(y * w + x) * 4 + c] = v;
                }
        byte[] out = new byte[in.length];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                for (int c = 0; c < 4; c++) {
                    float v = 0;
                    for (int i = -r; i <= r; i++) v += weights[i + r] * columns[(y * w + Math.min(w - 1, Math.max(0, x + i))) * 4 + c];
                    out[(y * w + x) * 4 + c] = (byte) Math.min(255, Math.round(v));
                }
        // aout holds the result as soon as forEach returns, while the platform queues the kernel
        // and only a later copy or finish waits for it.
        ShadowAllocation.setBytes(aout, out);
    }
}
