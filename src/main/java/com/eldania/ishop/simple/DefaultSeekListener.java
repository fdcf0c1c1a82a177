package com.eldania.ishop.simple;

import android.widget.SeekBar;

/**
 * A SeekBar listener that does nothing, so callers override only the callbacks they need.
 */
public class DefaultSeekListener implements SeekBar.OnSeekBarChangeListener {

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
