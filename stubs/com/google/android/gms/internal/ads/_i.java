/*
 * Stand-in for an interface of the ad SDK's internals, not rebuilt here: only the type that ll.java
 * implements.
 */
package com.google.android.gms.internal.ads;

public interface _i {
}
