/*
 * Hosts a video player that streams a media URI through OkHttp, either as HLS or as a plain
 * extractable file with an optional on-disk cache. Settings come from the factory's argument
 * bundle in onCreate, and the view and controller listeners are wired in onViewCreated. The player
 * is created in onStart or onResume and released in onStop or onPause, depending on API level.
 * Release stores the play flag, window index and position so the next preparePlayer can restore
 * them. Player events drive the buffering text, the retry layout and the host's PlayerListener; an
 * error sets needsPrepare so the retry button rebuilds only the media source.
 */
package com.google.android.exoplayer.lib;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;
import com.velvalix.booksdk.R;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;

import java.io.File;

/**
 * get info from getArguments:
 * isHls 	    boolean value. is Http Live Stream;
 * autoPlay     boolean value. auto play movie;
 * seekTime     int value. initial playback position;
 * title        String title for navigation bar display;
 * ua           String user agent for http requests;
 * uri          String media uri;
 * thumbnail    String thumbnail url. If empty don't show it.
 */
public class ExoPlayerFragment extends AbsPlayerFragment implements ExoPlayer.EventListener {
    // Class level
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

    // Instance level
    private PlayerView playerView;
    private Handler handler;
    private View controlsRoot;
    private Toolbar toolbar;
    /**
     * Scratch object filled by Timeline.getWindow, reused for every window lookup.
     */
    private Timeline.Window window;
    private View retryLayout;
    private SimpleExoPlayer player;
    /**
     * True while a media source still has to be built and passed to prepare; it also decides
     * whether the retry layout is shown.
     */
    private boolean needsPrepare;
    /**
     * Position in milliseconds to restore on the next prepare; C.TIME_UNSET means seek to the
     * window's default position instead.
     */
    private long playerPosition;
    private DefaultTrackSelector trackSelector;
    private EventLogger eventLogger;
    private String userAgent;
    /**
     * Decides whether preparePlayer seeks to the stored position and whether prepare resets
     * position and state.
     */
    private boolean isSeekable;
    private boolean isHls;
    /**
     * Window to restore on the next prepare; stays 0 until a player has been released once.
     */
    private int windowIndex;
    /**
     * Set on entering buffering so that the ready state reports the end of buffering only once.
     */
    private boolean isBuffering;
    private TextView bufferText;

    /**
     * All settings go into the argument bundle, but the OkHttp client is set only on the instance,
     * so a fragment recreated from its arguments has no client until setOkHttpClient is called
     * again. An empty thumbnail is left out, so onCreate reads null for it.
     */
    public static ExoPlayerFragment newInstance(OkHttpClient okHttpClient, boolean autoPlay, boolean isHls, int time, String title, String userAgent, Uri uri, String thumbnail) {
        ExoPlayerFragment fragment = new ExoPlayerFragment();
        Bundle args = new Bundle();
        args.putBoolean("isHls", isHls);
        args.putBoolean("autoPlay", autoPlay);
        args.putInt("seekTime", time);
        args.putString("title", title);
        args.putString("ua", userAgent);
        args.putString("uri", uri.toString());

        if (!TextUtils.isEmpty(thumbnail)) {
            args.putString("thumbnail", thumbnail);
        }

        fragment.setArguments(args);
        fragment.setOkHttpClient(okHttpClient);

        return fragment;
    }

    @Override
    public long getTime() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (player != null) {
            player.setPlayWhenReady(playWhenReady);
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return player != null && player.getPlayWhenReady();
    }

    @Override
    public int getPlayBackState() {
        // -1 means no player currently exists.
        return player == null ? -1 : player.getPlaybackState();
    }

    @Override
    public boolean getVideoLocked() {
        return playerView != null && playerView.isLocked();
    }

