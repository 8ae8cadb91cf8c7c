package com.zalvivik.dragonking.utilities;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Accepts an edit only when the resulting text is at most digitsBefore digits, optionally
 * followed by a point and at most digitsAfter digits.
 */
public class DecimalDigitsInputFilter implements InputFilter {

    private Pattern mPattern;

    public DecimalDigitsInputFilter(int digitsBefore, int digitsAfter) {
        mPattern = Pattern.compile("[0-9]{0," + digitsBefore + "}(\\.[0-9]{0," + digitsAfter + "})?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        // Returning "" drops the edit; null keeps it as typed.
        return mPattern.matcher(result).matches() ? null : "";
    }
}
