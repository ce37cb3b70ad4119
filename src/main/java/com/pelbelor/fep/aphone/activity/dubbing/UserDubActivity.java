/*
 * Shows one user's dubbing of a course video: it loads the dub's detail, downloads that user's
 * audio (plus the material video when it is not yet on disk), then plays the video muted while a
 * separate audio player follows the video's start, pause, resume, seek and completion. Control
 * flows onCreate → initComponentValue → DUB_RECORD_REQUEST → onSuccess → bindDetail, with a
 * CATALOG_RESOURCES_REQUEST lookup first when no material came with the intent, then prepareMedia
 * → onVideoReady. Comments are fetched in pages of 20 into one shared list, added through a dialog
 * and EventBus, and deleted from a popup. Like toggles stay local until onPause, and onDestroy
 * posts the final state back to the ranking list it came from.
 */
package com.pelbelor.fep.aphone.activity.dubbing;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.socialize.UMShareAPI;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.mclass.StudentInfoFragmentActivity;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.dialog.AddDubReviewDialog;
import com.pelbelor.fep.aphone.download.DownloadManager;
import com.pelbelor.fep.aphone.event.CloseEvent;
import com.pelbelor.fep.aphone.event.DubCommentEvent;
import com.pelbelor.fep.aphone.event.DubRankingEvent;
import com.pelbelor.fep.aphone.entity.DubCommentModuleEntity;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.course.CourseResourceEntity;
import com.pelbelor.fep.aphone.entity.course.MaterialEntity;
import com.pelbelor.fep.aphone.entity.dubbing.DubCommentEntity;
import com.pelbelor.fep.aphone.entity.dubbing.DubRankingEntity;
import com.pelbelor.fep.aphone.entity.dubbing.UserDubEntity;
import com.pelbelor.fep.aphone.ui.DownloadVideoPlayer;
import com.pelbelor.fep.aphone.ui.DubAutoLoadListView;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.DownloadTask;
import com.pelbelor.fep.aphone.util.FileUtils;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.fep.aphone.util.player.PlaybackController;
import com.pelbelor.gjyy.aphone.R;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.refresh.autoload.PullableListView;

import de.greenrobot.event.EventBus;

import fm.jiecao.jcvideoplayer_lib.JCUtils;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.share.ShareHelper;
import zhl.common.share.SocializeShareEntity;
import zhl.common.utils.DisplayUtils;
import zhl.common.utils.HashUtils;

/**
 * Every request is executed with this activity as the RequestCallback, so all responses come back
 * to the onSuccess and onFailure switches, keyed by ApiRegistry request type.
 */
public class UserDubActivity extends BaseActivity implements RequestCallback
{
    /**
     * Shows the material video's download progress and plays it; its status callbacks
     * (PlayerStatusListener) drive the separate user-audio stream.
     */
    @ViewInject(R.id.download_video_player)
    private DownloadVideoPlayer downloadVideoPlayer;
    @ViewInject(R.id.tv_back)
    private TextView           backButton;
    @ViewInject(R.id.tv_title)
    private TextView           titleText;
    @ViewInject(R.id.tv_share)
    private TextView           shareButton;

    @ViewInject(R.id.sdv_avatar)
    private SimpleDraweeView         avatarImage;
    @ViewInject(R.id.tv_user_name)
    private TextView           userNameText;
    @ViewInject(R.id.tv_date_play)
    private TextView           dateText;
    /**
     * Shows praiseCount with an on or off icon that getLikeIcon picks from praiseStatus.
     */
    @ViewInject(R.id.tv_like)
    private TextView           likeButton;
    @ViewInject(R.id.tv_review_num)
    private TextView           reviewCountText;
    @ViewInject(R.id.tv_review)
    private TextView           reviewText;

    /**
     * Paged comment list; reaching its end calls LoadMoreListener, and setCanLoadMore(hasMore)
     * decides whether that can happen.
     */
    @ViewInject(R.id.lv_review)
    private DubAutoLoadListView commentList;

    @ViewInject(R.id.btn_start_dubbing)
    private Button             startDubbingButton;

    /**
     * Installed as the list's empty view in refreshComments; its text is set to the no-review
     * string once a comment page arrives.
     */
    @ViewInject(R.id.tv_lv_empty_view)
    private TextView           emptyText;
    /**
     * Covers the screen until the dub detail loads; on detail or catalog failure it shows a tip
     * with a retry that re-sends only the detail request.
     */
    @ViewInject(R.id.rl_loading)
    private RequestLoadingView loadingView;

