/*
 * Shows one dubbing material: its video, a header with its title, text and difficulty, a strip of
 * users who finished it, and a ranking of dubs by likes. Data arrives either as a resource entity
 * passed in the intent, or by fetching the catalog's resources first; both paths end in a ranking
 * request whose response builds the screen and starts the video download or playback. Like taps
 * change the ranking entities locally, and praisedFlags keeps each row's like state as first
 * shown. onPause sends only the rows whose state differs from that record. EventBus events can
 * close the page or replace a ranking row.
 */
package com.pelbelor.fep.aphone.activity.dubbing;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;

import de.greenrobot.event.EventBus;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.activity.discover.CommonWebViewActivity;
import com.pelbelor.fep.aphone.config.AppConfig;
import com.pelbelor.fep.aphone.entity.ResourceFileEn;
import com.pelbelor.fep.aphone.entity.course.CourseCatalogEntity;
import com.pelbelor.fep.aphone.entity.course.CourseResourceEntity;
import com.pelbelor.fep.aphone.entity.course.MaterialEntity;
import com.pelbelor.fep.aphone.entity.dubbing.DubDetailEntity;
import com.pelbelor.fep.aphone.entity.dubbing.DubRankingEntity;
import com.pelbelor.fep.aphone.event.CloseEvent;
import com.pelbelor.fep.aphone.event.DubRankingEvent;
import com.pelbelor.fep.aphone.ui.DownloadVideoPlayer;
import com.pelbelor.fep.aphone.ui.RequestLoadingView;
import com.pelbelor.fep.aphone.ui.normal.Button;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.fep.aphone.util.DownloadTask;
import com.pelbelor.gjyy.aphone.R;

import fm.jiecao.jcvideoplayer_lib.JCUtils;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayer;
import fm.jiecao.jcvideoplayer_lib.JCVideoPlayerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.request.RequestCallback;
import zhl.common.request.Request;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;
import zhl.common.share.ShareHelper;
import zhl.common.share.SocializeShareEntity;
import zhl.common.utils.DisplayUtils;
import zhl.common.utils.HashUtils;

/**
 * Desc 配音视频播放页
 */

public class DubActivity extends BaseActivity implements AdapterView.OnItemClickListener, RequestCallback {

    /**
     * Intent keys for the three entry points; only one of them is expected per launch, and
     * initComponentValue checks the resource entity first.
     */
    private static final String EXTRA_RESOURCE_ENTITY = "KEY_RESOURCE_ENTITY";
    public static final String EXTRA_CATALOG_ENTITY = "KEY_CATALOG_ENTITY";
    public static final String EXTRA_CATALOG_ID = "KEY_CATALOG_ID";

    private static final String TAG = "DubActivity";

    /**
     * Non-null only while a video download is running; each listener outcome sets it back to null,
     * so onStop cancels only a download still in progress.
     */
    private DownloadTask downloader;

    //头部控件
    @ViewInject(R.id.download_video_player)
    private DownloadVideoPlayer videoPlayer;
    @ViewInject(R.id.tv_back)
    private TextView tvBack;
    @ViewInject(R.id.tv_title)
    private TextView tvTitle;
    @ViewInject(R.id.tv_share)
    private TextView tvShare;
    @ViewInject(R.id.tv_copyright)
    private TextView tvCopyright;
    @ViewInject(R.id.tv_dub_title)
    private TextView tvDubTitle;
    @ViewInject(R.id.tv_dub_content)
    private TextView tvDubContent;
    @ViewInject(R.id.tv_dub_num)
    private TextView tvDubNum;
    @ViewInject(R.id.rv_finished)
    private RecyclerView rvFinished;

    //charts
    @ViewInject(R.id.lv_praise)
    private ListView lvPraise;
    @ViewInject(R.id.btn_start_dubbing)
    private Button btnStartDubbing;
    @ViewInject(R.id.rl_loading)
    private RequestLoadingView loadingView;
    @ViewInject(R.id.tv_lv_empty_view)
    private TextView tvEmptyView;
    @ViewInject(R.id.rb_difficulty)
    private RatingBar ratingDifficulty;

