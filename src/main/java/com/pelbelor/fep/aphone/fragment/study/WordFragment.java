/*
 * Shows one vocabulary card: an image under a scratch layer, the word with its phonetic line, and
 * optionally one example sentence. Scratching away more than 30% of the layer reveals the card,
 * flips the word to chinese_text and plays its audio. After that, each tap on the word plays the
 * audio and flips between the two texts, and each tap on the sentence plays its audio and flips
 * between the sentence and its translation. Audio goes through one MediaPlayerController shared by
 * every instance, and the static currentAnimation holds the speaker icon that audioListener stops
 * when playback ends.
 */
package com.pelbelor.fep.aphone.fragment.study;

import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.event.ValueEvent;
import com.pelbelor.fep.aphone.entity.ReciteWordEntity;
import com.pelbelor.fep.aphone.ui.ScratchImageView;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.player.PlaybackController;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseFragment;
import zhl.common.utils.Logger;

public class WordFragment extends BaseFragment {
    private static final String TAG = "WordFragment";
    /**
     * Static, so every WordFragment shares one player; playWordAudio and playSentenceAudio stop it
     * before starting their own clip.
     */
    private static MediaPlayerController audioPlayer = MediaPlayerController.getInstance();

    private ReciteWordEntity wordEntity;

    @ViewInject(R.id.sdv_word_image)
    private ScratchImageView scratchImage;

    @ViewInject(R.id.tv_word)
    private TextView wordText;
    @ViewInject(R.id.tv_sentence)
    TextView sentenceText;
    @ViewInject(R.id.tv_word_info)
    private TextView wordInfoText;

    /**
     * URL of the clip this fragment last started, word or sentence; compared with the next request
     * so a tap does not restart a clip that is still playing.
     */
    private String lastAudioUrl;

    /**
     * Set by a scratch past the threshold or by finishReveal, cleared by resetWord; word taps only
     * flip while it is true.
     */
    private boolean revealed = false;
    /**
     * True from the start of a flip's first half to the end of its second half; flipText ignores
     * calls while it is set.
     */
    private boolean flipping = false;
    private boolean showSentence = false;
    /**
     * Static and public, so all instances share it: it points to the icon of whichever view last
     * started audio, and audioListener stops it, rewinds it to frame 0 and clears it.
     */
    public static AnimationDrawable currentAnimation;

    private PlaybackController.PlaybackListener audioListener = new PlaybackController.PlaybackListener() {

        @Override
        public void onStop() {
            if (currentAnimation != null) {
                currentAnimation.stop();
                currentAnimation.selectDrawable(0);
                currentAnimation = null;
            }
        }

        @Override
        public void onStart() {
            if (currentAnimation != null)
                currentAnimation.start();
        }

        @Override
        public void onPause() {

        }

        @Override
        public void onComplete() {
            if (currentAnimation != null) {
                currentAnimation.stop();
                currentAnimation.selectDrawable(0);
                currentAnimation = null;
            }
        }
    };