    /**
     * Extra keys written by the start overloads and read back in initComponentValue.
     */
    private static final String KEY_RANKING_ENTITY = "KEY_RANKING_ENTITY";
    private static final String KEY_RESOURCE_ENTITY = "KEY_RESOURCE_ENTITY";
    private static final String KEY_RANKING_POSITION = "KEY_RANKING_POSITION";
    private static final String KEY_DUB_ID = "KEY_DUB_ID";
    private static final String KEY_HOMEWORK_ID = "KEY_HOMEWORK_ID";
    /**
     * Created in prepareMedia and cancelled in onStop; null until the detail and material are both
     * known.
     */
    private DownloadTask downloadTask;

    /**
     * Comes from the intent or, when absent, from the CATALOG_RESOURCES response by matching
     * module id; it is what the start-dubbing button passes on.
     */
    private CourseResourceEntity resourceEntity;
    /**
     * First entry of resourceEntity.content; supplies the video id and url, material id, title and
     * image used for download, playback and sharing. While null, getVideoFile returns null.
     */
    private MaterialEntity       materialEntity;
    /**
     * Detail from DUB_RECORD_REQUEST; null until that response arrives, so bindDetail, the delete
     * and add-comment paths and load-more all depend on it having loaded.
     */
    private UserDubEntity        userDubEntity;

    /**
     * Resolved in initComponentValue from the resource, then the KEY_DUB_ID extra, then the
     * ranking entity; a value of 0 or below means not yet resolved.
     */
    private int                      dubId;
    private int                      homeworkId;
    /**
     * Static, so it is shared by all instances: each start overload writes it just before
     * launching, and bindDetail reads it. The two overloads that pass a resource alone or a
     * homework id set it true, which disables the start-dubbing button.
     */
    private static boolean           completedMode;

    /**
     * The comment chosen in the delete popup; removed from comments when
     * DELETE_DUB_COMMENT_REQUEST succeeds.
     */
    private DubCommentEntity selectedComment;
    private CommentAdapter commentAdapter;
    /**
     * Backing list for CommentAdapter; pages are appended at the end, and a comment added through
     * DubCommentEvent is inserted at index 0.
     */
    private List<DubCommentEntity> comments = new ArrayList<>();

    /**
     * Page number sent with the next DUB_COMMENTS_REQUEST; it only advances after a full page of
     * 20 arrives.
     */
    private int                      pageIndex      = 0;
    /**
     * True when the last page was full. It gates load-more, and in the responses it marks that the
     * request came from the load-more footer, which must then be finished.
     */
    private boolean                  hasMore        = false;
    /**
     * 1 means liked and 0 means not liked; -1 means unknown, in which case the like button does
     * not toggle and syncPraise sends nothing.
     */
    private int                      praiseStatus   = -1;
    private int                      praiseCount    = -1;
    /**
     * Index in the caller's ranking list; it stays -1 unless the four-argument start was used, and
     * only then does onDestroy post a DubRankingEvent.
     */
    private int                      rankingPosition   = -1;
    private DubRankingEntity rankingEntity;

    private static final String TAG = "UserDubActivity";

    /**
     * Opened from a ranking list entry; the praise state is seeded from the entry and the final
     * state is posted back at that position on destroy.
     */
    public static void start(Context context, DubRankingEntity entity, CourseResourceEntity resourceEntity, int position)
    {
        Intent starter = new Intent(context, UserDubActivity.class);
        starter.putExtra(KEY_RANKING_ENTITY, entity);
        starter.putExtra(KEY_RESOURCE_ENTITY, resourceEntity);
        starter.putExtra(KEY_RANKING_POSITION, position);
        completedMode = false;
        context.startActivity(starter);
    }

    /**
     * Same as the positional overload, but rankingPosition stays -1, so the detail response's
     * praise state replaces the entry's and nothing is posted back.
     */
    public static void start(Context context, DubRankingEntity entity, CourseResourceEntity resourceEntity)
    {
        Intent starter = new Intent(context, UserDubActivity.class);
        starter.putExtra(KEY_RANKING_ENTITY, entity);
        starter.putExtra(KEY_RESOURCE_ENTITY, resourceEntity);
        completedMode = false;
        context.startActivity(starter);
    }

