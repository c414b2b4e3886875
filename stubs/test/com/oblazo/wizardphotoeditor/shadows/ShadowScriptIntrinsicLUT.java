// Stand-in: a Robolectric shadow of android.renderscript.ScriptIntrinsicLUT that looks each
// channel up in plain Java in the tables the real setRed/setGreen/setBlue/setAlpha fill (256
// entries each for R, G, B and A, identity until set).
package com.oblazo.wizardphotoeditor.shadows;

import android.renderscript.Allocation;
import android.renderscript.ScriptIntrinsicLUT;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(ScriptIntrinsicLUT.class)
public class ShadowScriptIntrinsicLUT {

    @RealObject ScriptIntrinsicLUT realLut;

    @Implementation
    protected void forEach(Allocation ain, Allocation aout) {
        byte[] tables = ReflectionHelpers.getField(realLut, "mCache");
        byte[] in = ShadowAllocation.bytes(ain);
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++) out[i] = tables[(i % 4) * 256 + (in[i] & 255)];
        // The result is complete on return, unlike the platform's queued kernel.
        ShadowAllocation.setBytes(aout, out);
    }
}
