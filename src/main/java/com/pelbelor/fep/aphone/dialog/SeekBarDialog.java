/*
 * Shows a centred dialog, half the screen wide, with a seek bar that sets the playback speed of a
 * MediaPlayerController. Progress from 0 to 100 maps to a speed from 0.5 to 1.5, applied only when
 * the user releases the thumb. The dialog is built once; later onCreateDialog calls only restore
 * the last released progress.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.SeekBar;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseDialogFragment;
import zhl.common.utils.Logger;

public class SeekBarDialog extends BaseDialogFragment implements SeekBar.OnSeekBarChangeListener {
    /**
     * This holds the fragment most recently created by newInstance.
     */
    private static SeekBarDialog instance;
    private MediaPlayerController player;
    @ViewInject(R.id.seekBar)
    private SeekBar seekBar;
    private Dialog dialog;
    /**
     * The starting progress of 50 maps to a speed of 1.0.
     */
    private int progress = 50;

    public static SeekBarDialog newInstance() {
        instance = new SeekBarDialog();
        return instance;
    }

    public void setPlayer(MediaPlayerController player) {
        this.player = player;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (dialog == null) {
            dialog = new Dialog(getActivity(), R.style.dim_dialog);
            dialog.setContentView(R.layout.seek_bar_dialog);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.getWindow().getAttributes().width = (int) (getResources().getDisplayMetrics().widthPixels * 0.5);
            ViewUtils.inject(this, dialog.getWindow().getDecorView());
            seekBar.setOnSeekBarChangeListener(this);
            seekBar.setMax(100);
            seekBar.setProgress(50);
        } else {
            // A reused dialog shows the progress from the last release rather than the default.
            seekBar.setProgress(progress);
        }
        return dialog;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        progress = seekBar.getProgress();
        // For example, progress 80 gives 0.8 + 0.5 = 1.3.
        float speed = (float) ((float) progress / 100 + 0.5);
        Logger.log("speed=======" + speed);
        // With no player set, the speed is only logged.
        if (player != null)
            player.setSpeed(speed);
    }
}
