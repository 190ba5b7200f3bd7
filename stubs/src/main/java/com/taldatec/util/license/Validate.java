/*
 * Stand-in for the maker's licence library (com.taldatec.util.license.Validate).
 * No licence can be decrypted here: decrypt always returns null, so every
 * licence is refused.
 */
package com.taldatec.util.license;

/**
 * Licence data helpers.
 */
public class Validate {

    /**
     * @param hex hexadecimal text.
     * @return its bytes, or <code>null</code> for <code>null</code> or non-hex text.
     */
    public static byte[] fromHexString(String hex) {
        if ((hex == null) || (hex.length() % 2 != 0) || !hex.matches("[0-9a-fA-F]*")) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * @param bytes the bytes.
     * @return the bytes as hexadecimal text.
     */
    public static String asHexString(byte[] bytes) {
        StringBuilder buf = new StringBuilder();
        for (byte b : bytes) {
            buf.append(String.format("%02x", b));
        }
        return buf.toString();
    }

    /**
     * The maker's licence decryption cannot be had: no licence is decrypted.
     * @param license the encrypted licence.
     * @param key the licence key.
     * @return always <code>null</code>.
     */
    public static byte[] decrypt(byte[] license, char[] key) {
        return null;
    }
}
