/*
 * Stand-in for a class of the ad SDK's internals, not rebuilt here: only the constructor that
 * ll.java calls.
 */
package com.google.android.gms.internal.ads;

import java.security.interfaces.ECPrivateKey;

public final class nl {
    public nl(ECPrivateKey privateKey) {
    }
}