    //自定义控件
    private View headerView;
    /**
     * Created in setupPraiseList, so it is null until the ranking response has been shown;
     * onEventMainThread(DubRankingEvent) calls it and depends on that.
     */
    private RankingAdapter rankingAdapter;

    //数据参数
    private int catalogId = -1;
    /**
     * Homework values copied from whichever entity started the page; the start-dubbing click
     * writes them back onto resourceEntity.
     */
    private int homeworkId;
    private int homeworkItemType;
    /**
     * Replaced wholesale by the lists in the ranking response; the adapters read these fields
     * directly, so a reassignment is seen on the next bind.
     */
    private List<DubRankingEntity> finishedList = new ArrayList<>();
    private List<DubRankingEntity> praiseList = new ArrayList<>();
    /**
     * Like state of each ranking row as it was first rendered, indexed like praiseList; getView
     * appends an entry only when the row index equals the current size, so entries fill in order
     * as rows scroll into view.
     */
    private List<Integer> praisedFlags = new ArrayList<>();
    private CourseResourceEntity resourceEntity;
    private MaterialEntity material;
    /**
     * The last ranking response; bindHeader reads finish_count from it when the finished list is
     * non-empty.
     */
    private DubDetailEntity dubDetail;
    /**
     * Points at the activity itself once initComponentValue runs; the inner adapters and the
     * divider use it to inflate layouts and load drawables.
     */
    private Context context;

    /**
     * 启动配音视频播放页面
     */
    public static void startFromCatalog(Context context, CourseCatalogEntity catalogEntity) {
        // The catalog entity travels as a Serializable extra and is read back in
        // initComponentValue.
        Intent intent = new Intent(context, DubActivity.class);
        intent.putExtra(EXTRA_CATALOG_ENTITY, catalogEntity);
        context.startActivity(intent);
    }

    /**
     * Passing the resource entity lets the page skip the catalog request and go straight to the
     * ranking request for its first material.
     */
    public static void startFromResource(Context context, CourseResourceEntity entity){
        Intent intent = new Intent(context, DubActivity.class);
        intent.putExtra(EXTRA_RESOURCE_ENTITY, entity);
        context.startActivity(intent);
    }

