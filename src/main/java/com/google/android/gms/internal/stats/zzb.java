/*
 * A Closeable whose close() does nothing; its private constructor stores nothing and builds one
 * shared static instance.
 */
package com.google.android.gms.internal.stats;

import java.io.Closeable;

public final class zzb implements Closeable, AutoCloseable {

    @Override
    public final void close() {

    }

    private static final zzb q = new zzb(false, null);

    private zzb(boolean z, zzd zzd) {
    }


}
