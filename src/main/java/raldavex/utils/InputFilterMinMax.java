package raldavex.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only when the resulting text is a whole number from min to max.
 */
public class InputFilterMinMax implements InputFilter
{
    private final int mMin, mMax;

    public InputFilterMinMax(String min, String max)
    {
        // A bound that is not a whole number throws NumberFormatException here, at construction.
        mMin = Integer.parseInt(min);
        mMax = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        // The text as it would read after the edit: dest with dstart to dend replaced by the new
        // span.
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        try {
            int value = Integer.parseInt(result);
            if (value >= mMin && value <= mMax)
                return null;
        } catch (NumberFormatException ignore) {
        }
        // "" rejects the edit and null keeps it. An empty field never parses, so the last digit
        // cannot be deleted.
        return "";
    }
}
