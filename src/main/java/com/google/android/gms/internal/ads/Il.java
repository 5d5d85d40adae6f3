/*
 * Computes a Poly1305 one-time authenticator: a 16-byte tag over cipherText from a 32-byte key.
 * The first key half becomes the clamped multiplier r, and the second half is added at the end.
 * The message is absorbed 16 bytes at a time into an accumulator kept as five 26-bit limbs and
 * reduced modulo 2^130 - 5.
 */
package com.google.android.gms.internal.ads;

import java.util.Arrays;

final class Il {
    /**
     * Reads four bytes little-endian as an unsigned value; bytes 01 02 03 04 give 0x04030201.
     */
    private static long load32(byte[] bytes, int offset) {
        return ((long) ((bytes[offset + 3] & 255) << 24 | (bytes[offset] & 255 | ((bytes[offset + 1] & 255) << 8) | ((bytes[offset + 2] & 255) << 16)))) & 4294967295L;
    }

    /**
     * Extracts 26 bits starting at bit 8*offset + shift; offsets 0, 3, 6, 9, 12 with shifts 0, 2,
     * 4, 6, 8 give bit positions 0, 26, 52, 78 and 104.
     */
    private static long limb(byte[] bytes, int offset, int shift) {
        return (load32(bytes, offset) >> shift) & 67108863;
    }

    /**
     * Writes the low 32 bits of value little-endian.
     */
    private static void store32(byte[] dst, long value, int offset) {
        for (int i = 0; i < 4; i++) {
            dst[offset + i] = (byte) (255 & value);
            value >>= 8;
        }
    }

    static byte[] a(byte[] key, byte[] cipherText) {
        if (key.length != 32) {
            throw new IllegalArgumentException("The key length in bytes must be 32.");
        }
        // The extra masks clear selected bits of r, as clamping requires; r4 keeps only 20 bits.
        long r0 = 67108863 & limb(key, 0, 0);
        long r1 = 67108611 & limb(key, 3, 2);
        long r2 = 67092735 & limb(key, 6, 4);
        long r3 = 66076671 & limb(key, 9, 6);
        long r4 = limb(key, 12, 8) & 1048575;
        // 2^130 is congruent to 5 modulo 2^130 - 5, so products that overflow past the top limb
        // are folded back times 5, and those multiples are precomputed here.
        long s1 = 5 * r1;
        long s2 = 5 * r2;
        long s3 = 5 * r3;
        long s4 = 5 * r4;
        long h0 = 0;
        long h1 = 0;
        long h2 = 0;
        long h3 = 0;
        long h4 = 0;
        byte[] paddedBlock = new byte[17];
        // An empty cipherText skips the loop, so the tag is just the second key half.
        for (int block = 0; block < cipherText.length; block += 16) {
            int len = Math.min(16, cipherText.length - block);
            System.arraycopy(cipherText, block, paddedBlock, 0, len);
            // A 1 byte follows each block's data. For a full block it sits at index 16 and enters
            // limb 4 as 2^24, that is bit 128; a shorter block is zero-filled after it.
            paddedBlock[len] = (byte) 1;
            if (len != 16) {
                Arrays.fill(paddedBlock, len + 1, 17, (byte) 0);
            }
            h0 += limb(paddedBlock, 0, 0);
            h1 += limb(paddedBlock, 3, 2);
            h2 += limb(paddedBlock, 6, 4);
            h3 += limb(paddedBlock, 9, 6);
            h4 += limb(paddedBlock, 12, 8) | (16777216 * ((long) paddedBlock[16]));
            // Multiplies h by r limb by limb, chaining each 26-bit carry into the next limb; the
            // carry out of tmp4 wraps to h0 times 5.
            long tmp0 = ((((h0 * r0) + (h1 * s4)) + (h2 * s3)) + (h3 * s2)) + (h4 * s1);
            long tmp1 = (((((h0 * r1) + (h1 * r0)) + (h2 * s4)) + (h3 * s3)) + (h4 * s2)) + (tmp0 >> 26);
            long tmp2 = ((((h0 * r2) + (h1 * r1)) + (h2 * r0)) + (h3 * s4)) + (h4 * s3) + (tmp1 >> 26);
            long tmp3 = ((((h0 * r3) + (h1 * r2)) + (h2 * r1)) + (h3 * r0)) + (h4 * s4) + (tmp2 >> 26);
            long tmp4 = ((((h0 * r4) + (h1 * r3)) + (h2 * r2)) + (h3 * r1)) + (h4 * r0) + (tmp3 >> 26);
            h0 = (tmp0 & 67108863) + ((tmp4 >> 26) * 5);
            h1 = (tmp1 & 67108863) + (h0 >> 26);
            h0 &= 67108863;
            h2 = tmp2 & 67108863;
            h3 = tmp3 & 67108863;
            h4 = tmp4 & 67108863;
        }
        // final carry propagation
        h2 += h1 >> 26;
        h1 &= 67108863;
        h3 += h2 >> 26;
        h2 &= 67108863;
        h4 += h3 >> 26;
        h3 &= 67108863;
        h0 += (h4 >> 26) * 5;
        h4 &= 67108863;
        h1 += h0 >> 26;
        h0 &= 67108863;
        // g = h + 5 - 2^130; keep h if g is negative, else take g
        long g0 = h0 + 5;
        long g1 = h1 + (g0 >> 26);
        g0 &= 67108863;
        long g2 = h2 + (g1 >> 26);
        g1 &= 67108863;
        long g3 = h3 + (g2 >> 26);
        g2 &= 67108863;
        long g4 = (h4 + (g3 >> 26)) - 67108864;
        g3 &= 67108863;
        // mask is all ones when g4 went negative, which means h is already below 2^130 - 5 and is
        // kept; otherwise g is taken, with no branch on the value.
        long mask = g4 >> 63;
        long nMask = ~mask;
        g4 &= 67108863;
        h0 = (h0 & mask) | (g0 & nMask);
        h1 = (h1 & mask) | (g1 & nMask);
        h2 = (h2 & mask) | (g2 & nMask);
        h3 = (h3 & mask) | (g3 & nMask);
        h4 = (h4 & mask) | (g4 & nMask);
        // Repacks the five limbs into four 32-bit words and adds the second key half, carrying
        // between words; the carry out of the top word is dropped, which gives the sum modulo
        // 2^128.
        long uint1 = (4294967295L & (h0 | (h1 << 26))) + load32(key, 16);
        long uint2 = (4294967295L & ((h1 >> 6) | (h2 << 20))) + load32(key, 20);
        long uint3 = (4294967295L & ((h2 >> 12) | (h3 << 14))) + load32(key, 24);
        long uint4 = (4294967295L & ((h3 >> 18) | (h4 << 8))) + load32(key, 28);
        uint2 += uint1 >> 32;
        uint3 += uint2 >> 32;
        uint4 += uint3 >> 32;
        byte[] output = new byte[16];
        store32(output, 4294967295L & uint1, 0);
        store32(output, 4294967295L & uint2, 4);
        store32(output, 4294967295L & uint3, 8);
        store32(output, 4294967295L & uint4, 12);
        return output;
    }
}
