/*
 * Replacement for the SliderPreference library, which no registry here serves: a DialogPreference
 * that keeps a float from 0 to 1 under its key (its XML default read as a float) and shows a
 * SeekBar as its dialog.
 */
package net.jayschwa.android.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

public class SliderPreference extends DialogPreference {
    private static final int STEPS = 100;

    private float value;
    private SeekBar seekBar;

    public SliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getFloat(index, 0f);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setValue(restorePersistedValue ? getPersistedFloat(value) : (Float) defaultValue);
    }

    public void setValue(float value) {
        this.value = Math.max(0f, Math.min(1f, value));
        persistFloat(this.value);
    }

    @Override
    protected View onCreateDialogView() {
        seekBar = new SeekBar(getContext());
        seekBar.setMax(STEPS);
        seekBar.setProgress(Math.round(value * STEPS));
        return seekBar;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        float chosen = seekBar.getProgress() / (float) STEPS;
        if (positiveResult && callChangeListener(chosen)) {
            setValue(chosen);
        }
    }
}