    public static WordFragment newInstance(ReciteWordEntity reciteWordEntity, boolean showSentence) {
        WordFragment wordFragment = new WordFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("argument_0", reciteWordEntity);
        bundle.putBoolean("argument_1", showSentence);
        wordFragment.setArguments(bundle);
        return wordFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are read without a null check, so the fragment must be made through
        // newInstance.
        wordEntity = (ReciteWordEntity) getArguments().getSerializable("argument_0");
        showSentence = getArguments().getBoolean("argument_1");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.word_fragment, container, false);
        ViewUtils.inject(this, view);
        // Registered with each new view and unregistered in onDestroyView, so events are handled
        // only while the views exist.
        EventBus.getDefault().register(this);
        initComponentEvent();
        initComponentValue();
        return view;
    }

    @Override
    public void onDetach() {
        Logger.debug(TAG, "onDetach");
        super.onDetach();
    }

    @Override
    public void initComponentEvent() {
        wordText.setOnClickListener(this);
        scratchImage.setRevealListener(scratchListener);
        sentenceText.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        setupTypeface();
        scratchImage.setAspectRatio(1.3333f);
        scratchImage.setImageURI(Uri.parse(wordEntity.image_url));
        wordText.setText(wordEntity.english_text);
        // The size is chosen in a posted Runnable because getLineCount is only meaningful once the
        // TextView has laid out the new text.
        wordText.post(new Runnable() {
            @Override
            public void run() {
                setAutoSizeText(wordText, 35, 20);
            }
        });
        // Html.fromHtml lets the phonetic text carry markup; with no phonetic the line is made
        // INVISIBLE, which keeps its space in the layout.
        if (wordEntity.phonetic_en != null && !wordEntity.phonetic_en.isEmpty()) {
            wordInfoText.setText(Html.fromHtml("/ " + wordEntity.phonetic_en + " / " + wordEntity.type_name));
        } else {
            wordInfoText.setVisibility(View.INVISIBLE);
        }

        audioPlayer.setListener(audioListener);
        // The sentence view appears only when the argument allows it and at least one sentence
        // exists; only the first sentence is used.
        if (showSentence && wordEntity.sentence_text != null && wordEntity.sentence_text.size() > 0) {
            sentenceText.setVisibility(View.VISIBLE);
            sentenceText.setText(wordEntity.sentence_text.get(0));
            sentenceText.post(new Runnable() {
                @Override
                public void run() {
                    setAutoSizeText(sentenceText, 15, 13);
                }
            });
        }
    }

    /**
     * sizeOptions[0] is the sp size for one line and sizeOptions[1] for wrapped text, so with 35
     * and 20 a word that wraps to two lines drops to 20.
     */
    private void setAutoSizeText(TextView textView, float... sizeOptions) {
        if (textView.getLineCount() > 1)
            textView.setTextSize(sizeOptions[1]);
        else
            textView.setTextSize(sizeOptions[0]);
    }

    /**
     * 设置安迪卡字体
     */
    private void setupTypeface() {
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/AndikaBasic.ttf");
        if (typeface != null) {
            sentenceText.setTypeface(typeface);
            wordText.setTypeface(typeface);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_word:
                playWordAudio();
                if (revealed) {
                    // The text on screen decides the direction: if it equals chinese_text the word
                    // flips back to english_text, otherwise it flips to chinese_text.
                    if (wordText.getText().equals(wordEntity.chinese_text)) {
                        flipText(wordEntity.english_text, ((TextView) v));
                    } else {
                        flipText(wordEntity.chinese_text, ((TextView) v));
                    }
                }
                break;
            case R.id.tv_sentence:
                playSentenceAudio();
                // Flips to the first translation only when the first sentence is shown and a
                // translation exists; in any other state it flips back to the sentence.
                if (sentenceText.getText().equals(wordEntity.sentence_text.get(0)) && wordEntity.sentence_chinese_text != null && wordEntity.sentence_chinese_text.size() > 0) {
                    flipText(wordEntity.sentence_chinese_text.get(0), ((TextView) v));
                } else {
                    flipText(wordEntity.sentence_text.get(0), ((TextView) v));
                }
                break;
        }
    }

    ScratchImageView.RevealListener scratchListener = new ScratchImageView.RevealListener() {

        @Override
        public void onScratchStart(ScratchImageView siv) {
        }

        @Override
        public void onScratchProgress(ScratchImageView siv, float percent) {
            // percent is the scratched fraction, so 0.31 reveals and 0.3 does not; revealed stops
            // this block from running again on later progress, and siv.clear removes the rest of
            // the layer.
            if (percent > 0.3f && !revealed) {
                Logger.info(TAG, "percent" + percent);
                flipText(wordEntity.chinese_text, wordText);
                playWordAudio();
                siv.clear();
                revealed = true;
            }
        }
    };

    /**
     * EventBus calls onEventMainThread on the main thread, so views can be touched here; code 1
     * replays audio only when the event's value equals this word's id.
     */
    public void onEventMainThread(ValueEvent event) {
        if (event == null) {
            return;
        }
        switch (event.getCode()) {
            case 1:
                if (event.value == wordEntity.id) {
                    playWordAudio();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "release");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Logger.debug(TAG, "onDestroyView");
        // After this scratchImage is null, so resetWord and finishReveal must only be called while
        // the view exists.
        scratchImage.setRevealListener(null);
        scratchImage.clear();
        scratchImage = null;
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }


    /**
     * The flip runs two 300 ms halves: the view turns from 0 to -90 degrees, the new text is
     * swapped in, and the view turns back from -90 to 0.
     */
    private void flipText(final String input, final TextView textView) {
        if (!flipping) {
            Log.e(TAG, "animator start");
            AnimatorSet animatorSet = new AnimatorSet();
            Animator animator = ObjectAnimator.ofFloat(textView, "rotationY", new float[]{-90, 0});
            animator.setDuration(300);
            animator.setInterpolator(new AccelerateInterpolator());
            animator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    flipping = false;

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            Animator animator2 = ObjectAnimator.ofFloat(textView, "rotationY", new float[]{0, -90});
            animator.setInterpolator(new DecelerateInterpolator());
            animator2.setDuration(300);
            animator2.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    flipping = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The text changes while the view is edge-on, which hides the swap; the font
                    // size is then recomputed with the same options that view uses elsewhere.
                    textView.setText(input);
                    if (textView.getId() == R.id.tv_word) {
                        textView.post(new Runnable() {
                            @Override
                            public void run() {
                                setAutoSizeText(textView, 35, 20);
                            }
                        });
                    } else if (textView.getId() == R.id.tv_sentence) {
                        textView.post(new Runnable() {
                            @Override
                            public void run() {
                                setAutoSizeText(textView, 15, 13);
                            }
                        });
                    }
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            // play(animator).after(animator2) runs animator2 first, so the turn away comes before
            // the turn back.
            animatorSet.play(animator).after(animator2);
            animatorSet.start();
        }

    }

    public void playWordAudio() {
        // Plays only if a URL exists and either nothing is active or the last started clip
        // differs, so a second tap during the word's own clip leaves it running, while a tap
        // during the sentence clip switches to the word.
        if (wordEntity.audio_url != null && (!audioPlayer.isActive() || wordEntity.audio_url != null && !wordEntity.audio_url.equals(lastAudioUrl))) {
            audioPlayer.stop();
            // Index 2 of getCompoundDrawables is the right-hand drawable, which must be an
            // AnimationDrawable; the sentence uses its left-hand one, index 0.
            currentAnimation = (AnimationDrawable) wordText.getCompoundDrawables()[2];
            audioPlayer.setListener(audioListener);
            audioPlayer.playStream(wordEntity.audio_url, null, 0);
            lastAudioUrl = wordEntity.audio_url;
        }
    }

    public void playSentenceAudio() {
        if (wordEntity.sentence_audio_url != null && wordEntity.sentence_audio_url.size() > 0
                && (!audioPlayer.isActive() || !wordEntity.sentence_audio_url.get(0).equals(lastAudioUrl))) {
            audioPlayer.stop();
            currentAnimation = (AnimationDrawable) sentenceText.getCompoundDrawables()[0];
            audioPlayer.setListener(audioListener);
            audioPlayer.playStream(wordEntity.sentence_audio_url.get(0), null, 0);
            lastAudioUrl = wordEntity.sentence_audio_url.get(0);
        }
    }

    /**
     * Restores the unrevealed card: the scratch layer comes back, the word returns to english_text
     * and any audio is stopped.
     */
    public void resetWord() {
        revealed = false;
        scratchImage.reset();
        wordText.setText(wordEntity.english_text);
        wordText.post(new Runnable() {
            @Override
            public void run() {
                setAutoSizeText(wordText, 35, 20);
            }
        });
        audioPlayer.stop();
    }

    /**
     * Marks the card revealed and clears the layer without the flip or audio that a scratch reveal
     * triggers.
     */
    public void finishReveal() {
        Logger.debug(TAG, "clear");
        revealed = true;
        scratchImage.clear();
    }

    public boolean isRevealed() {
        return revealed;
    }

}
