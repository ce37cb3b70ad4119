/*
 * Shows one word card with its image, the English word, a phonetic and type line, the Chinese
 * meaning, and a tappable line for each example sentence with an optional translation. Tapping the
 * word or a sentence streams its audio through a player shared by every instance, and the speaker
 * drawable tapped is animated. The static currentAnimation is set just before a clip starts, and
 * playbackListener starts it, stops it, resets it to the first frame and clears it as playback
 * changes state. lastAudioUrl, together with the player's active state, keeps a tap from
 * restarting the clip that is already playing. The root view is built once and reused on later
 * onCreateView calls.
 */
package com.pelbelor.fep.aphone.fragment.outward;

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
import com.pelbelor.fep.aphone.util.player.PlaybackController.PlaybackListener;
import com.pelbelor.gjyy.aphone.R;

import zhl.common.base.BaseFragment;

public class OutwardWordsFragment extends BaseFragment
{
    /**
     * One player is shared by all instances. Each play call registers this fragment's listener
     * again, so callbacks go to whichever fragment started the last clip.
     */
    private static MediaPlayerController audioPlayer = MediaPlayerController.getInstance();
    /**
     * The field is static, so an animation started from one fragment can be stopped by the
     * listener of another.
     */
    public static AnimationDrawable currentAnimation;

    private View rootView;
    @ViewInject(R.id.sdv_word_image)
    private SimpleDraweeView coverImage;
    @ViewInject(R.id.tv_word_eng)
    private TextView englishText;
    @ViewInject(R.id.tv_word_info)
    private TextView phoneticText;
    @ViewInject(R.id.tv_word_ch)
    private TextView chineseText;
    @ViewInject(R.id.ll_sentences)
    private LinearLayout sentenceLayout;

    private ReciteWordEntity entity;
    private SentenceClickListener sentenceClickListener;
    /**
     * URL of the last clip this fragment started. playAudio and SentenceClickListener compare
     * against it to skip replaying the same clip.
     */
    private String lastAudioUrl;

