/*
 * Masks password text by wrapping the source rather than copying it. Every position reads as '*',
 * and the length always matches the real input.
 */
package com.bradalor.account.ui;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

/**
 * Password transformation: displays every character as '*',
 * while keeping the real input as the source.
 */
public class AsteriskPasswordTransformation extends PasswordTransformationMethod {

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return new AsteriskCharSequence(source);
    }

    /**
     * Reads from the live source, so the length follows edits. subSequence wraps its slice again,
     * so any slice of the text is masked as well.
     */
    private static class AsteriskCharSequence implements CharSequence {

        private final CharSequence mSource;

        AsteriskCharSequence(CharSequence source) {
            mSource = source;
        }

        @Override
        public int length() {
            return mSource.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            return new AsteriskCharSequence(mSource.subSequence(start, end));
        }

        @Override
        public char charAt(int index) {
            return '*';
        }
    }
}
