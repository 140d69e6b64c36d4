/*
 * Static string helpers: a null-or-empty test, and a generator of random strings made of letters
 * and digits.
 */
package com.elvalio.common.util;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class TextUtils {
    private static final String LETTERS_AND_DIGITS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * Random letters and digits only, so the result never holds the ':' that SystemNonce uses as
     * separator.
     */
    public static String randomString(int length) throws NoSuchAlgorithmException {
        // The SHA1PRNG algorithm is asked for by name, which is why the method declares
        // NoSuchAlgorithmException; every call makes a fresh generator.
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        StringBuilder text = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 62 symbols; length 0 gives an empty
            // string, and a negative length fails in the StringBuilder constructor.
            text.append(LETTERS_AND_DIGITS.charAt(random.nextInt(LETTERS_AND_DIGITS.length())));
        }
        return text.toString();
    }

}