    /**
     * 启动配音视频播放页面
     */
    public static void startFromCatalogId(Context context, int catalogId) {
        // Only the catalog id is sent; initComponentValue reads it with -1 as the default.
        Intent intent = new Intent(context, DubActivity.class);
        intent.putExtra(EXTRA_CATALOG_ID, catalogId);
        // Starting an activity from a context that is not an activity, such as the application
        // context, needs FLAG_ACTIVITY_NEW_TASK; every BaseActivity is treated as an activity
        // context here.
        if (!(context instanceof BaseActivity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection must follow setContentView so the annotated fields find their views in the
        // activity layout; the header fields are bound later in bindHeader.
        setContentView(R.layout.activity_dub);
        ViewUtils.inject(this);
        // Registration is paired with unregister in onDestroy; both onEventMainThread methods
        // receive events only while registered.
        EventBus.getDefault().register(this);
        initComponentValue();
        initComponentEvent();
    }

    @Override
    public void initComponentEvent() {
        tvBack.setOnClickListener(this);
        tvShare.setOnClickListener(this);
        btnStartDubbing.setOnClickListener(this);
        lvPraise.setOnItemClickListener(this);
    }

    @Override
    public void initComponentValue() {
        // Resource path: homework values and the first material come from the passed entity, and
        // the ranking request starts at once. Because material is already set, executeRequest
        // shows no loading text for it. catalogId stays -1 on this path.
        context = this;
        resourceEntity = (CourseResourceEntity) getIntent().getSerializableExtra(EXTRA_RESOURCE_ENTITY);
        if(resourceEntity != null){
            homeworkId = resourceEntity.homework_id;
            homeworkItemType = resourceEntity.homework_item_type;
            if(resourceEntity.content != null && resourceEntity.content.size() > 0){
                material = resourceEntity.content.get(0);
                if (material != null) {
                    executeRequest(RequestFactory.create(ApiRegistry.DUB_RANK_REQUEST, material.material_id));
                }
            }
        }else {
            // Catalog path: the id comes from the catalog entity if present, otherwise from the
            // int extra, and falls back to -1 when neither was supplied. The resource list is
            // fetched with the fixed argument 7, and onSuccess then chains the ranking request.
            CourseCatalogEntity catalogEntity = (CourseCatalogEntity) getIntent().getSerializableExtra(EXTRA_CATALOG_ENTITY);
            if (catalogEntity != null) {
                catalogId = catalogEntity.catalog_id;
                homeworkId = catalogEntity.homework_id;
                homeworkItemType = catalogEntity.homework_item_type;
            } else {
                catalogId = getIntent().getIntExtra(EXTRA_CATALOG_ID, -1);
            }
            executeRequest(RequestFactory.create(ApiRegistry.CATALOG_RESOURCES_REQUEST, catalogId, 7));
        }
    }

    /**
     * 显示视频详情
     */
    private void showContent() {
        // Runs only after a non-null ranking response, so material and the lists are set; the
        // share button stays hidden until then.
        tvShare.setVisibility(View.VISIBLE);
        tvTitle.setText(material.material_title);

        //设置视频资源
        bindHeader();
        //设置排行榜
        setupPraiseList();
    }

    /**
     * 设置lv头部
     */
    private void bindHeader() {
        // The header is inflated with the ListView as parent but not attached, so its layout
        // params fit a list header. The second injection binds the annotated fields whose views
        // live in this layout.
        headerView = LayoutInflater.from(this).inflate(R.layout.dub_header, lvPraise, false);
        ViewUtils.inject(this, headerView);

        tvDubTitle.setText(material.material_title);
        tvDubContent.setText(material.material_content);
        ratingDifficulty.setRating(material.degree);

        tvCopyright.setOnClickListener(this);
        tvCopyright.setOnClickListener(this);

        //设置视频资源
        videoPlayer.setThumbImageURI(ImageLoader.toUri(material.image_url));
        // With an empty or null finished list the strip is hidden and an invitation text is shown.
        // Otherwise the count shown is dubDetail.finish_count, which can exceed the 20 avatars the
        // strip displays.
        if(finishedList == null || finishedList.size() == 0){
            tvDubNum.setText("目前还没有人完成配音，快来做第一个吧");
            rvFinished.setVisibility(View.GONE);
        }else {
            tvDubNum.setText("共有 " + dubDetail.finish_count + " 人完成配音");
            setupFinishedList();
        }
    }

    /**
     * Horizontal strip of users who finished the dub; the decoration adds a 10dp gap to the right
     * of every item.
     */
    private void setupFinishedList(){
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvFinished.setLayoutManager(linearLayoutManager);
        rvFinished.addItemDecoration(new DividerItemDecoration(DisplayUtils.dip2px(this, 10)));
        FinishedUserAdapter finishedUserAdapter = new FinishedUserAdapter();
        rvFinished.setAdapter(finishedUserAdapter);

    }

    /**
     * 设置配音排行队列
     */
    private void setupPraiseList() {
        //设置ListView头
        lvPraise.addHeaderView(headerView, null, false);
        // The empty hint shows only for a non-null empty list; a null praiseList takes the else
        // branch and hides it, and getCount then reports zero rows.
        if(praiseList != null && praiseList.size() == 0){
            tvEmptyView.setVisibility(View.VISIBLE);
        }else{
            tvEmptyView.setVisibility(View.GONE);
        }
        //填充数据
        rankingAdapter = new RankingAdapter();
        // The header was added above before this call because older platform versions accept
        // addHeaderView only before setAdapter. From here on, ListView positions are one higher
        // than praiseList indices.
        lvPraise.setAdapter(rankingAdapter);
    }

    /**
     * 准备视频播放
     */
    private void prepareVideo() {
        // A local file is played at once. Otherwise a single-entry resource list describes the
        // video by its id and URL, with size 0 and type 3, and DownloadTask fetches it keyed by
        // the material id. The listener drives the player's progress overlay and starts playback
        // when the download succeeds.
        if (getVideoFile() == null || getVideoFile().exists()) {
            playVideo();
        } else {
            ArrayList<ResourceFileEn> resources = new ArrayList<>();
            ResourceFileEn videoFile = new ResourceFileEn();
            videoFile.id = material.video_id;
            videoFile.url = material.video_url;
            videoFile.size = 0;
            videoFile.type = 3;
            resources.add(videoFile);

            downloader = new DownloadTask(material.material_id, this, resources, new DownloadTask.DownloadListener() {
                @Override
                public void onProgress(int progress) {
                    videoPlayer.setProgress(progress);
                }

                @Override
                public void onPrepare() {
                    videoPlayer.showDownloading();
                }

                @Override
                public void onSuccess() {
                    playVideo();
                    // Cleared on every outcome so onStop does not cancel a download that has
                    // already ended.
                    downloader = null;
                }

                @Override
                public void onPause() {
                    downloader = null;
                    videoPlayer.hideDownloading();
                }

                @Override
                public void onFailure() {
                    downloader = null;
                    videoPlayer.hideDownloading();
                }
            });
            downloader.startDownload();
        }
    }

    /**
     * 开始播放视频
     */
    private void playVideo() {
        // Plays from the local path that getVideoFile derives from the video id, so it relies on
        // the file being present. Every call also reports a play record.
        videoPlayer.setUp(getVideoFile().getAbsolutePath(), 0, "");
        videoPlayer.startPlayback();
        requestDubStatus();
    }

    private void requestDubStatus() {
        // Sends the play record with the fixed value 1 and the material id; onFailure only logs a
        // failure of this request, so playback is unaffected.
        execute(RequestFactory.create(ApiRegistry.SUBMIT_PLAY_RECORD, 1, material.material_id), this);
    }

    /**
     * 返回视频文件
     */
    private File getVideoFile() {
        // The path is derived from video_id alone, so the same video is found again on later
        // visits without downloading. Null until a material is known.
        return material == null ? null : new File(AppConfig.getVideoPath(material.video_id));
    }

    /**
     * backPress returns true when the video player has handled the key itself, so the activity
     * closes only when the player did not.
     */
    @Override
    public void onBackPressed() {
        if (!JCVideoPlayer.backPress()) {
            super.onBackPressed();
        }
    }

    /**
     * Pending like changes are sent before the players are released, so leaving or covering the
     * page submits them.
     */
    @Override
    public void onPause() {
        super.onPause();
        //提交点赞的结果
        submitPraises();
        JCVideoPlayer.releaseAllVideos();
    }

    /**
     * Turns the player sound back on each time the page returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        JCVideoPlayerManager.setIsSoundOff(false);
    }

    /**
     * An unfinished download is cancelled when the page is no longer visible; onPause or onFailure
     * in the listener then hide the overlay and clear the field.
     */
    @Override
    public void onStop() {
        if (downloader != null) {
            downloader.cancelDownload();
        }
        super.onStop();
    }

    /**
     * The player's saved position for this file is cleared, so a later visit starts the video from
     * the beginning; this is skipped when no material was loaded.
     */
    @Override
    protected void onDestroy() {
        if (getVideoFile() != null) {
            JCUtils.clearSavedProgress(videoPlayer.getContext(), getVideoFile().getAbsolutePath());
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * 提交点赞的结果
     */
    private void submitPraises() {
        // Nothing is sent without recorded rows or while catalogId is -1. For each recorded row
        // whose current if_praise differs from its first-shown value, the dub id and new flag are
        // collected. Example: recorded [1, 0, 0] against current [1, 1, 0] sends only the second
        // dub with flag 1. A row liked and then unliked matches again and is not sent.
        if (praisedFlags.size() == 0 || catalogId == -1) return;
        ArrayList<Integer> dubIds = new ArrayList<>();
        ArrayList<Integer> praiseFlags = new ArrayList<>();
        for (int i = 0; i < praisedFlags.size(); i++) {
            if (praisedFlags.get(i) != praiseList.get(i).if_praise) {
                dubIds.add(praiseList.get(i).dub_id);
                praiseFlags.add(praiseList.get(i).if_praise);
            }
        }
        if(dubIds.size() > 0){
            execute(RequestFactory.create(ApiRegistry.ADD_DUB_PRAISE_REQUEST, catalogId, dubIds, praiseFlags, material.material_id, resourceEntity.module_id));
        }
    }

    /**
     * The retry listener re-sends the same request. The loading text is shown only before a
     * material is known, so the resource path loads without it.
     */
    private void executeRequest(final Request request) {
        loadingView.setBackgroundColor(getResources().getColor(R.color.question_gray_bg));
        loadingView.init(new RequestLoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                loadingView.showLoading("正在加载乐配音资源，请稍候...");
                execute(request, DubActivity.this);
            }
        });
        if(material == null){
            loadingView.showLoading("正在加载乐配音资源，请稍候...");
        }
        execute(request, this);
    }

    /*---------------------------------------  事件处理部分  ---------------------------------------*/

    @Override
    public void onClick(View v) {
        // Back closes the page; start-dubbing first copies the homework values onto resourceEntity
        // and does nothing when no resource has been loaded.
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                break;
            case R.id.btn_start_dubbing:
                if(resourceEntity != null){
                    resourceEntity.homework_id = this.homeworkId;
                    resourceEntity.homework_item_type = this.homeworkItemType;
                    DubbingActivity.start(DubActivity.this, resourceEntity);
                }
                break;
            case R.id.tv_share:
                try {
                    SocializeShareEntity shareEntity = new SocializeShareEntity();
                    // The share link carries the material id and a client_sign hash of
                    // "materialId_userId"; for material 12 and user 34 the hashed text is "12_34".
                    // The invitation text uses the user's real name, or the user id when the name
                    // is empty. Any exception while building or sharing is caught and printed, so
                    // a share failure does not close the page.
                    shareEntity.share_url = "https://app.example/dubshare/video-info.html?material_id=" + material.material_id + "&client_sign=" + HashUtils.hash(material.material_id + "_" + OwnApplicationLike.getUserId());
                    shareEntity.title = "这里有丰富的动画片资源等你来看";
                    shareEntity.content = (TextUtils.isEmpty(OwnApplicationLike.getUserInfo().real_name)? String.valueOf(OwnApplicationLike.getUserId()) : OwnApplicationLike.getUserInfo().real_name) + "邀你看动漫学口语，想要为心仪动画片配音戳这里";
                    shareEntity.image_url = material.image_url;
                    ShareHelper.shareEntityWithListener(shareEntity, DubActivity.this, new UMShareListener() {
                        @Override
                        public void onStart(SHARE_MEDIA platform) {

                        }

                        @Override
                        public void onResult(SHARE_MEDIA platform) {

                        }

                        @Override
                        public void onError(SHARE_MEDIA platform, Throwable throwable) {

                        }

                        @Override
                        public void onCancel(SHARE_MEDIA platform) {

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tv_copyright:
                CommonWebViewActivity.start(DubActivity.this, "https://app.example/dubshare/copyright-info.html?remark=" + material.remark+"&material_id=" + material.material_id, true);
                break;
        }
    }

    /**
     * Position 0 is the list header, so position - 1 is the praiseList index; that index is also
     * passed on to UserDubActivity.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserDubActivity.start(this, praiseList.get(position - 1), resourceEntity, position - 1);
    }

    /**
     * Catalog step: the first resource and its first material are used, and the ranking request
     * follows; with no usable material, the loading view shows the empty message. Ranking step: a
     * non-null detail replaces both lists, builds the screen and starts the video. The one-item or
     * empty list tells updateEmptyState whether data arrived.
     */
    @Override
    public void onSuccess(Request request, Response response) {
        switch (request.getType()) {
            case ApiRegistry.CATALOG_RESOURCES_REQUEST:
                List<CourseResourceEntity> resourceEntitys = (List<CourseResourceEntity>) response.getData();
                if(resourceEntitys != null && resourceEntitys.size() > 0){
                    resourceEntity = resourceEntitys.get(0);
                }
                if(resourceEntity != null && resourceEntity.content != null && resourceEntity.content.size() > 0){
                    material = resourceEntity.content.get(0);
                    if(material != null){
                        execute(RequestFactory.create(ApiRegistry.DUB_RANK_REQUEST, material.material_id), this);
                    }
                }else {
                    loadingView.updateEmptyState(resourceEntitys, "暂无乐配音数据");
                }
                break;
            case ApiRegistry.DUB_RANK_REQUEST:
                List<DubDetailEntity> dubDetailEntitys = new ArrayList<>();
                dubDetail = (DubDetailEntity) response.getData();
                if (dubDetail != null) {
                    dubDetailEntitys.add(dubDetail);
                    finishedList = dubDetail.finish_rank_list;
                    praiseList = dubDetail.praise_rank_list;
                    showContent();
                    prepareVideo();
                }
                loadingView.updateEmptyState(dubDetailEntitys, "暂无乐配音数据");
                break;
        }
    }

    @Override
    public void onFailure(Request request, String error) {
        // Failures of the like submission and the play record are only logged, so they never cover
        // the screen; any other failure shows its message on the loading view.
        if (request.getType() == ApiRegistry.ADD_DUB_PRAISE_REQUEST || request.getType() == ApiRegistry.SUBMIT_PLAY_RECORD) {
            Log.e(TAG, error);
            return;
        }
        loadingView.showTip(error);
    }

    /**
     * Any CloseEvent posted while this page is registered finishes it, whatever the event
     * contains.
     */
    public void onEventMainThread(CloseEvent closeEvent) {
        if (closeEvent != null) {
            finish();
        }
    }

    /**
     * 更新用户配音排行
     */
    public void onEventMainThread(DubRankingEvent rankingEvent) {
        // Events with index -1, a null entity or an index beyond praiseList are ignored. Otherwise
        // the row is replaced and its recorded like state is set to the new value. submitPraises
        // then compares against that new value, so it no longer counts the row as changed.
        DubRankingEntity dubRankingEntity = rankingEvent.ranking;
        int position = rankingEvent.position;
        if (position == -1 || dubRankingEntity == null || position >= praiseList.size()) return;
        praisedFlags.set(position, dubRankingEntity.if_praise);
        praiseList.set(position, dubRankingEntity);
        rankingAdapter.notifyDataSetChanged();
    }

    /*---------------------------------------  Adapter  ---------------------------------------*/
    private class DividerItemDecoration extends RecyclerView.ItemDecoration {
        /**
         * Decoration for the finished-users strip: getItemOffsets reserves dividerWidth pixels to
         * the right of each item, and onDraw paints the divider drawable into that gap.
         */
        Drawable divider;
        int dividerWidth;

        DividerItemDecoration(int dividerWidth) {
            divider = ContextCompat.getDrawable(DubActivity.this.context, R.drawable.transparent_divider);
            this.dividerWidth = dividerWidth;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                // Divider drawing happens in onDraw, beneath the item views.
                drawDividers(c, parent);
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // Adds nothing over the items; it only delegates to the base class.
            super.onDrawOver(c, parent, state);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state){
            super.getItemOffsets(outRect, view, parent, state);
                // Only the right offset is set, so with a 10dp width every item, the last one
                // included, gets 10dp of space on its right.
                outRect.set(0, 0, dividerWidth, 0);
        }

        private void drawDividers(Canvas c, RecyclerView parent) {
            // The variable named left holds the top padding and serves as the top edge of the
            // bounds; top holds the bottom edge, the height minus the bottom padding.
            final int left = parent.getPaddingTop();
            final int top = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            // The last visible child is skipped, so a divider is drawn only between two children.
            // Each divider spans from the child's right edge plus its right margin to dividerWidth
            // pixels further.
            for (int i = 0; i < childCount - 1; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int right = child.getRight() + params.rightMargin;
                final int leftFinish = right + dividerWidth;
                divider.setBounds(right, left, leftFinish, top);
                divider.draw(c);
            }
        }
    }

    /**
     * 点赞排行榜列表适配器
     */
    private class RankingAdapter extends BaseAdapter implements View.OnClickListener {

        /**
         * Rows are DubRankingEntity objects taken straight from praiseList by index; the header is
         * not one of them.
         */
        @Override
        public Object getItem(int position) {
            return getRankingEntity(position);
        }

        @Override
        public int getCount() {
            // At most 20 rows: 35 ranked dubs give 20 rows, 7 give 7.
            return praiseList == null ? 0 : Math.min(praiseList.size(), 20);
        }

        public DubRankingEntity getRankingEntity(int position) {
            return praiseList == null ? null : praiseList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Views are recycled through the RankingViewHolder tag. Index 0 to 2 get a gold, silver or
         * bronze avatar frame and an empty rank text; later rows show position + 1 as text and
         * hide the frame. A null entity only raises a toast.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RankingViewHolder viewHolder;
            DubRankingEntity rankingEntity = getRankingEntity(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.dub_ranking_lv_item, parent, false);
                viewHolder = new RankingViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (RankingViewHolder) convertView.getTag();
            }

            if (rankingEntity != null) {
                if (position == 0) {
                    viewHolder.tvRanking.setText("");
                    viewHolder.ivAvatarFrame.setVisibility(View.VISIBLE);
                    viewHolder.ivAvatarFrame.setImageResource(R.drawable.frame_avatar_gold);
                } else if (position == 1) {
                    viewHolder.tvRanking.setText("");
                    viewHolder.ivAvatarFrame.setVisibility(View.VISIBLE);
                    viewHolder.ivAvatarFrame.setImageResource(R.drawable.frame_avatar_silver);
                } else if (position == 2) {
                    viewHolder.tvRanking.setText("");
                    viewHolder.ivAvatarFrame.setVisibility(View.VISIBLE);
                    viewHolder.ivAvatarFrame.setImageResource(R.drawable.frame_avatar_bronze);
                } else {
                    viewHolder.tvRanking.setText(String.valueOf(position + 1));
                    viewHolder.tvRanking.setCompoundDrawables(null, null, null, null);
                    viewHolder.ivAvatarFrame.setVisibility(View.INVISIBLE);
                }

                // Records the like state a row had when first rendered; rerendering a row leaves
                // its entry alone.
                if (praisedFlags.size() == position) {
                    praisedFlags.add(rankingEntity.if_praise);
                }

                // Called for every row: for index 5 this asks for rank 6, gets null and clears the
                // left drawable, so a recycled row loses a medal set by an earlier bind.
                viewHolder.tvRanking.setCompoundDrawables(createMedalDrawable(position + 1), null, null, null);
                viewHolder.sdvAvatar.setImageURI(ImageLoader.toUri(rankingEntity.avatar_url));

                viewHolder.tvUserName.setText(rankingEntity.user_name);
                viewHolder.tvDate.setText(rankingEntity.add_time_str);
                viewHolder.tvLike.setText(String.valueOf(rankingEntity.praise_count));
                // setCompoundDrawables uses the bounds already set on the drawable, so the create
                // methods set bounds before returning it.
                viewHolder.tvLike.setCompoundDrawables(null, createLikeDrawable(rankingEntity.if_praise), null, null);

                viewHolder.sdvAvatar.setTag(rankingEntity);
                // The row index is stored on the like view so the shared click handler can find
                // the entity.
                viewHolder.tvLike.setTag(position);
                viewHolder.tvLike.setOnClickListener(this);
            } else {
                DubActivity.this.toast("数据异常！");
            }

            return convertView;
        }

        /**
         * A tap flips if_praise between 1 and 0 and moves praise_count by one; for example, 7
         * likes and liked becomes 6 and unliked. Only the tapped view is updated, not the whole
         * list, and nothing is sent until onPause.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_like:

                    int position = (int) v.getTag();
                    DubRankingEntity rankingEntity = praiseList.get(position);
                    if (rankingEntity.if_praise == 1) {
                        rankingEntity.if_praise = 0;
                        rankingEntity.praise_count -= 1;
                    } else {
                        rankingEntity.if_praise = 1;
                        rankingEntity.praise_count += 1;
                    }
                    ((TextView) v).setText(String.valueOf(rankingEntity.praise_count));
                    ((TextView) v).setCompoundDrawables(null, createLikeDrawable(rankingEntity.if_praise), null, null);
                    break;
            }
        }

        /**
         * Returns a 16x23dp medal for ranks 1 to 3 and null for any other rank.
         */
        Drawable createMedalDrawable(int rank) {
            Drawable drawable = null;
            switch (rank) {
                case 1:
                    drawable = ContextCompat.getDrawable(context, R.drawable.spoken_gold_medal);
                    drawable.setBounds(0, 0, DisplayUtils.dip2px(context, 16), DisplayUtils.dip2px(context, 23));
                    break;
                case 2:
                    drawable = ContextCompat.getDrawable(context, R.drawable.spoken_silver_medal);
                    drawable.setBounds(0, 0, DisplayUtils.dip2px(context, 16), DisplayUtils.dip2px(context, 23));
                    break;
                case 3:
                    drawable = ContextCompat.getDrawable(context, R.drawable.spoken_bronze_medal);
                    drawable.setBounds(0, 0, DisplayUtils.dip2px(context, 16), DisplayUtils.dip2px(context, 23));
                    break;
            }
            return drawable;
        }

        /**
         * A flag of 1 gives the filled icon; any other value gives the outline icon, always sized
         * to 16x16dp.
         */
        private Drawable createLikeDrawable(int ifPraise) {
            Drawable likeDrawable = ContextCompat.getDrawable(DubActivity.this.context, ifPraise == 1 ? R.drawable.ic_like_on : R.drawable.ic_like_off);
            likeDrawable.setBounds(0, 0, DisplayUtils.dip2px(DubActivity.this.context, 16), DisplayUtils.dip2px(DubActivity.this.context, 16));
            return likeDrawable;
        }

        /**
         * Holds the row's views, bound by annotation from the inflated row layout.
         */
        class RankingViewHolder {

            @ViewInject(R.id.tv_ranking)
            TextView tvRanking;
            @ViewInject(R.id.iv_avatar_frame)
            ImageView ivAvatarFrame;
            @ViewInject(R.id.sdv_avatar)
            SimpleDraweeView sdvAvatar;
            @ViewInject(R.id.tv_user_name)
            TextView tvUserName;
            @ViewInject(R.id.tv_date)
            TextView tvDate;
            @ViewInject(R.id.tv_like)
            TextView tvLike;

            public RankingViewHolder(View view) {
                ViewUtils.inject(this, view);
            }
        }

    }

    /**
     * Fills the horizontal strip with users who finished the dub, using finishedList directly.
     */
    private class FinishedUserAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(DubActivity.this.context).inflate(R.layout.dub_user_rv_item, parent, false);
            return new FinishedUserViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if(holder instanceof FinishedUserViewHolder && finishedList.get(position) != null){
                DubRankingEntity finishedUserEntity = finishedList.get(position);
                ((FinishedUserViewHolder) holder).sdvAvatar.setImageURI(ImageLoader.toUri(finishedUserEntity.avatar_url));
                ((FinishedUserViewHolder) holder).llItem.setTag(finishedUserEntity);
                ((FinishedUserViewHolder) holder).tvUserName.setText(finishedUserEntity.user_name);
            }
        }

        @Override
        public int getItemCount() {
            // Caps the strip at 20 avatars: 8 finishers show 8, and 25 show 20.
            return finishedList.size() < 20? finishedList.size() : 20;
        }

        /**
         * The click listener is set once per holder, and the entity is read from the tag set in
         * onBindViewHolder. This keeps a recycled holder pointing at the user it currently shows.
         */
        class FinishedUserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            @ViewInject(R.id.ll_dub_user_item)
            LinearLayout llItem;
            @ViewInject(R.id.sdv_avatar)
            SimpleDraweeView sdvAvatar;
            @ViewInject(R.id.tv_user_name)
            TextView tvUserName;

            private FinishedUserViewHolder(View itemView) {
                super(itemView);
                ViewUtils.inject(this, itemView);
                llItem.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                DubRankingEntity item = (DubRankingEntity) v.getTag();
                // Opens the user's dub without a ranking index, unlike list taps.
                UserDubActivity.start(DubActivity.this, item, resourceEntity);
            }
        }
    }

    /**
     * Forwards activity results to the share SDK, which reports share outcomes through them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
