package com.google.android.gms.internal.stats;

/** The type of zzb's second constructor parameter; nothing else is asked of it. */
interface zzd {
}
