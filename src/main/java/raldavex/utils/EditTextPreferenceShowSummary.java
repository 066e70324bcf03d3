package raldavex.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

/**
 * An EditTextPreference that shows its text as its summary.
 */
public class EditTextPreferenceShowSummary extends EditTextPreference
{
    public EditTextPreferenceShowSummary(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public CharSequence getSummary()
    {
        // Any summary set in XML or code is ignored; the stored text shows instead.
        return getText();
    }
}
