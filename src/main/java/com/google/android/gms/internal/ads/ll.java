/*
 * Stores an EC private key, a salt, an algorithm name and two parameter objects, and wraps the key
 * in an nl at construction.
 */
package com.google.android.gms.internal.ads;

import java.security.interfaces.ECPrivateKey;

public final class ll implements _i {
    private static final byte[] a = new byte[0];
    private final tl f;
    private final byte[] e;
    private final String d;
    private final nl c;
    private final ECPrivateKey b; // readonly
    private final kl g;

    public ll(ECPrivateKey ecPrivateKey, byte[] salt, String hmacAlgorithm, tl aeadParams, kl curveParams) {
        this.b = ecPrivateKey;
        // Built from the field assigned just before, so b must be set first.
        this.c = new nl(this.b);
        this.e = salt;
        this.d = hmacAlgorithm;
        this.f = aeadParams;
        this.g = curveParams;
    }
}
