/*
 * Checks account-screen input against fixed patterns: the shape of an e-mail address, the two
 * password rules, and whether the text holds pictographs. Every check returns false on null
 * instead of throwing.
 */
package com.elrofen.app.bleoverseascontrol.util;

import java.util.regex.Pattern;

/**
 * The input rules of the account screens.
 */
public class ValidatorUtils {
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    /** Overseas: 6 to 20 printable ASCII characters, no spaces. */
    private static final Pattern PWD = Pattern.compile("^[!-~]{6,20}$");
    /** Domestic: 8 to 20 printable ASCII characters, no spaces, at least one letter and one digit. */
    private static final Pattern PASSWORD = Pattern.compile("^(?=.*[A-Za-z])(?=.*[0-9])[!-~]{8,20}$");

    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text).matches();
    }

    public static boolean isPwd(String text) {
        return text != null && PWD.matcher(text).matches();
    }

    public static boolean isPassword(String text) {
        return text != null && PASSWORD.matcher(text).matches();
    }

    /** Whether text holds an emoji or pictograph (symbols U+2600..U+27BF, U+2B00..U+2BFF, U+1F000..U+1FAFF). */
    public static boolean isEmoji(String text) {
        if (text == null) {
            return false;
        }
        int i = 0;
        // Steps by code point, so an emoji stored as a surrogate pair, such as U+1F600, is read as
        // one value and the index moves two chars.
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            if ((cp >= 0x2600 && cp <= 0x27BF) || (cp >= 0x2B00 && cp <= 0x2BFF) || (cp >= 0x1F000 && cp <= 0x1FAFF)) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }
}
