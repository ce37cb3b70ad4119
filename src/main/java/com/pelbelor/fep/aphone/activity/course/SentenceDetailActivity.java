/*
 * Lists sentences with their English and Chinese text and their last evaluation score, and plays
 * each sentence's last recorded audio when its row is tapped. The sentence list and title arrive
 * as Intent extras. parseScores fills each entity's parseScore from the first entry of "lines" in
 * last_yun_json before the adapter is attached. Playback goes through the shared
 * MediaPlayerController. Its listener starts and resets the speaker icon's AnimationDrawable, and
 * playingAnimation holds whichever row icon is currently animating.
 */
package com.pelbelor.fep.aphone.activity.course;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.entity.spoken.LessonSentenceEntity;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.player.PlaybackController;
import com.pelbelor.gjyy.aphone.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zhl.common.base.BaseActivity;

/**
 * @Description: 句子跟读检测详情页面
 */
public class SentenceDetailActivity extends BaseActivity {

	/**
	 * Extra keys shared by start() and initComponentValue.
	 */
	private static String ENTITY_KEY = "key_entity";
	private static String TITLE_KEY = "key_title";

    @ViewInject(R.id.rv_content)
    RecyclerView recyclerView;
    @ViewInject(R.id.tv_title)
    TextView titleView;
    @ViewInject(R.id.tv_back)
    TextView backView;
    private List<LessonSentenceEntity> sentences;
    private SentenceAdapter adapter;
    private MediaPlayerController audioPlayer;
    private String title;

    /**
     * The cast means callers must pass an ArrayList; any other List implementation throws
     * ClassCastException.
     */
    public static void start(Context context, String title, List<LessonSentenceEntity> entities) {
        Intent intent = new Intent(context, SentenceDetailActivity.class);
		intent.putExtra(ENTITY_KEY, (ArrayList<LessonSentenceEntity>)entities);
		intent.putExtra(TITLE_KEY, title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sentence_detail);
        ViewUtils.inject(this);
        // Values are read before events are wired, because initComponentEvent calls parseScores,
        // which needs sentences.
        initComponentValue();
        initComponentEvent();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any playing audio when the screen leaves the foreground.
        if (audioPlayer.isActive()) {
            audioPlayer.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (audioPlayer.isActive()) {
            audioPlayer.stop();
        }
        // Clears this activity's listener from the shared player, so callbacks stop reaching a
        // destroyed screen.
        audioPlayer.setListener(null);
    }

    @Override
    public void initComponentEvent() {
        // Scores must be parsed before the adapter binds rows, or rows would show parseScore
        // values that have not been filled yet.
        parseScores();
        adapter = new SentenceAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Assigned here, so onPause and onDestroy rely on initComponentEvent having run.
        audioPlayer = MediaPlayerController.getInstance();
		audioPlayer.setListener(playbackListener);
        backView.setOnClickListener(this);
    }

    /**
     * For last_yun_json {"lines":[{"score":85}]}, parseScore becomes 85. Empty JSON is skipped,
     * and malformed JSON is logged and leaves parseScore unchanged.
     */
    private void parseScores() {
        if (sentences != null) {
            for (int i = 0; i < sentences.size(); i++) {
                String json = sentences.get(i).last_yun_json;
                if (!TextUtils.isEmpty(json)) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        JSONArray lines = jsonObject.getJSONArray("lines");
                        if (lines != null) {
                            JSONObject inner = lines.getJSONObject(0);
                            sentences.get(i).parseScore = inner.getInt("score");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void initComponentValue() {
        title = getIntent().getStringExtra(TITLE_KEY);
		sentences = (List<LessonSentenceEntity>)getIntent().getSerializableExtra(ENTITY_KEY);
        titleView.setText(title);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_back:
                finish();
                break;
        }
    }

    class SentenceAdapter extends RecyclerView.Adapter<SentenceAdapter.SentenceViewHolder> {

		@Override
		public void onBindViewHolder(SentenceViewHolder holder, int position) {
            holder.englishView.setText(sentences.get(position).english_text);
            holder.chineseView.setText(sentences.get(position).chinese_text);
            // Concatenating with an empty string turns the score into text, so setText treats it
            // as text rather than as a resource id.
            holder.scoreView.setText("" + sentences.get(position).parseScore);
		}

		@Override
		public SentenceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(SentenceDetailActivity.this).inflate(R.layout.item_practice_oral_score, parent, false);
            return new SentenceViewHolder(v);
		}

        @Override
        public int getItemCount() {
            return sentences == null ? 0 : sentences.size();
        }

        class SentenceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView englishView, chineseView;
            private TextView scoreView;
            private ImageView audioIcon;

            public SentenceViewHolder(View itemView) {
                super(itemView);
                englishView = (TextView) itemView.findViewById(R.id.tv_english);
                chineseView = (TextView) itemView.findViewById(R.id.tv_chinese);
                scoreView = (TextView) itemView.findViewById(R.id.tv_score);
                audioIcon = (ImageView) itemView.findViewById(R.id.iv_play_audio);
                itemView.setOnClickListener(this);
            }

            /**
             * Stops current audio and resets the previous row's icon before playing this row.
             * Without that reset, an earlier icon could be left mid-animation.
             */
            @Override
            public void onClick(View v) {
                ImageView audioIcon_ = (ImageView) v.findViewById(R.id.iv_play_audio);
                LessonSentenceEntity sentence = sentences.get(getAdapterPosition());
                if (sentence != null) {
                    if (audioPlayer.isActive()) {
                        audioPlayer.stop();
                    }
                    if (playingAnimation != null) {
                        stopPlayback();
                    }
                    playAudio(audioIcon_, sentence.last_audio_url);
                }
            }
        }
	}

	/**
	 * Animation of the row icon whose audio is playing, or null when none is playing.
	 */
	private AnimationDrawable playingAnimation;

	/**
	 * onStart begins the current icon's animation, while onComplete and onStop both reset it.
	 * Pause events leave the icon as it is.
	 */
	private PlaybackController.PlaybackListener playbackListener = new PlaybackController.PlaybackListener() {
		@Override
		public void onComplete() {
			if (playingAnimation != null) {
				stopPlayback();
			}
		}

		@Override
		public void onPause() {
		}

		@Override
		public void onStart() {
			if (playingAnimation != null) {
				playingAnimation.start();
			}
		}

		@Override
		public void onStop() {
			if (playingAnimation != null) {
				stopPlayback();
			}
		}
	};


	/**
	 * Rewinds to the first frame and drops the reference. Callers check for null first, because
	 * this dereferences playingAnimation unconditionally.
	 */
	private void stopPlayback() {
		playingAnimation.stop();
		playingAnimation.selectDrawable(0);
		playingAnimation = null;
	}

	/**
	 * An empty URL does nothing. The icon's drawable must be an AnimationDrawable for the cast to
	 * work, and the animation only starts when the player reports onStart.
	 */
	private void playAudio(ImageView icon, String url) {
		if (!TextUtils.isEmpty(url)) {
			playingAnimation = (AnimationDrawable) icon.getDrawable();
			audioPlayer.setListener(playbackListener);
			audioPlayer.playStream(url, null, 0);
		}
	}
}
