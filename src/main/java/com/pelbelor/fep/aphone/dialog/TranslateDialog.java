/*
 * Shows the translation of a word. The entity's result field holds a JSON string, which Gson
 * parses into BaiDuResult, giving the word, its phonogram, and one line per part of speech. The
 * speaker icon plays the audio URL through the shared MediaPlayerController. An inner
 * PlaybackListener starts the speaker's AnimationDrawable and resets it to its first frame when
 * playback stops or completes. showDialog pauses the JC video player and plays the audio
 * automatically. onDismiss stops and releases the player and posts a TextEvent.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.event.TextEvent;
import com.pelbelor.fep.aphone.entity.TranslateResultEntity;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.player.PlaybackController.PlaybackListener;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.gjyy.aphone.R;

import fm.jiecao.jcvideoplayer_lib.JCMediaManager;

import zhl.common.base.BaseDialogFragment;
import zhl.common.utils.JsonHp;

public class TranslateDialog extends BaseDialogFragment
{
    public static final String TRANSLATE_RESULT_KEY = "KEY_TRANSLATE_RESULT";

    @ViewInject(R.id.tv_text)
    private TextView textView;
    @ViewInject(R.id.tv_phonogram)
    private TextView phonogramView;
    @ViewInject(R.id.tv_translate)
    private TextView translateView;
    @ViewInject(R.id.iv_speaker)
    private ImageView speakerView;

    private TranslateResultEntity result;
    /**
     * initComponentValue fills this from result.result. It stays null until then, and also when
     * the JSON string is empty or the entity is missing.
     */
    private TranslateResultEntity.BaiDuResult baiduResult;
    private Dialog dialog;

    /**
     * Holds the speaker drawable captured by playAudio; onComplete and onStop clear it.
     */
    private AnimationDrawable speakerAnimation;

    private PlaybackListener playbackListener;
    /**
     * Shared singleton held for the whole life of the dialog; onDismiss stops and releases it.
     */
    private MediaPlayerController audioPlayer = MediaPlayerController.getInstance();

    public static TranslateDialog newInstance(TranslateResultEntity translateResult)
    {
        TranslateDialog dialog = new TranslateDialog();
        Bundle b = new Bundle();
        b.putSerializable(TRANSLATE_RESULT_KEY, translateResult);
        dialog.setArguments(b);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null)
        {
            result = (TranslateResultEntity) args.getSerializable(TRANSLATE_RESULT_KEY);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        if (dialog == null)
        {

            dialog = new Dialog(getActivity(), R.style.dim_dialog);
            dialog.setContentView(R.layout.dialog_translate);
            dialog.setCanceledOnTouchOutside(true);
            Window window = dialog.getWindow();

            // Injection and initialization run only when the window is non-null. With a null
            // window the dialog is returned with no views bound.
            if (window != null)
            {
                window.setGravity(Gravity.BOTTOM);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ViewUtils.inject(this, window.getDecorView());
                // Values are set before events here, so initComponentValue may dismiss the dialog
                // before any listener is wired.
                initComponentValue();
                initComponentEvent();
            }
        }
        return dialog;
    }

    @Override
    public void initComponentValue()
    {
        // A null entity or an empty JSON string shows a toast and dismisses the dialog without
        // parsing.
        if (result == null || TextUtils.isEmpty(result.result))
        {
            toast("抱歉！没有查询到此单词");
            dismiss();
            return;
        }
        try
        {
            // Any exception thrown while parsing or filling the views, such as malformed JSON,
            // leads to the same toast and dismiss in the catch block.
            baiduResult = JsonHp.getGson().fromJson(result.result, TranslateResultEntity.BaiDuResult.class);
            textView.setText(result.text);
            if (baiduResult.english_phonogram != null && !TextUtils.isEmpty(baiduResult.english_phonogram))
                phonogramView.setText("/" + baiduResult.english_phonogram + "/");
            else
                phonogramView.setVisibility(View.GONE);

            if (baiduResult.parts != null && baiduResult.parts.size() > 0)
            {
                String translate = "";
                // For example, parts ("n.", "x") and ("v.", "y") give "n.  x\nv.  y", with a
                // newline between entries but none after the last.
                for (int i = 0; i < baiduResult.parts.size(); i++)
                {
                    translate += baiduResult.parts.get(i).speech_name + "  " + baiduResult.parts.get(i).speech_means;
                    if (i != baiduResult.parts.size() - 1)
                        translate += "\n";
                }
                translateView.setText(translate);
            }
            else
            {
                translateView.setText("暂无网络释义");
            }
            // Without an audio URL the speaker is hidden, so it cannot be tapped.
            if (baiduResult.english_text_audio_url == null || TextUtils.isEmpty(baiduResult.english_text_audio_url))
                speakerView.setVisibility(View.GONE);
        }
        catch (Exception e)
        {
            toast("抱歉！没有查询到此单词");
            dismiss();
        }
    }

    @Override
    public void initComponentEvent()
    {
        speakerView.setOnClickListener(this);
        playbackListener = new PlaybackListener()
        {
            @Override
            public void onComplete()
            {
                // Stops the animation, shows its first frame again and drops the reference, so
                // later callbacks do not touch it.
                if (speakerAnimation != null)
                {
                    speakerAnimation.stop();
                    speakerAnimation.selectDrawable(0);
                    speakerAnimation = null;
                }
            }

            @Override
            public void onPause()
            {

            }

            @Override
            public void onStart()
            {
                // Starts the animation that playAudio captured before it called playStream.
                if (speakerAnimation != null)
                    speakerAnimation.start();
            }

            @Override
            public void onStop()
            {
                if (speakerAnimation != null)
                {
                    speakerAnimation.stop();
                    speakerAnimation.selectDrawable(0);
                    speakerAnimation = null;
                }
            }
        };
    }

    public void playAudio()
    {
        // With no parsed result there is no URL to play.
        if (baiduResult == null)
            return;
        // While the player is active the method returns, so repeated taps do not restart playback;
        // otherwise any earlier playback is stopped first.
        if (audioPlayer.isActive())
            return;
        audioPlayer.stop();
        // The speaker's drawable must be an AnimationDrawable, or this cast throws
        // ClassCastException.
        speakerAnimation = (AnimationDrawable) speakerView.getDrawable();
        // The listener is set before playStream so that onStart can reach the animation just
        // captured.
        audioPlayer.setListener(playbackListener);
        audioPlayer.playStream(baiduResult.english_text_audio_url, null, 1000);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.iv_speaker:
                playAudio();
                break;
            default:
                break;
        }
    }

    @Override
    public void showDialog(FragmentActivity activity)
    {
        super.showDialog(activity);
        // Auto-play runs only when the dialog exists and is not yet showing, and it pauses the JC
        // video player's MediaPlayer first.
        if (dialog == null || dialog.isShowing())
            return;
        JCMediaManager.instance().mediaPlayer.pause();
        if (baiduResult.english_text_audio_url != null && !TextUtils.isEmpty(baiduResult.english_text_audio_url))
            playAudio();
    }

    @Override
    public void dismiss()
    {
        super.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // The player is stopped and released and the TextEvent is posted before the base onDismiss
        // runs.
        audioPlayer.stop();
        audioPlayer.release();
        de.greenrobot.event.EventBus.getDefault().post(new TextEvent());
        super.onDismiss(dialog);
    }

    public boolean isDialogShowing()
    {
        // True only when the dialog has been built and is currently showing.
        if (dialog != null && dialog.isShowing() == true)
        {
            return true;
        }
        return false;
    }
}
