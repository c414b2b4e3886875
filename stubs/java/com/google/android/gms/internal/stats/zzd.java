// Stand-in for a Play Services type that zzb's constructor takes; no registry here serves it.
package com.google.android.gms.internal.stats;

/** The type of zzb's second constructor parameter; nothing else is asked of it. */
interface zzd {
}
