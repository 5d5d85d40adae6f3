/*
 * Checks that Il.a returns one fixed 16-byte result, written in hex, for a fixed 32-byte key and
 * an ASCII message.
 */
package com.google.android.gms.internal.ads;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;

public class IlTest {
    @Test
    public void poly1305MatchesRfc8439Section252() {
        byte[] key = hex("85d6be7857556d337f4452fe42d506a80103808afb0db2fd4abff6af4149f51b");
        byte[] message = "Cryptographic Forum Research Group".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(hex("a8061dc1305136c6c22b8baf0c0127a9"), Il.a(key, message));
    }

    /**
     * Two hex digits make one byte, so n digits give n/2 bytes; a non-hex pair throws
     * NumberFormatException.
     */
    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
