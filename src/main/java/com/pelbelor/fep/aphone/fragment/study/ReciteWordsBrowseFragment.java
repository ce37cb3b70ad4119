/*
 * Shows one word card for reciting: a picture, the English and Chinese text, a phonetic and type
 * line, and example sentences with a speaker icon each. Tapping the word or a sentence plays its
 * audio through the single shared MediaPlayerController. The static currentAnimation holds the
 * speaker animation of whatever is playing, and playerListener starts it on play and resets it on
 * stop or completion. The root view is cached, so a fragment shown again reuses it instead of
 * inflating anew.
 */
package com.pelbelor.fep.aphone.fragment.study;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.entity.ReciteWordEntity;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.player.PlaybackController;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseFragment;

public class ReciteWordsBrowseFragment extends BaseFragment {
    /**
     * A static singleton shared by every card, so only one clip plays at a time and the listener
     * set last receives the events.
     */
    private static MediaPlayerController audioPlayer = MediaPlayerController.getInstance();
    private View rootView;

    private ReciteWordEntity word;
    private boolean autoPlay;

    /**
     * Static, so it is shared across cards: the card that started playback last owns the
     * animation.
     */
    public static AnimationDrawable currentAnimation;

    @ViewInject(R.id.sdv_word_image)
    private SimpleDraweeView wordImage;
    @ViewInject(R.id.tv_word_eng)
    private TextView engText;
    @ViewInject(R.id.tv_word_ch)
    private TextView chineseText;
    @ViewInject(R.id.tv_word_info)
    private TextView infoText;
    @ViewInject(R.id.ll_sentences)
    private LinearLayout sentenceContainer;

    private SentenceClickListener sentenceClickListener;
    private String playingUrl;

    private PlaybackController.PlaybackListener playerListener = new PlaybackController.PlaybackListener() {
        @Override
        public void onStop() {
            // Stop and completion reset to the first frame and clear the field, so a later start
            // does not animate an old icon.
            if (currentAnimation != null) {
                currentAnimation.stop();
                currentAnimation.selectDrawable(0);
                currentAnimation = null;
            }
        }

        @Override
        public void onPause() {

        }

        @Override
        public void onStart() {
            if (currentAnimation != null) {
                currentAnimation.start();
            }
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

    /**
     * @return fragment
     */
    public static ReciteWordsBrowseFragment newInstance(ReciteWordEntity word) {
        ReciteWordsBrowseFragment fragment = new ReciteWordsBrowseFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("argument_0", word);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.word = (ReciteWordEntity) getArguments().getSerializable("argument_0");
        this.autoPlay = getArguments().getBoolean("argument_1");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached root skips inflating and init, which keeps the sentence views from being added
        // twice.
        if (rootView == null) {
            // Without a word the fragment returns no view.
            if (word == null) return null;

            rootView = inflater.inflate(R.layout.homework_recite_words_item1, container, false);
            ViewUtils.inject(this, rootView);

            initComponentEvent();
            initComponentValue();
        } else {
            // A cached view still attached to its old container must be detached, or adding it to
            // the new container throws IllegalStateException.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        return rootView;
    }

    @Override
    public void initComponentEvent() {
        engText.setOnClickListener(this);
        sentenceClickListener = new SentenceClickListener();
    }

    @Override
    public void initComponentValue() {
        // The image is kept at a 4:3 width to height ratio.
        wordImage.setAspectRatio(1.3333f);
        wordImage.setImageURI(Uri.parse(word.image_url));

        engText.setText(word.english_text);
        chineseText.setText(word.chinese_text);

        // INVISIBLE hides the phonetic line but keeps its space in the layout.
        if (word.phonetic_en == null || word.phonetic_en.isEmpty()) {
            infoText.setVisibility(View.INVISIBLE);
        } else {
            infoText.setText(Html.fromHtml(word.phonetic_en + " / " + word.type_name));
        }

        // Because the player is shared, a card built later replaces this listener.
        audioPlayer.setListener(playerListener);

        chineseText.setText(word.chinese_text);

        // Each sentence becomes its own TextView, and its index is stored as the tag so
        // SentenceClickListener can find the matching audio.
        for (int i = 0; i < word.sentence_text.size(); i++) {
            LinearLayout.LayoutParams textLayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            TextView sentTxt = new TextView(getActivity());

            // Every sentence but the first gets a 10 dp top margin.
            if (i != 0)
                textLayParams.topMargin = CommonUtils.dpToPx(getActivity(), 10);
            sentTxt.setLineSpacing(CommonUtils.dpToPx(getActivity(), 5), 1.0f);

            sentTxt.setLayoutParams(textLayParams);
            sentTxt.setText(word.sentence_text.get(i));

            Drawable drawable= getResources().getDrawable(R.drawable.homework_word_horn_small);
            //这一步必须要做,否则不会显示.
            drawable.setBounds(0, 0, CommonUtils.dpToPx(getActivity(), 34), CommonUtils.dpToPx(getActivity(), 34));
            sentTxt.setCompoundDrawablePadding(CommonUtils.dpToPx(getActivity(), 10));
            // The left compound drawable is the one SentenceClickListener later casts to
            // AnimationDrawable.
            sentTxt.setCompoundDrawables(drawable, null, null, null);

            sentenceContainer.addView(sentTxt);

            sentTxt.setTag(i);
            sentTxt.setOnClickListener(sentenceClickListener);
            sentTxt.setTextColor(getActivity().getResources().getColorStateList(R.color.text_style_black_to_orange));
            // The Chinese translation is appended on a new line only when the list has an entry at
            // this index.
            if (word.sentence_chinese_text != null && word.sentence_chinese_text.size() > i)
                sentTxt.setText(sentTxt.getText().toString() + "\n" + word.sentence_chinese_text.get(i));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_word_eng:
                playWordAudio();
                break;

            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Playback starts only when the player is idle or the last URL played differs; tapping the
     * same word while it plays does nothing.
     */
    public void playWordAudio() {
        if (word.audio_url == null) return;
        if (!audioPlayer.isActive() || (word.audio_url != null && !word.audio_url.equals(playingUrl))) {
            audioPlayer.stop();
            // Index 2 of getCompoundDrawables is the right drawable, so the layout must give the
            // English text an AnimationDrawable on its right.
            currentAnimation = (AnimationDrawable) engText.getCompoundDrawables()[2];
            audioPlayer.setListener(playerListener);
            audioPlayer.playStream(word.audio_url, null, 0);
            playingUrl = word.audio_url;
        }
    }

    private class SentenceClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.getTag() == null) return;
            int index = (int) v.getTag();
            // If the sentence audio list is null or shorter than the index, the tap does nothing.
            if (word.sentence_audio_url != null && index < word.sentence_audio_url.size()) {
                String audioUrl = word.sentence_audio_url.get(index);
                if (!audioPlayer.isActive() || (audioUrl != null && !audioUrl.equals(playingUrl))) {
                    audioPlayer.stop();
                    audioPlayer.setListener(playerListener);
                    // Index 0 is the left drawable that initComponentValue placed on each
                    // sentence.
                    currentAnimation = (AnimationDrawable) ((TextView) v).getCompoundDrawables()[0];
                    audioPlayer.playStream(audioUrl, null, 0);
                    playingUrl = audioUrl;
                }
            }
        }
    }
}