    public static OutwardWordsFragment newInstance(ReciteWordEntity entity)
    {
        OutwardWordsFragment fragment = new OutwardWordsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("argument_0", entity);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The key matches the one newInstance uses.
        entity = (ReciteWordEntity) getArguments().getSerializable("argument_0");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (rootView == null)
        {
            if (entity == null)
            {
                // rootView is still null at this point, so a fragment without an entity shows no
                // view.
                return rootView;
            }
            rootView = inflater.inflate(R.layout.ow_words_item, container, false);
            // The views must be injected before the two init methods, since both use the injected
            // fields.
            ViewUtils.inject(this, rootView);
            initComponentEvent();
            initComponentValue();
        }
        else
        {
            // The cached view is reused, so detach it from its previous parent first
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
            {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void initComponentEvent()
    {
        englishText.setOnClickListener(this);
        sentenceClickListener = new SentenceClickListener();
    }

    @Override
    public void initComponentValue()
    {
        // Gives the image a 4:3 width-to-height ratio.
        coverImage.setAspectRatio(1.3333f);
        coverImage.setImageURI(Uri.parse(entity.image_url));

        englishText.setText(entity.english_text);
        String eng = entity.english_text;
        // Splits the word on single spaces. A phrase such as "look after it" has three parts and
        // gets 30 sp English and 20 sp Chinese text, while "good morning" keeps the layout sizes.
        if (eng.split(" ").length >= 3)
        {
            englishText.setTextSize(30);
            chineseText.setTextSize(20);
        }
        chineseText.setText(entity.chinese_text);

        if (entity.phonetic_en == null || entity.phonetic_en.isEmpty())
        {
            // INVISIBLE keeps the line's space in the layout, so the card does not shift when no
            // phonetic is given.
            phoneticText.setVisibility(View.INVISIBLE);
        }
        else
        {
            // The phonetic sits between orange separators, and the type name is appended with one
            // more separator only when it is not blank.
            if (CommonUtils.isBlank(entity.type_name))
            {
                phoneticText.setText(Html.fromHtml("<font color='#FF6C00'>&nbsp|&nbsp</font>" + entity
                        .phonetic_en + "<font color='#FF6C00'>&nbsp|&nbsp</font>"));
            }
            else
            {
                phoneticText.setText(Html.fromHtml("<font color='#FF6C00'>&nbsp|&nbsp</font>" + entity
                        .phonetic_en + "<font color='#FF6C00'>&nbsp|&nbsp</font>" + entity
                        .type_name + "<font color='#FF6C00'>&nbsp|&nbsp</font>"));
            }
        }
        audioPlayer.setListener(playbackListener);

        chineseText.setText(entity.chinese_text);
        if (entity.sentence_text != null && entity.sentence_text.size() > 0)
        {
            for (int index = 0; index < entity.sentence_text.size(); index++)
            {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                TextView sentence = new TextView(getActivity());
                // Every sentence after the first gets a 10 dp top margin, so no gap is added above
                // the first one.
                if (index != 0)
                {
                    params.topMargin = CommonUtils.dpToPx(getActivity(), 10f);
                }
                sentence.setLineSpacing(CommonUtils.dpToPx(getActivity(), 5f), 1);
                sentence.setLayoutParams(params);
                sentence.setText(entity.sentence_text.get(index));
                Drawable drawable = getResources().getDrawable(R.drawable.homework_word_horn_small);
                // setCompoundDrawables draws using the drawable's own bounds, so the 34 dp square
                // has to be set before it is attached.
                drawable.setBounds(0, 0, CommonUtils.dpToPx(getActivity(), 34f), CommonUtils.dpToPx(getActivity(), 34f));
                sentence.setCompoundDrawablePadding(CommonUtils.dpToPx(getActivity(), 10f));
                sentence.setCompoundDrawables(drawable, null, null, null);
                sentenceLayout.addView(sentence);
                // The index stored as the tag lets SentenceClickListener pick the audio URL at the
                // same position.
                sentence.setTag(index);
                sentence.setOnClickListener(sentenceClickListener);
                sentence.setTextColor(getActivity().getResources().getColorStateList(R.color.text_style_black_to_orange));
                // The translation is added on a second line only when the translation list has an
                // entry at this index.
                if (entity.sentence_chinese_text != null && entity.sentence_chinese_text
                        .size() > index)
                {
                    sentence.setText(sentence
                            .getText()
                            .toString() + "\n" + entity.sentence_chinese_text
                            .get(index));
                }
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.tv_word_eng:
                playAudio();
                break;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    public void playAudio()
    {
        if (entity.audio_url == null)
        {
            return;
        }
        // Playback starts only if the player is idle or the URL differs from the last clip.
        // Tapping the same word while it is playing does nothing.
        if (!audioPlayer.isActive() || (entity.audio_url != null && !entity.audio_url
                .equals(lastAudioUrl)))
        {
            // Stops any current clip, which may be one started by another fragment, since the
            // player is shared.
            audioPlayer.stop();
            // Index 2 is the right-hand compound drawable of the word text. The cast requires the
            // layout to supply an AnimationDrawable there.
            currentAnimation = (AnimationDrawable) englishText.getCompoundDrawables()[2];
            audioPlayer.setListener(playbackListener);
            audioPlayer.playStream(entity.audio_url, null, 0);
            lastAudioUrl = entity.audio_url;
        }

    }

    private class SentenceClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            if (v.getTag() != null)
            {
                int sub = (int) v.getTag();
                // The index must fall inside the sentence audio list, so a sentence with no
                // matching URL does not play.
                if (entity.sentence_audio_url != null && sub < entity.sentence_audio_url
                        .size())
                {
                    String sentenceUrl = entity.sentence_audio_url.get(sub);
                    if (!audioPlayer.isActive() || (sentenceUrl != null && !sentenceUrl
                            .equals(lastAudioUrl)))
                    {
                        audioPlayer.stop();
                        audioPlayer.setListener(playbackListener);
                        // Index 0 is the left drawable that initComponentValue attached to each
                        // sentence line.
                        currentAnimation = (AnimationDrawable) ((TextView) v).getCompoundDrawables()[0];
                        audioPlayer.playStream(sentenceUrl, null, 0);
                        lastAudioUrl = sentenceUrl;
                    }

                }
            }
        }
    }

    /**
     * onStart runs the current animation. onComplete and onStop stop it, show frame 0 again and
     * clear the field, while onPause leaves it unchanged.
     */
    private PlaybackListener playbackListener = new PlaybackListener()
    {
        @Override
        public void onComplete()
        {
            if (currentAnimation != null)
            {
                currentAnimation.stop();
                currentAnimation.selectDrawable(0);
                currentAnimation = null;
            }
        }

        @Override
        public void onPause()
        {

        }

        @Override
        public void onStart()
        {
            if (currentAnimation != null)
            {
                currentAnimation.start();
            }
        }

        @Override
        public void onStop()
        {
            if (currentAnimation != null)
            {
                currentAnimation.stop();
                currentAnimation.selectDrawable(0);
                currentAnimation = null;
            }
        }
    };
}
