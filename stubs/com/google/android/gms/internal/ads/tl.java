/*
 * Stand-in for a class of the ad SDK's internals, not rebuilt here: only the type that ll.java
 * stores.
 */
package com.google.android.gms.internal.ads;

public final class tl {
}