    @Override
    public void changeScreenState(boolean isFullScreen) {
        if (playerView != null) {
            playerView.setFullScreen(isFullScreen);
        }
        if (toolbar != null) {
            // The toolbar is shown only in full-screen state; onViewCreated hides it at first.
            toolbar.setVisibility(isFullScreen ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setFullScreenViewVisibility(int visibility) {
        if (playerView != null) {
            playerView.getController().setFullScreenViewVisibility(visibility);
        }
    }

    // Fragment lifecycle

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // seekTime sets the start position, but a position saved by onSaveInstanceState overrides
        // it.
        Bundle arguments = getArguments();
        isHls = arguments.getBoolean("isHls");
        autoPlay = arguments.getBoolean("autoPlay");
        title = arguments.getString("title");
        userAgent = arguments.getString("ua");
        uri = Uri.parse(arguments.getString("uri"));
        thumbnail = arguments.getString("thumbnail");
        playerPosition = arguments.getInt("seekTime", 0);

        if (savedInstanceState != null) {
            playerPosition = savedInstanceState.getLong("playerPosition");
        }
        // Only a positive position counts as seekable here. For example, seekTime 5000 seeks to 5
        // s, while 0, or a saved C.TIME_UNSET (which is negative), lets prepare reset to the
        // default position.
        isSeekable = playerPosition > 0;

        handler = new Handler();
        window = new Timeline.Window();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_exoplayer, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        controlsRoot = view.findViewById(R.id.controls_root);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        retryLayout = view.findViewById(R.id.retry_layout);
        bufferText = (TextView) view.findViewById(R.id.buffer_text);

        // Retry keeps any existing player, since preparePlayer rebuilds only the media source when
        // needsPrepare is set.
        view.findViewById(R.id.retry_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preparePlayer();
            }
        });

        playerView = (PlayerView) view.findViewById(R.id.player_view);
        // Mirrors the controller's shown or hidden state onto controlsRoot.
        playerView.setVisibilityListener(new PlayerView.VisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean visibility) {
                controlsRoot.setVisibility(visibility ? View.VISIBLE : View.GONE);
            }
        });

        // Listeners are read only here, so setters called after this point do not reach the
        // controller.
        playerView.getController().setFullScreenClickListener(fullScreenClickListener);
        playerView.getController().setPlayPauseClickListener(new PlayControlView.PlayPauseClickListener() {
            @Override
            public void onPlayPauseClick(boolean playWhenReady) {
                if (playerListener != null) {
                    playerListener.onPlayPauseChanged(playWhenReady);
                }
            }
        });

        playerView.requestFocus();

        // Normal status toolbar title
        toolbar.setTitle(title);
        toolbar.setNavigationIcon(R.drawable.ic_action_arrow_back);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationOnClickListener(navigationClickListener);

        toolbar.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(thumbnail)) {
            playerView.getShutterView().setVisibility(View.VISIBLE);

            // Loads the thumbnail into the shutter view, with a placeholder while it loads and no
            // memory caching of the decoded image.
            Glide.with(getActivity().getApplicationContext())
                    .load(thumbnail)
                    .placeholder(R.drawable.default_video_thumbnail)
                    .skipMemoryCache(true)
                    .centerCrop()
                    .into(playerView.getShutterView());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // On API 24 and above the player lives from onStart to onStop; on 23 and below it lives
        // from onResume to onPause, matching the release calls below.
        if (Util.SDK_INT > 23) {
            preparePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // preparePlayer does nothing when a player exists and no prepare is pending, so this extra
        // call is harmless.
        if (Util.SDK_INT <= 23 || player == null) {
            preparePlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // With a live player, its current position is taken; otherwise the value stored by
        // releasePlayer is kept, which may be C.TIME_UNSET.
        if (player != null) {
            playerPosition = player.getCurrentPosition();
        }
        outState.putLong("playerPosition", playerPosition);
        super.onSaveInstanceState(outState);
    }

    // Internal methods

    private MediaSource buildMediaSource() {
        // FORCE_NETWORK makes OkHttp bypass its HTTP response cache for every media request. The
        // shared bandwidth meter also feeds adaptive track selection.
        HttpDataSource.Factory httpDataSourceFactory =
                new OkHttpDataSourceFactory(httpClient, userAgent, bandwidthMeter, CacheControl.FORCE_NETWORK);

        // The wrapper handles non-HTTP URIs such as local files itself and sends HTTP(S) through
        // the OkHttp factory.
        DataSource.Factory dataSourceFactory =
                new DefaultDataSourceFactory(getActivity(), bandwidthMeter, httpDataSourceFactory);

        if (isHls) {
            return new HlsMediaSource(uri, dataSourceFactory, handler, eventLogger);
        } else {
            // Caching is enabled only by the query parameter cache=true, e.g. ...?cache=true. Any
            // other value, or no parameter, streams without a cache, and HLS never uses one.
            String cacheFlag = uri.getQueryParameter("cache");

            if (cacheFlag != null && cacheFlag.equals("true")) {
                // Add ExoPlayer build in cache support.
                long maxSize = 200 * 1024 * 1024, maxFileSize = 512 * 1024 * 1024;
                File cacheDir = new File(getActivity().getExternalCacheDir(), "media_cache");
                LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(maxSize);
                SimpleCache cache = new SimpleCache(cacheDir, evictor);
                dataSourceFactory = new CacheDataSourceFactory(cache, dataSourceFactory, 1, maxFileSize);
            }

            return new ExtractorMediaSource(uri, dataSourceFactory, new DefaultExtractorsFactory(),
                    handler, eventLogger);
        }
    }

    /**
     * Creates the player once between releases and restores the window, position and play flag. It
     * then builds and prepares a media source whenever needsPrepare is set, which happens on
     * creation and after an error.
     */
    private void preparePlayer() {
        if (player == null) {
            AdaptiveVideoTrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveVideoTrackSelection.Factory(bandwidthMeter);
            trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            eventLogger = new EventLogger(trackSelector);
            player =
                    ExoPlayerFactory.newSimpleInstance(getActivity(), trackSelector, new DefaultLoadControl());
            player.addListener(this);
            player.addListener(eventLogger);
            player.setAudioDebugListener(eventLogger);
            player.setVideoDebugListener(eventLogger);
            player.setMetadataOutput(eventLogger);

            playerView.setPlayer(player);

            // The seek happens before prepare so that prepare, given false reset flags, keeps this
            // position.
            if (isSeekable) {
                if (playerPosition == C.TIME_UNSET) {
                    player.seekToDefaultPosition(windowIndex);
                } else {
                    player.seekTo(windowIndex, playerPosition);
                }
            }

            player.setPlayWhenReady(autoPlay);
            needsPrepare = true;
        }
        if (needsPrepare) {
            MediaSource mediaSource = buildMediaSource();

            // Position and state are reset only when nothing seekable was stored, e.g. a fresh
            // start with seekTime 0.
            player.prepare(mediaSource, !isSeekable, !isSeekable);
            needsPrepare = false;
            // Hides the retry layout now that needsPrepare is false.
            updateRetryLayout();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // Keeps the play flag so the next preparePlayer resumes in the same play or pause
            // state.
            autoPlay = player.getPlayWhenReady();
            windowIndex = player.getCurrentWindowIndex();
            // Assumes there is no resumable position and replaces it only when the current window
            // is seekable, so an empty timeline restarts at the default position.
            playerPosition = C.TIME_UNSET;
            Timeline timeline = player.getCurrentTimeline();
            if (!timeline.isEmpty() && timeline.getWindow(windowIndex, window).isSeekable) {
                playerPosition = player.getCurrentPosition();
            }
            player.release();
            // Clearing the player lets preparePlayer create a new one and makes the getters return
            // their defaults.
            player = null;
            trackSelector = null;
            eventLogger = null;
        }
    }

    // ExoPlayer.EventListener implementation

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // Do nothing.
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // At the end, playback is rewound to the default position and paused, leaving the controls
        // showing and ready to replay.
        if (playbackState == ExoPlayer.STATE_ENDED) {
            showControls();
            player.seekToDefaultPosition();
            player.setPlayWhenReady(false);
            if (playerListener != null) {
                playerListener.onPlaybackEnded();
            }
        } else if (playbackState == ExoPlayer.STATE_BUFFERING) {
            // onBufferingChanged(true) is sent on every buffering report, not only the first.
            isBuffering = true;
            if (playerListener != null) {
                playerListener.onBufferingChanged(true);
            }

            bufferText.setVisibility(View.VISIBLE);
        } else if (playbackState == ExoPlayer.STATE_READY) {
            // A ready state with no buffering before it sends no callback and leaves the text
            // alone.
            if (isBuffering) {
                if (playerListener != null) {
                    playerListener.onBufferingChanged(false);
                }
                bufferText.setVisibility(View.GONE);
            }
            isBuffering = false;
        }

        // Every state change brings the retry layout back in line with needsPrepare.
        updateRetryLayout();
    }

    @Override
    public void onPositionDiscontinuity() {
        // Do nothing.
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        // Seekability follows the last window. An empty timeline or a dynamic last window makes
        // the next preparePlayer skip the stored seek and reset position and state.
        isSeekable = !(timeline.isEmpty() || timeline.getWindow(timeline.getWindowCount() - 1, window).isDynamic);
    }

    @Override
    public void onPlayerError(ExoPlaybackException exoe) {
        // Marks failure for isSuccess and sets needsPrepare so the retry button rebuilds the media
        // source on the same player.
        success = false;
        needsPrepare = true;

        updateRetryLayout();
        showControls();
        if (playerListener != null) {
            playerListener.onError();
        }
        // Hides the buffering text, which a later ready state would otherwise have hidden.
        bufferText.setVisibility(View.GONE);
    }

    @Override
    public void onTracksChanged(TrackGroupArray ignored, TrackSelectionArray trackSelections) {
        updateRetryLayout();
    }

    // Internal methods

    private void updateRetryLayout() {
        // Visible exactly while a prepare is pending, which is from an error until a retry
        // prepares again.
        retryLayout.setVisibility(needsPrepare ? View.VISIBLE : View.GONE);
    }

    private void showControls() {
        controlsRoot.setVisibility(View.VISIBLE);
    }

}
