/*
 * Lists a lesson's sentences on the right half of the screen. Each row shows the English and
 * Chinese text, an average score read from the sentence's stored JSON result, and a speaker icon
 * that plays the last recording. onCreate reads the sentence list, redo position and lesson type
 * from the arguments, and onCreateDialog builds the dialog once. initComponentValue then fills the
 * list, or closes the dialog if the list is empty. Tapping a row or its speaker both lead to
 * SentenceAdapter.playAudio, which drives the player and animates the tapped speaker through a
 * PlaybackListener.
 */
package com.pelbelor.fep.aphone.dialog;

import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.event.LessonButtonEvent;
import com.pelbelor.fep.aphone.entity.PCResult;
import com.pelbelor.fep.aphone.entity.spoken.LessonSentenceEntity;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.player.PlaybackController.PlaybackListener;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseDialogFragment;
import zhl.common.utils.JsonHp;

/**
 * @desp 重读的结果
 */

public class LessonResultDialog extends BaseDialogFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = "LessonResultDialog";
    public static final String SENTENCE_LIST_KEY = "KEY_SENTENCE_LIST";
    public static final String POSITION_KEY = "KEY_POSITION";
    public static final String LESSON_TYPE_KEY = "KEY_LESSON_TYPE";
    public static final int TYPE_REREAD = 0; // 重读
    public static final int TYPE_RECITE = 1; // 背诵
    @ViewInject(R.id.iv_close)
    private ImageView closeIcon;
    @ViewInject(R.id.lv_sentence)
    private ListView listView;
    @ViewInject(R.id.tv_redo)
    private TextView redoView; // 重做的操作
    private Dialog dialog;
    private SentenceAdapter adapter;
    private List<LessonSentenceEntity> sentences = new ArrayList<>();
    /**
     * -1 means no redo; any value above -1 shows the redo button and is sent with its event.
     */
    private int position = -1; // 重读的位置
    /**
     * TYPE_REREAD or TYPE_RECITE; it only changes the label of the redo button.
     */
    private int lessonType;

    public static LessonResultDialog newInstance(ArrayList<LessonSentenceEntity> sentenceEntities) {
        LessonResultDialog dialog = new LessonResultDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable(SENTENCE_LIST_KEY, sentenceEntities);
        dialog.setArguments(bundle);
        return dialog;
    }

    public static LessonResultDialog newInstanceWithPosition(ArrayList<LessonSentenceEntity> sentenceEntities, int position, int lessonType) {
        LessonResultDialog dialog = new LessonResultDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable(SENTENCE_LIST_KEY, sentenceEntities);
        bundle.putInt(POSITION_KEY, position);
        bundle.putInt(LESSON_TYPE_KEY, lessonType);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            List<LessonSentenceEntity> entities = (List<LessonSentenceEntity>) bundle.getSerializable(SENTENCE_LIST_KEY);
            position = bundle.getInt(POSITION_KEY, -1);
            lessonType = bundle.getInt(LESSON_TYPE_KEY, TYPE_REREAD);
            // Entries are copied only into an empty list, so a repeated onCreate on the same
            // instance does not add them twice.
            if (null != entities && entities.size() > 0 && sentences.size() == 0) {
                sentences.addAll(entities);
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (null == dialog) {
            dialog = new Dialog(getActivity(), R.style.dim_dialog);
            dialog.setContentView(R.layout.dialog_lesson_result);
            dialog.setCanceledOnTouchOutside(true);
            Window window = dialog.getWindow();
            if (null != window) {
                window.setGravity(Gravity.RIGHT);
                // Half the screen width and the full height, pinned to the right edge.
                window.setLayout(CommonUtils.getScreenWidth(getContext()) / 2, ViewGroup.LayoutParams.MATCH_PARENT);
                // 赋值
                ViewUtils.inject(this, window.getDecorView());
                initComponentValue();
                initComponentEvent();
            }
        }

        return dialog;
    }

    @Override
    public void initComponentValue() {
        // An empty or missing list shows a toast and closes the dialog instead of showing an empty
        // panel.
        if (sentences == null || sentences.isEmpty()) {
            toast("数据有误，请重试");
            dismiss();
        } else {
            if (position > -1) {
                redoView.setVisibility(View.VISIBLE);
                redoView.setText(lessonType == TYPE_REREAD ? "重读" : "重背");
                redoView.setOnClickListener(this);
            } else {
                redoView.setVisibility(View.GONE);
            }
            adapter = new SentenceAdapter();
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        }
    }

    @Override
    public void initComponentEvent() {
        closeIcon.setOnClickListener(this);
    }

    /**
     * Must run after onCreateDialog, because it uses redoView and adapter directly. Writing the
     * position into the arguments lets a recreated fragment read it back in onCreate.
     */
    public void updateSentences(List<LessonSentenceEntity> sentences, int position) {
        if (getArguments() != null) {
            getArguments().putInt(POSITION_KEY, position);
        }
        this.position = position;
        redoView.setVisibility(position > -1 ? View.VISIBLE : View.GONE);
        redoView.setText(lessonType == TYPE_REREAD ? "重读" : "重背");
        redoView.setOnClickListener(this);

        this.sentences.clear();
        this.sentences.addAll(sentences);
        adapter.notifyDataSetChanged();
    }


    @Override
    public void dismiss() {
        // The player is stopped and released only if the adapter exists, that is, after
        // initComponentValue found data.
        super.dismiss();
        if (adapter != null) {
            adapter.audioPlayer.stop();
            adapter.audioPlayer.release();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                dismiss();
                break;
            case R.id.tv_redo:
                // Sends code 2 with the current redo position, then closes the dialog.
                de.greenrobot.event.EventBus.getDefault().post(new LessonButtonEvent(2, position));
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Passes the tap on to the row's speaker, so tapping anywhere on a row plays the same as
        // tapping the icon.
        adapter.clickSpeaker(view); // 语句的点击事件
    }


    private class SentenceAdapter extends BaseAdapter {
        /**
         * Obtained through getInstance(), and given the listener when playAudio runs.
         */
        private MediaPlayerController audioPlayer;
        /**
         * The animation of the speaker now playing; it is cleared on stop or completion, so a
         * later callback does not touch an old row.
         */
        private AnimationDrawable currentAnimation;
        private PlaybackListener playerListener;

        public SentenceAdapter() {
            audioPlayer = MediaPlayerController.getInstance();
            initPlayerListener();
        }


        @Override
        public int getCount() {
            return sentences == null ? 0 : sentences.size();
        }

        @Override
        public Object getItem(int position) {
            return getSentence(position);
        }

        public LessonSentenceEntity getSentence(int position) {
            // Throws on a position out of range, so callers must pass a position below getCount().
            return sentences == null ? null : sentences.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            final LessonSentenceEntity sentence = getSentence(position);
            if (null == convertView) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_lesson_result_list, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // 数据的刷新
            if (sentence != null) {
                // Each line's score is added up and divided by the number of lines using integer
                // division, e.g. 80, 75 and 90 give 245 / 3 = 81. If no result is parsed or it has
                // no lines, the score stays 0.
                PCResult pcResult = JsonHp.getGson().fromJson(sentence.last_yun_json, PCResult.class);
                int score = 0;
                if (pcResult != null && pcResult.lines != null && !pcResult.lines.isEmpty()) {
                    for (int i = 0; i < pcResult.lines.size(); i++) {
                        score += pcResult.lines.get(i).score;
                    }

                    score /= pcResult.lines.size();
                }

                holder.englishView.setText(sentence.english_text);
                holder.chineseView.setText(sentence.chinese_text);
                holder.scoreView.setText(String.valueOf(score) + "分");
                final ViewHolder boundHolder = holder;
                // A new listener is set on each bind, so a recycled row always plays the sentence
                // it currently shows.
                holder.speakerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playAudio(sentence.last_audio_url, boundHolder.speakerView);
                    }
                });
                // 绑定数据时停止喇叭动画
                ((AnimationDrawable) holder.speakerView.getDrawable()).stop();
            }

            return convertView;
        }

        private void initPlayerListener() {
            playerListener = new PlaybackListener() {
                @Override
                public void onStop() {
                    if (currentAnimation != null) {
                        // Stops the animation and returns it to the first frame, so the speaker
                        // shows its idle image.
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
                    // The animation starts only when playback actually begins, not at the moment
                    // of the tap.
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
        }

        private void playAudio(String audioUrl, ImageView speakerView) {
            if (!TextUtils.isEmpty(audioUrl)) {
                // stop() runs before currentAnimation is replaced, so any stop callback resets the
                // previous speaker and not the new one. An empty URL leaves playback as it was.
                audioPlayer.stop();
                currentAnimation = (AnimationDrawable) speakerView.getDrawable();
                audioPlayer.setListener(playerListener);
                audioPlayer.playStream(audioUrl, null, 0);
            }
        }

        public void clickSpeaker(View view) {
            // The tag is the ViewHolder set in getView; a row without one is ignored.
            ViewHolder holder = (ViewHolder) view.getTag();
            if (null != holder) { // 点击播放按钮
                holder.speakerView.performClick(); // 触发点击事件
            }
        }


        class ViewHolder {
            @ViewInject(R.id.tv_en)
            TextView englishView;
            @ViewInject(R.id.tv_cn)
            TextView chineseView;
            @ViewInject(R.id.tv_score)
            TextView scoreView;
            @ViewInject(R.id.iv_speaker)
            ImageView speakerView;

            public ViewHolder(View view) {
                ViewUtils.inject(this, view);
            }
        }
    }
}
