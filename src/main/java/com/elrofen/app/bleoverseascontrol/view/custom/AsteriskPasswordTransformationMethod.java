/*
 * Swaps PasswordTransformationMethod's output for a CharSequence view of the source that has the
 * same length but answers '*' for every character. The field therefore shows one star per typed
 * character. length() reads the source each time it is called.
 */
package com.elrofen.app.bleoverseascontrol.view.custom;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

/**
 * Hides a password as '*' instead of the system's dots.
 */
public class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return new AsteriskSequence(source);
    }

    private static class AsteriskSequence implements CharSequence {
        private final CharSequence source;

        AsteriskSequence(CharSequence source) {
            this.source = source;
        }

        @Override
        public int length() {
            return source.length();
        }

        @Override
        public char charAt(int index) {
            return '*';
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // Slices stay masked: subSequence(1, 3) of "abcd" gives "**".
            return new AsteriskSequence(source.subSequence(start, end));
        }

        @Override
        public String toString() {
            // toString gives stars too, e.g. "abc" becomes "***".
            char[] stars = new char[length()];
            java.util.Arrays.fill(stars, '*');
            return new String(stars);
        }
    }
}
