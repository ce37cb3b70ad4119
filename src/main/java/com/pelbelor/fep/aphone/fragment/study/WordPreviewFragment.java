/*
 * Shows one study word as a card: its image, the English word with a phonetic and part-of-speech
 * line, and optionally its first example sentence. Tapping the word or the sentence plays its
 * audio and flips the text between English and Chinese. newInstance packs the arguments, onCreate
 * reads them, and onCreateView binds the views, fills them and wires the clicks. A NavigateEvent
 * of type 3 for the same material also plays the word. All instances share a static player and the
 * static currentAnimation, which the playback listener starts on play and resets to its first
 * frame on stop or completion.
 */
package com.pelbelor.fep.aphone.fragment.study;

import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.entity.ReciteWordEntity;
import com.pelbelor.fep.aphone.event.NavigateEvent;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.player.PlaybackController.PlaybackListener;
import com.pelbelor.gjyy.aphone.R;
import com.pelbelor.image.loader.ImageLoader;

import zhl.common.base.BaseFragment;

/**
 * 预先处理背词
 */
public class WordPreviewFragment extends BaseFragment {
    /**
     * Speaker icon animation of whichever card started playback last. It is static so the shared
     * player's listener can reach it from any instance, and it is cleared to null once playback
     * stops or completes.
     */
    public static AnimationDrawable currentAnimation;

    private static final String TAG = "WordPreviewFragment";

    private static final String WORD_ENTITY_KEY = "KEY_WORD_ENTITY";
    private static final String SHOW_SENTENCE_KEY = "KEY_IS_SHOW_SENTENCE";
    /**
     * One player serves every instance, so starting audio on any card first stops whatever was
     * playing before.
     */
    private static MediaPlayerController audioPlayer = MediaPlayerController.getInstance();

    private ReciteWordEntity wordEntity;
    @ViewInject(R.id.sdv_img)
    private SimpleDraweeView wordImage;
    @ViewInject(R.id.tv_word)
    private TextView wordView;
    @ViewInject(R.id.tv_word_info)
    private TextView wordInfoView;
    @ViewInject(R.id.tv_sentence)
    TextView sentenceView;

    private boolean showSentence;
    /**
     * True from the start of a flip's first half until the end of its second half; flipText
     * ignores calls while it is set.
     */
    private boolean flipping = false;
    /**
     * URL most recently handed to the player by this instance; playSentenceAudio uses it to avoid
     * restarting the sentence that is already playing.
     */
    private String lastAudioUrl;
    private PlaybackListener playbackListener;

