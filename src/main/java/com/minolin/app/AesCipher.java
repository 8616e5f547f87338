/*
 * Encrypts and decrypts short strings with one fixed AES key. encrypt draws a fresh 16-byte IV on
 * each call and writes the IV and the cipher text as lowercase hex. decrypt reverses exactly that
 * layout and reads the first 32 hex digits back as the IV. Each call creates its own Cipher, so
 * the SecureRandom is the only state shared between calls.
 */
package com.minolin.app;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in CBC mode for the stored API key and the key-server exchange. The text is the random
 * IV followed by the cipher text, written as hex, so it can go into a URL query unescaped.
 */
public class AesCipher {
    /**
     * The UTF-8 bytes of this string are the AES key in both directions, so its byte length fixes
     * the key size.
     */
    private static final byte[] KEY = "m1n0l1n-k3y-2013".getBytes(StandardCharsets.UTF_8);
    private final SecureRandom random = new SecureRandom();

    public String encrypt(String text) throws Exception {
        // A new IV on each call makes equal plain texts encrypt differently. decrypt needs no
        // other state because the IV travels inside the text.
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        // PKCS5 padding rounds up to whole 16-byte blocks: "abc" becomes 16 bytes, so together
        // with the IV the result is 32 bytes, or 64 hex digits.
        byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        // %02x on a byte writes its unsigned value in exactly two digits, so -1 becomes "ff".
        for (byte b : iv)
            sb.append(String.format("%02x", b));
        for (byte b : data)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Throws on text that is not hex or was not made by encrypt with this key.
     */
    public String decrypt(String text) throws Exception {
        // Each pair of hex digits is one byte; an odd trailing digit is dropped by the integer
        // division. The cast back to byte restores negative values, so "ff" parses to 255 and
        // becomes -1.
        byte[] all = new byte[text.length() / 2];
        for (int i = 0; i < all.length; i++)
            all[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The first 16 bytes are the IV that encrypt wrote; doFinal gets the rest as the cipher
        // text.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(Arrays.copyOf(all, 16)));
        return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
    }
}