    /**
     * The dub id and material come from the resource itself; the screen opens in completed mode.
     */
    public static void start(Context context, CourseResourceEntity resourceEntity)
    {
        Intent starter = new Intent(context, UserDubActivity.class);
        starter.putExtra(KEY_RESOURCE_ENTITY, resourceEntity);
        completedMode = true;
        context.startActivity(starter);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is added when the context is not one of the app's activities, since
     * Android requires a new task when starting an activity from a non-activity context.
     */
    public static void start(Context context, int dubId)
    {
        Intent starter = new Intent(context, UserDubActivity.class);
        completedMode = false;
        starter.putExtra(KEY_DUB_ID, dubId);
        if (!(context instanceof BaseActivity))
        {
            starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(starter);
    }

    /**
     * Like the dub-id overload, but it also carries a homework id and opens in completed mode.
     */
    public static void start(Context context, int dubId, int homeworkId)
    {
        Intent starter = new Intent(context, UserDubActivity.class);
        starter.putExtra(KEY_DUB_ID, dubId);
        starter.putExtra(KEY_HOMEWORK_ID, homeworkId);
        if (!(context instanceof BaseActivity))
        {
            starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        completedMode = true;

        context.startActivity(starter);
    }

    /**
     * Views are injected before initComponentValue touches them, and EventBus is registered before
     * any request goes out so DubCommentEvent and CloseEvent are received. It is unregistered in
     * onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_dub);
        ViewUtils.inject(this);
        EventBus.getDefault().register(this);
        initComponentValue();
        initComponentEvent();

    }

    /**
     * The plain buttons share this activity's onClick, which dispatches on view id; the player,
     * item clicks and load-more get their own listener classes.
     */
    @Override
    public void initComponentEvent()
    {
        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);

        avatarImage.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        reviewText.setOnClickListener(this);
        startDubbingButton.setOnClickListener(this);

        downloadVideoPlayer.setOnMediaPlayerStatusChangedListener(new PlayerStatusListener());
        commentList.setOnItemClickListener(new CommentItemClickListener());
        commentList.setOnLoadListener(new LoadMoreListener());

    }

    /**
     * Resolves dubId in priority order. Example: started with only a ranking entity, there is no
     * resource and KEY_DUB_ID defaults to -1, so the ranking branch runs and also seeds
     * praiseStatus, praiseCount and originalPraiseStatus from the entry.
     */
    @Override
    public void initComponentValue()
    {
        Intent intent = getIntent();
        resourceEntity =  (CourseResourceEntity) intent.getSerializableExtra(KEY_RESOURCE_ENTITY);
        if (resourceEntity != null)
        {
            dubId = resourceEntity.dub_id;
            homeworkId = resourceEntity.homework_id;
            if (resourceEntity.content != null && resourceEntity.content.size() > 0)
            {
                // Only the first material of the resource is ever used.
                materialEntity = resourceEntity.content.get(0);
            }
        }
        else
        {
            dubId = intent.getIntExtra(KEY_DUB_ID, -1);
            homeworkId = intent.getIntExtra(KEY_HOMEWORK_ID, 0);
        }
        if (dubId <= 0)
        {
            rankingEntity = (DubRankingEntity) intent.getSerializableExtra(KEY_RANKING_ENTITY);
            rankingPosition = intent.getIntExtra(KEY_RANKING_POSITION, -1);
            if (rankingEntity == null)
            {
                toast("暂无配音数据");
                // Returns before any request is sent, so the screen keeps its initial state with
                // only this toast.
                return;
            }
            dubId = rankingEntity.dub_id;
            praiseStatus = rankingEntity.if_praise;
            // Baseline that syncPraise compares against, so only an actual change is sent.
            originalPraiseStatus = rankingEntity.if_praise;
            praiseCount = rankingEntity.praise_count;
        }

        loadingView.setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
        // Retry re-sends only the detail request; comments and catalog resources follow from its
        // success handling.
        loadingView.init(new RequestLoadingView.OnRetryListener()
        {
            @Override
            public void onRetry()
            {// 资源加载接口
                loadingView.showLoading("正在加载乐配音资源，请稍候...");
                execute(RequestFactory.create(ApiRegistry.DUB_RECORD_REQUEST, dubId), UserDubActivity.this);
            }
        });

        if (userDubEntity == null)
        {
            loadingView.showLoading("正在加载乐配音资源，请稍候...");
        }
        // The detail response starts the comment page request and either bindDetail or the catalog
        // lookup.
        execute(RequestFactory.create(ApiRegistry.DUB_RECORD_REQUEST, dubId), this);
        // At this point comments is still empty; this call only attaches the adapter and empty
        // view so later pages have a place to appear.
        refreshComments();
    }


    /**
     * Requires userDubEntity and materialEntity to be non-null; it is reached either from the
     * detail response when the material is already known or from the catalog lookup.
     */
    private void bindDetail()
    {
        if (completedMode)
        {
            startDubbingButton.setEnabled(false);
            startDubbingButton.setText("已完成");
        }
        titleText.setText(userDubEntity.title);
        shareButton.setVisibility(View.VISIBLE);

        avatarImage.setImageURI(ImageLoader.toUri(userDubEntity.avatar_url));
        userNameText.setText(userDubEntity.user_name);
        dateText.setText(userDubEntity.add_time_str + "   " + userDubEntity.play_count + " 次播放");
        // When neither praise value is known, the like button keeps its layout defaults instead of
        // showing -1.
        if (praiseCount != -1 || praiseStatus != -1)
        {
            likeButton.setText(String.valueOf(praiseCount));
            likeButton.setCompoundDrawables(null, getLikeIcon(), null, null);
        }
        reviewCountText.setText("评论（" + userDubEntity.comment_count + "）");

        prepareMedia();
    }

    /**
     * The user's audio (type 2) is always downloaded. The video (type 3) is added only when its
     * local file is missing, so a cached video means an audio-only download. The download task is
     * keyed by the material id.
     */
    private void prepareMedia()
    {
        ArrayList<ResourceFileEn> list = new ArrayList<>();
        ResourceFileEn entity = new ResourceFileEn();
        entity.id = 0;
        entity.url = userDubEntity.user_audio_url;
        entity.size = 0;
        entity.type = 2;
        list.add(entity);
        if (getVideoFile() != null && !getVideoFile().exists())
        {
            ResourceFileEn refetched = new ResourceFileEn();
            refetched.id = materialEntity.video_id;
            refetched.url = materialEntity.video_url;
            refetched.size = 0;
            refetched.type = 3;
            list.add(refetched);
        }

        // Callbacks only drive the player's download overlay; pause and failure hide it without
        // retrying, so playback starts only through onSuccess.
        downloadTask = new DownloadTask(materialEntity.material_id, UserDubActivity.this, list,
                new DownloadTask.DownloadListener() {
                    @Override
                    public void onProgress(int progress) {
                        downloadVideoPlayer.setProgress(progress);
                    }

                    @Override
                    public void onPrepare() {
                        downloadVideoPlayer.showDownloading();
                    }

                    @Override
                    public void onSuccess() {
                        onVideoReady();
                    }

                    @Override
                    public void onPause() {
                        downloadVideoPlayer.hideDownloading();
                    }

                    @Override
                    public void onFailure() {
                        downloadVideoPlayer.hideDownloading();
                    }
                });
        downloadTask.startDownload();
    }

    /**
     * Order matters: the player must be set up on the local file before startPlayback, and the
     * play record is submitted only once playback has begun.
     */
    private void onVideoReady()
    {
        setupPlayer();
        downloadVideoPlayer.startPlayback();
        refreshDubInfo();
    }

    private void refreshDubInfo()
    {
        // This request has no case in onSuccess, so success is ignored; a failure reaches
        // onFailure's default branch and is toasted.
        execute(RequestFactory.create(ApiRegistry.SUBMIT_PLAY_RECORD, 2, userDubEntity.dub_id), this);
    }
    /**
     * Local path from AppConfig for the material's video id; the file may not exist yet, which
     * prepareMedia checks.
     */
    private File getVideoFile()
    {
        if (materialEntity == null) {
            return null;
        }
        return new File(AppConfig.getVideoPath(materialEntity.video_id));
    }

    /**
     * The video plays with its own sound turned off, so the only sound heard is the user's audio
     * streamed by MediaPlayerController.
     */
    private void setupPlayer()
    {
        if (getVideoFile() != null)
        {
            downloadVideoPlayer.setUp(getVideoFile().getAbsolutePath(), 0, "");
            JCVideoPlayerManager.setIsSoundOff(true);
        }
    }
    /**
     * Gives the video player the first chance to handle back, such as leaving full screen, before
     * the activity closes.
     */
    @Override
    public void onBackPressed()
    {
        if (JCVideoPlayer.backPress())
        {
            return;
        }
        super.onBackPressed();
    }

    /**
     * The adapter is created lazily on the first call only; later calls refresh the load-more
     * state and the rows.
     */
    private void refreshComments()
    {
        if (commentAdapter == null)
        {
            commentAdapter = new CommentAdapter();
            commentList.setEmptyView(emptyText);
            commentList.setAdapter(commentAdapter);
        }
        commentList.setCanLoadMore(hasMore);
        commentAdapter.notifyDataSetChanged();
    }

    /**
     * setCompoundDrawables draws nothing without bounds, so a 22dp square is set here.
     */
    private Drawable getLikeIcon()
    {
        Drawable drawable = ContextCompat.getDrawable(this, praiseStatus == 1 ? R.drawable.ic_like_on : R.drawable.ic_like_off);
        drawable.setBounds(0, 0, DisplayUtils.dip2px(this, 22), DisplayUtils.dip2px(this, 22));
        return drawable;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.tv_back:
                finish();
                break;
            case R.id.btn_start_dubbing:
                // Passes whichever resource is known, from the intent or from the catalog lookup.
                DubbingActivity.start(this, resourceEntity);
                break;
            case R.id.tv_share:
                // The client sign is the hash of dubId and the user id joined by an underscore,
                // e.g. dub 15 and user 7 give HashUtils.hash("15_7"). The title uses the real
                // name, or the user id when the name is empty. Any exception, including one from
                // data not loaded yet, is printed and nothing is shared.
                try
                {
                    String link = "https://share.example/dubshare/dub-info.html?dub_id=" + dubId + "&client_sign="
                            + HashUtils.hash(dubId + "_" + OwnApplicationLike.getUserId());
                    SocializeShareEntity shareEntity = new SocializeShareEntity();
                    shareEntity.share_url = link;
                    shareEntity.title = (TextUtils.isEmpty(OwnApplicationLike.getUserInfo().real_name)?String.valueOf(OwnApplicationLike.getUserId()):OwnApplicationLike.getUserInfo().real_name) + "配音的《" + materialEntity.material_title + "》已出炉，速来围观";
                    shareEntity.content = userDubEntity.star + "星英语口语水准，【" + getResources().getString(com.daasuu.ei.R.string.app_name) + "乐配音】让口语学习更有趣！";
                    shareEntity.image_url = materialEntity.image_url;
                    ShareHelper.shareEntityWithListener(shareEntity, this, null);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
            case R.id.tv_like:
                // Only local state changes here. Example: status 1 with count 5 becomes 0 with 4.
                // With status -1 both values stay as they are; the server is updated later by
                // syncPraise.
                if (praiseStatus == 1)
                {
                    praiseStatus = 0;
                    praiseCount--;
                }
                else if (praiseStatus == 0)
                {
                    praiseStatus = 1;
                    praiseCount++;
                }
                likeButton.setCompoundDrawables(null, getLikeIcon(), null, null);
                likeButton.setText(String.valueOf(praiseCount));
                break;
            case R.id.tv_review:
                // Fetches the preset comment labels behind a cancellable loading dialog; the
                // response opens AddDubReviewDialog.
                executeLoadingCanStop(RequestFactory.create(ApiRegistry.DUB_COMMENT_MODULES_REQUEST), this);
                break;
        }
    }
    /**
     * Praise state as first loaded from the ranking entry or the detail response.
     */
    private int originalPraiseStatus;

    /**
     * Sends any praise change and stops both the audio and the video whenever the screen leaves
     * the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        syncPraise();
        MediaPlayerController.getInstance().pause();
        JCVideoPlayer.releaseAllVideos();
    }

    /**
     * Sends at most one entry: the lists hold this dub's id and new status only when it differs
     * from originalPraiseStatus. Example: original 0 and now 1 send dubIds [dubId] and praises
     * [1]. userDubEntity supplies the catalog, material and module ids.
     */
    private void syncPraise()
    {
        ArrayList<Integer> dubIds = new ArrayList<>();
        ArrayList<Integer> praises = new ArrayList<>();
        if (praiseStatus != -1 && praiseCount != -1)
        {
            if (originalPraiseStatus != praiseStatus)
            {
                dubIds.add(dubId);
                praises.add(praiseStatus);
            }
            if (dubIds.size() > 0)
            {
                execute(RequestFactory.create(ApiRegistry.ADD_DUB_PRAISE_REQUEST, userDubEntity.catalog_id, dubIds, praises, userDubEntity.material_id, userDubEntity.module_id));
            }
        }
    }

    /**
     * Stops an unfinished download and frees the audio player once the screen is no longer
     * visible.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (downloadTask != null) {
            downloadTask.cancelDownload();
        }
        MediaPlayerController.getInstance().release();
    }

    /**
     * Clears the player's saved position for this video so the next visit starts from the
     * beginning.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        MediaPlayerController.getInstance().release();
        if (getVideoFile() != null)
        {
            JCUtils.clearSavedProgress(downloadVideoPlayer.getContext(), getVideoFile().getAbsolutePath());
        }
        //删除下载的音频
        if (userDubEntity != null && userDubEntity.add_user_id != OwnApplicationLike.getUserId())
        {
            // Deletes the downloaded audio unless it is the current user's own dub; the path is
            // built with the same type 2 and id 0 that prepareMedia used for the download.
            FileUtils.deleteFile(DownloadManager.getFinalPath(2, 0L, userDubEntity.user_audio_url));
        }
        //传播点赞状态
        if (rankingPosition != -1)
        {
            // rankingEntity is non-null here, because rankingPosition is only read in the branch
            // that loaded it. The local praise state is copied in so the list can update its row
            // from the event.
            rankingEntity.if_praise = praiseStatus;
            rankingEntity.praise_count = praiseCount;
            EventBus.getDefault().post(new DubRankingEvent(rankingEntity, rankingPosition));
        }
    }

    /**
     * The new comment goes to the top of the list, and the header count rises by one to match.
     */
    public void onEventMainThread(DubCommentEvent event)
    {
        if (event != null)
        {
            DubCommentEntity entity = event.comment;
            comments.add(0, entity);
            commentAdapter.notifyDataSetChanged();
            userDubEntity.comment_count++;
            reviewCountText.setText(("评论（" + userDubEntity.comment_count + "）"));
            toast("评论成功！");
        }
    }
    /**
     * Any CloseEvent finishes this screen.
     */
    public void onEventMainThread(CloseEvent event)
    {
        if (event != null)
        {
            finish();
        }
    }
    /**
     * Dispatches each response on its request type.
     */
    @Override
    public void onSuccess(Request request, Response response)
    {
        switch (request.getType())
        {
            case ApiRegistry.DUB_RECORD_REQUEST://配音详情
                List<UserDubEntity> list = new ArrayList<>();
                if (response.isSuccess())
                {
                    userDubEntity = (UserDubEntity) response.getData();
                    if (userDubEntity != null)
                    {
                        list.add(userDubEntity);
                        // Detail values replace the praise state unless it was seeded by a ranking
                        // entry opened with a position, so a positional caller's state is kept.
                        if (rankingEntity == null || rankingPosition == -1)
                        {
                            praiseStatus = userDubEntity.status;
                            praiseCount = userDubEntity.praise_count;
                            originalPraiseStatus = userDubEntity.status;
                        }
                        // Clears earlier rows so a retried detail load does not duplicate the
                        // comments.
                        if (comments.size() > 0)
                        {
                            comments.clear();
                        }
                        execute(RequestFactory.create(ApiRegistry.DUB_COMMENTS_REQUEST, userDubEntity.dub_id, pageIndex), UserDubActivity.this);
                        // No material is known when started by dub id, so the catalog's resources
                        // are fetched (with 7 as the second argument), and bindDetail runs from
                        // that response instead.
                        if (resourceEntity == null || materialEntity == null)
                        {
                            execute(RequestFactory.create(ApiRegistry.CATALOG_RESOURCES_REQUEST, userDubEntity.catalog_id, 7), UserDubActivity.this);
                        }
                        else
                        {
                            bindDetail();
                        }
                    }


                }
                // The list holds the detail only when it loaded; otherwise the loading view shows
                // the no-data message.
                loadingView.updateEmptyState(list, "暂无用户配音数据！");
                break;
            case ApiRegistry.DELETE_DUB_COMMENT_REQUEST:
                if (response.isSuccess())
                {
                    toast("删除评论成功！");
                    comments.remove(selectedComment);
                    // Pre-decrement: the count drops before the check, and a result below zero
                    // shows the label without a number.
                    if (--userDubEntity.comment_count < 0)
                    {
                        reviewCountText.setText("评论");
                    }
                    else
                    {
                        reviewCountText.setText(("评论（" + userDubEntity.comment_count + "）"));
                    }
                    commentAdapter.notifyDataSetChanged();
                }
                break;
            case ApiRegistry.DUB_COMMENTS_REQUEST://评论列表

                if (response.isSuccess())
                {
                    List<DubCommentEntity> recentDubRanks = (List<DubCommentEntity>) response.getData();
                    if (recentDubRanks != null)
                    {
                        comments.addAll(recentDubRanks);
                        // hasMore being true means this page answered the load-more footer, which
                        // is finished with code 0. An empty page toasts and breaks early, leaving
                        // hasMore and pageIndex unchanged.
                        if (hasMore)
                        {
                            commentList.finishLoading(0);

                            if (recentDubRanks.size() == 0)
                            {
                                toast("没有更多数据了！");
                                break;
                            }
                        }
                        // A full page means more may follow. Example: 20 items set hasMore true
                        // and move pageIndex from 0 to 1; 13 items set it false and leave
                        // pageIndex where it is.
                        hasMore = recentDubRanks.size() == 20;
                        if (hasMore)
                        {
                            pageIndex++;
                        }
                        emptyText.setText(getResources().getText(R.string.no_review));

                        commentList.setCanLoadMore(hasMore);
                        commentAdapter.notifyDataSetChanged();
                        ((TextView) commentList.getEmptyView()).setText(R.string.no_review);

                    }
                }
                break;
            case ApiRegistry.DUB_COMMENT_MODULES_REQUEST://添加评论
                if (response.isSuccess())
                {
                    // Without server modules the dialog gets eight built-in labels; otherwise it
                    // gets each module's content, in order.
                    ArrayList entities = (ArrayList) response.getData();
                    ArrayList<String> lables = new ArrayList<>();
                    if (entities == null || entities.isEmpty())
                    {
                        lables.add("向你学习");
                        lables.add("太棒了");
                        lables.add("不错");
                        lables.add("给你点赞");
                        lables.add("再接再厉");
                        lables.add("你行的");
                        lables.add("继续加油");
                        lables.add("看好你");
                    }
                    else
                    {
                        lables.clear();
                        // The loop's work is in its update clause: each step casts the next
                        // element and adds its content.
                        for (Iterator it = entities.iterator(); it.hasNext(); lables.add(((DubCommentModuleEntity)it.next()).content));
                    }
                    AddDubReviewDialog.newInstance(userDubEntity.dub_id, lables).showDialog(this);
                }
                else
                {
                    toast(response.getMessage());
                }
                // Closes the cancellable dialog opened by executeLoadingCanStop, whether the
                // request succeeded or not.
                hideLoadingDialog();
                break;
            // Picks the first resource whose module id matches the dub's; a match with no
            // materials toasts and finishes, and no match binds nothing.
            case ApiRegistry.CATALOG_RESOURCES_REQUEST://单元详情
                if (response.isSuccess())
                {
                    List<CourseResourceEntity> content = (List) response.getData();
                    if (content != null && content.size() > 0)
                    {
                        CourseResourceEntity targetEntity = null;
                        CourseResourceEntity entity;
                        for (Iterator iterator = content.iterator(); iterator.hasNext(); )
                        {
                            entity = (CourseResourceEntity) iterator.next();

                            if (entity.module_id == userDubEntity.module_id)
                            {
                                targetEntity = entity;
                                break;
                            }
                        }
                        if (targetEntity != null)
                        {
                            resourceEntity = targetEntity;
                            if (targetEntity.content != null && targetEntity.content.size() > 0)
                            {
                                materialEntity = targetEntity.content.get(0);
                                bindDetail();
                            }
                            else
                            {
                                toast("暂无用户配音数据");
                                finish();
                            }
                        }
                    }
                    loadingView.updateEmptyState(content, "暂无用户配音数据！");
                }
                break;
        }
    }

    /**
     * A failed load-more only finishes the footer with code 1, while a failed first page is
     * toasted. Detail and catalog failures show the tip with retry, and everything else closes the
     * loading dialog and toasts.
     */
    @Override
    public void onFailure(Request request, String errorMsg)
    {
        switch (request.getType())
        {
            case ApiRegistry.DUB_COMMENTS_REQUEST:
                if (hasMore)
                {
                    commentList.finishLoading(1);
                    break;
                }
                toast(errorMsg);
                break;
            case ApiRegistry.CATALOG_RESOURCES_REQUEST://单元详情
            case ApiRegistry.DUB_RECORD_REQUEST:
                loadingView.showTip(errorMsg);
                break;
            default:
                hideLoadingDialog();
                toast(errorMsg);
                break;
        }
    }

    /**
     * Hands the result to the Umeng share SDK so a share started from this screen can complete.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Presents the shared comments list; the row count is its size.
     */
    public class CommentAdapter extends BaseAdapter
    {
        @Override
        public Object getItem(int i)
        {
            return getComment(i);
        }

        @Override
        public int getCount()
        {
            return comments == null ? 0 : comments.size();
        }

        public DubCommentEntity getComment(int i)
        {
            return comments == null ? null : comments.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        /**
         * Rows are recycled through a holder kept in the view tag. The avatar listener is set
         * again on each bind, so a recycled row opens the profile of the comment it now shows.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup)
        {
            View view = null;
            if (getCount() == 0)
            {
                return view;
            }
            final DubCommentEntity comment = getComment(position);

            CommentViewHolder holder;
            if (convertView == null)
            {
                view = LayoutInflater.from(UserDubActivity.this).inflate(R.layout.dub_review_lv_item, viewGroup, false);
                holder = new CommentViewHolder(view);
                view.setTag(holder);
            }
            else
            {
                view = convertView;
                holder = (CommentViewHolder) view.getTag();
            }
            holder.avatarImage.setImageURI(ImageLoader.toUri(comment.avatar_url));
            holder.nameText.setText(comment.user_name);
            holder.contentText.setText(comment.content);
            holder.timeText.setText(comment.add_time_str);
            holder.avatarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StudentInfoFragmentActivity.start(UserDubActivity.this, comment.add_user_id);
                }
            });
            return view;
        }

        /**
         * Its views are injected once per inflated row and reused for every comment bound to that
         * row.
         */
        public class CommentViewHolder
        {
            @ViewInject(R.id.sdv_user_avatar)
            private SimpleDraweeView avatarImage;

            @ViewInject(R.id.tv_name)
             private TextView                 nameText;

            @ViewInject(R.id.tv_review_content)
             private TextView                 contentText;

            @ViewInject(R.id.tv_time)
             private TextView                 timeText;

            CommentViewHolder(View view)
            {
                ViewUtils.inject(CommentViewHolder.this, view);
            }
        }

    }

    /**
     * A comment whose id is -1 can't be deleted and only gets a toast; others offer delete only
     * when if_can_del is 1.
     */
    private class CommentItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, final int position, long id)
        {
            if (comments.get(position).id == -1)

            {
                toast("无法删除评论！");
            }
            else
            {
                if (comments.get(position).if_can_del == 1)
                {
                    View contentView = LayoutInflater.from(UserDubActivity.this).inflate(R.layout.delete_dialog, null);
                    final PopupWindow popup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    TextView tvDelete = (TextView) contentView.findViewById(R.id.tv_delete);
                    tvDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The comment is captured at tap time so the delete response knows
                            // which one to remove.
                            selectedComment = comments.get(position);
                            execute(RequestFactory.create(ApiRegistry.DELETE_DUB_COMMENT_REQUEST, selectedComment.id, userDubEntity.dub_id), UserDubActivity.this);
                            popup.dismiss();
                        }
                    });
                    // A background plus outside-touchable lets a tap outside the popup dismiss it.
                    popup.setBackgroundDrawable(new BitmapDrawable());
                    popup.setOutsideTouchable(true);

                    // The content view has not been measured before it is shown, so its size is
                    // usually 0, and the fallback 70 by 50 dp is used instead.
                    int width = contentView.getWidth() == 0 ? DisplayUtils.dip2px(UserDubActivity.this, 70) : contentView.getWidth();
                    int height = contentView.getHeight() == 0 ? DisplayUtils.dip2px(UserDubActivity.this, 50) : contentView.getHeight();

                    // Centers the popup across the row and lifts it so its bottom sits at the
                    // row's middle. Example: a 1080x200 px row and a 210x150 px popup give x 435
                    // and y -250, so the popup runs from 50 px above the row to its midline.
                    popup.showAsDropDown(view, (view.getWidth() - width) / 2, -(view.getHeight() / 2) - height);
                }
            }

        }
    }

    /**
     * Mirrors each video event onto the user's audio stream, keeping the two in step: start
     * streams from 0, and pause, resume, complete and seek forward the matching calls.
     */
    private class PlayerStatusListener implements JCVideoPlayer.OnMediaPlayerStatusChangedListener
    {

        @Override
        public void onMediaStart()
        {
            MediaPlayerController.getInstance().playStream(userDubEntity.user_audio_url, new PlaybackController.PlayCompleteListener() {
                @Override
                public void onComplete() {

                }
            }, 0);
        }

        @Override
        public void onMediaPause()
        {
            MediaPlayerController.getInstance().pause();
        }

        @Override
        public void onMediaResume()
        {
            MediaPlayerController.getInstance().resume();
        }

        @Override
        public void onMediaComplete()
        {
            MediaPlayerController.getInstance().stop();
        }

        @Override
        public void onMediaProgressChanged(int progress)
        {
            // The player's progress value is passed to seekTo unchanged.
            MediaPlayerController.getInstance().seekTo(progress);
        }
    }

    /**
     * Ignores load requests until the detail has loaded or while no further page is expected;
     * otherwise it asks for the current pageIndex.
     */
    private class LoadMoreListener implements PullableListView.OnLoadListener
    {
        @Override
        public void onLoad(PullableListView pullableListView)
        {
            if (userDubEntity == null || !hasMore)
            {
                return;
            }
            Log.i(TAG, "onLoad");
            execute(RequestFactory.create(ApiRegistry.DUB_COMMENTS_REQUEST, userDubEntity.dub_id, pageIndex), UserDubActivity.this);
        }
    }
}