    /**
     * The entity is stored as a Serializable and the sentence flag as a boolean in the arguments,
     * so both come back when the system recreates the fragment.
     */
    public static WordPreviewFragment newInstance(ReciteWordEntity entity, boolean isShowSentence) {
        WordPreviewFragment fragment = new WordPreviewFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(WORD_ENTITY_KEY, entity);
        bundle.putBoolean(SHOW_SENTENCE_KEY, isShowSentence);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            wordEntity = (ReciteWordEntity) getArguments().getSerializable(WORD_ENTITY_KEY);
            showSentence = getArguments().getBoolean(SHOW_SENTENCE_KEY);
        } else {
            // With no arguments the card gets an empty entity, and the sentence stays hidden
            // because showSentence keeps its default of false.
            wordEntity = new ReciteWordEntity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_word_preview, container, false);
        // Injection must run before the init methods, because they use the annotated view fields.
        ViewUtils.inject(this, view);
        // Registration follows the view lifecycle and is paired with the unregister in
        // onDestroyView.
        EventBus.getDefault().register(this);
        initComponentValue();
        initComponentEvent();
        return view;
    }

    @Override
    public void initComponentEvent() {
        wordView.setOnClickListener(this);
        sentenceView.setOnClickListener(this);

        // The listener only drives the static currentAnimation, so it behaves the same whichever
        // card installed it on the shared player.
        playbackListener = new PlaybackListener() {
            @Override
            public void onComplete() {
                if (currentAnimation != null) {
                    currentAnimation.stop();
                    // Frame 0 is selected after stopping so the icon returns to its idle image.
                    currentAnimation.selectDrawable(0);
                    currentAnimation = null;
                }
            }

            @Override
            public void onStart() {
                if (currentAnimation != null) {
                    currentAnimation.start();
                }
            }

            @Override
            public void onPause() {

            }

            @Override
            public void onStop() {
                if (currentAnimation != null) {
                    currentAnimation.stop();
                    currentAnimation.selectDrawable(0);
                    currentAnimation = null;
                }
            }
        };
        audioPlayer.setListener(playbackListener);

    }

    @Override
    public void initComponentValue() {
        applyTypeface();
        //加载图片
        String imageUrl = wordEntity.thumb_image_url == null ? wordEntity.image_url : wordEntity.thumb_image_url;
        ImageLoader.display(wordImage, ImageLoader.toUri(imageUrl));
        //设置单词
        wordView.setText(wordEntity.english_text);
        // Long English words get the smaller size: a 10-letter word is shown at 30, and a 9-letter
        // word at 35.
        if(wordEntity.english_text.length()>9){
            wordView.setTextSize(30);
        }else {
            wordView.setTextSize(35);
        }
        // 设置音标 词性
        if (wordEntity.phonetic_en != null && !wordEntity.phonetic_en.isEmpty()) {
            // For example, phonetic "aepl" and type "n." give "/ aepl / n.".
            String wordInfo = "/ " + wordEntity.phonetic_en + " / " + wordEntity.type_name;
            wordInfoView.setText(wordInfo);
        } else {
            // INVISIBLE rather than GONE keeps the line's space, so the layout does not shift.
            wordInfoView.setVisibility(View.INVISIBLE);
        }

        audioPlayer.setListener(playbackListener);

        // Only the first sentence is used, and it is shown only when the caller asked for it and
        // the list is non-empty.
        if (showSentence && wordEntity.sentence_text != null && wordEntity.sentence_text.size() > 0) {
            //设置例句
            sentenceView.setVisibility(View.VISIBLE);
            sentenceView.setText(wordEntity.sentence_text.get(0));
        }
    }


    /**
     * 将所有text的字体更换
     */
    private void applyTypeface() {
        // The font is loaded from the assets each time the view is created, and it is applied only
        // to the word and sentence views.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/AndikaBasic.ttf");
        if (typeface != null) {
            sentenceView.setTypeface(typeface);
            wordView.setTypeface(typeface);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // Each tap plays the audio even while a flip is running; only the flip itself is skipped
        // then.
        switch (v.getId()) {
            case R.id.tv_word:
                playWordAudio();
                // The current text decides the direction: if the Chinese meaning is showing, the
                // text flips back to English; anything else flips to Chinese.
                if (wordView.getText().equals(wordEntity.chinese_text)) {
                    flipText(wordEntity.english_text, (TextView) v);
                } else {
                    flipText(wordEntity.chinese_text, (TextView) v);
                }
                break;
            case R.id.tv_sentence:
                playSentenceAudio();
                // The sentence flips to Chinese only when the English sentence is showing and a
                // Chinese translation exists; otherwise it goes back to the English sentence.
                if (sentenceView.getText().equals(wordEntity.sentence_text.get(0))
                        && wordEntity.sentence_chinese_text != null && wordEntity.sentence_chinese_text.size() > 0) {
                    flipText(wordEntity.sentence_chinese_text.get(0), (TextView) v);
                } else
                    flipText(wordEntity.sentence_text.get(0), (TextView) v);
                break;
        }
    }

    public void onEventMainThread(NavigateEvent event) {
        if (event != null) {
            switch (event.getType()) {
                case 3:
                    // Only the card whose entity has the event's material id plays, so other cards
                    // that receive the same event stay silent.
                    if (event.materialId == wordEntity.material_id) {
                        playWordAudio();
                    }
                    break;
            }
        }
    }


    /*翻转背单词文字0-90度-0*/
    private void flipText(final String text, final TextView targetView) {
        // 正在翻转时不进行翻转动画
        if (!flipping) {
            Log.e(TAG, "animator start");
            // The flip has two 300 ms halves: the view turns about its vertical axis from 0 to -90
            // degrees, the text is swapped while the view is edge-on, and then it turns from -90
            // back to 0.
            com.nineoldandroids.animation.AnimatorSet animSet = new com.nineoldandroids.animation.AnimatorSet();
            Animator rotationX = ObjectAnimator.ofFloat(targetView, "rotationY", new float[]{-90f, 0f});
            rotationX.setDuration(300);
            rotationX.setInterpolator(new AccelerateInterpolator());
            rotationX.addListener(new Animator.AnimatorListener() {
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

            Animator rotationY = ObjectAnimator.ofFloat(targetView, "rotationY", new float[]{0f, -90f});
            rotationX.setInterpolator(new DecelerateInterpolator());
            rotationY.setDuration(300);
            rotationY.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The guard is raised at the start of the first half and lowered at the end of
                    // the second, so it covers the whole flip.
                    flipping = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The text is replaced at the end of the first half, while the view is edge-on
                    // and the change cannot be seen.
                    targetView.setText(text);
                    if (targetView.getId() == R.id.tv_word) {
                        // After a flip, Chinese text longer than 9 characters or English text
                        // longer than 16 gets size 30, and everything else gets 35; a 12-letter
                        // English word therefore flips back at 35. The sentence view keeps its
                        // size.
                        if ((text.length() > 9 && text.equals(wordEntity.chinese_text)) || (text.length() > 16 && text.equals(wordEntity.english_text))) {
                            targetView.setTextSize(30);
                        } else {
                            targetView.setTextSize(35);

                        }
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            // rotationY (0 to -90) runs first, and rotationX (-90 to 0) starts when it ends.
            animSet.play(rotationX).after(rotationY);
            animSet.start();
        }
    }

    /*播放单词发音*/
    public void playWordAudio() {
        // Does nothing without an audio URL; otherwise it restarts the word audio, even if the
        // word is already playing.
        if (wordEntity.audio_url != null) {
            audioPlayer.stop();
            // Index 2 is the right-hand compound drawable, which must be an AnimationDrawable. It
            // is stored before playback starts so the listener's onStart can run it.
            currentAnimation = ((AnimationDrawable) wordView.getCompoundDrawables()[2]);
            audioPlayer.playStream(wordEntity.audio_url, null, 0);
            lastAudioUrl = wordEntity.audio_url;
        }
    }

    /*播放例句发音*/
    public void playSentenceAudio() {
        // Plays only if a sentence URL exists and either the player is idle or it was last given a
        // different URL, so tapping the sentence while it plays does not restart it.
        if (wordEntity.sentence_audio_url != null && wordEntity.sentence_audio_url.size() > 0 && (!audioPlayer.isActive() || !wordEntity.sentence_audio_url.get(0).equals(lastAudioUrl))) {
            // Stopping before currentAnimation is replaced means any stop callback resets the
            // previous icon rather than the new one.
            audioPlayer.stop();
            // Index 0 is the left-hand compound drawable of the sentence view.
            currentAnimation = ((AnimationDrawable) sentenceView.getCompoundDrawables()[0]);
            audioPlayer.playStream(wordEntity.sentence_audio_url.get(0), null, 0);
            lastAudioUrl = wordEntity.sentence_audio_url.get(0);
        }
    }
}
