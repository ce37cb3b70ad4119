/*
 * Shows the result of reading a picture book aloud, in landscape, full screen and with the screen
 * kept on. A ViewPager holds one fragment per book page plus a final result fragment. Stars show
 * per-page scores when the book's oral_status is 1. One shared media player plays either the
 * page's own audio (play button) or the recorded reading streamed from the result (record button).
 * playMode decides which button's icon the player callbacks update. Page audio and picture paths
 * are resolved from the book's unpacked zip. They are set only for pages whose text matches a page
 * of the zip's lrc JSON.
 */
package com.pelbelor.fep.aphone.activity.abctime;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import de.greenrobot.event.EventBus;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.event.ModeEvent;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookEntity;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookPageEntity;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookZipFileEntity;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeReadResultEntity;
import com.pelbelor.fep.aphone.entity.abctime.LrcEntity;
import com.pelbelor.fep.aphone.entity.abctime.LrcPageEntity;
import com.pelbelor.fep.aphone.entity.abctime.SentenceResultEntity;
import com.pelbelor.fep.aphone.fragment.abctime.ABCTimeReadPageFragment;
import com.pelbelor.fep.aphone.fragment.abctime.ABCTimeReadResultFragment;
import com.pelbelor.fep.aphone.ui.abctime.ABCTimeTitleBar;
import com.pelbelor.fep.aphone.ui.abctime.StarView;
import com.pelbelor.fep.aphone.util.abctime.ABCTimeBookWrapper;
import com.pelbelor.fep.aphone.util.player.PlaybackController;
import com.pelbelor.fep.aphone.util.MediaPlayerController;
import com.pelbelor.gjyy.aphone.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.utils.JsonHp;

public class ABCTimeReadResultActivity extends BaseActivity implements ViewPager.OnPageChangeListener
{
    /**
     * What the replacement handler built in initComponentValue listens for; showControls sends it
     * so a newly shown page starts playing by itself.
     */
    private static final int MSG_AUTO_PLAY = 0x0B;
    public static final String EXTRA_BOOK = "BOOK";
    public static final String EXTRA_RESULT = "RESULT";

    /**
     * Which button started the current playback; read by the player listener to pick whose icon to
     * change.
     */
    public static final int MODE_PLAY = 0x00;
    public static final int MODE_RECORD = 0x01;

    @ViewInject(R.id.title_bar)
    ABCTimeTitleBar titleBar;
    @ViewInject(R.id.star_1)
    StarView star1;
    @ViewInject(R.id.star_2)
    StarView star2;
    @ViewInject(R.id.star_3)
    StarView star3;
    @ViewInject(R.id.star_4)
    StarView star4;
    @ViewInject(R.id.star_5)
    StarView star5;
    @ViewInject(R.id.star_6)
    StarView star6;
    @ViewInject(R.id.star_7)
    StarView star7;
    @ViewInject(R.id.star_8)
    StarView star8;
    @ViewInject(R.id.star_9)
    StarView star9;
    @ViewInject(R.id.star_10)
    StarView star10;
    @ViewInject(R.id.iv_play)
    ImageView playButton;
    @ViewInject(R.id.vp_page)
    ViewPager viewPager;
    @ViewInject(R.id.iv_record_play)
    ImageView recordPlayButton;

    private MediaPlayerController audioPlayer;   // 音频播放器
    /**
     * This first Handler only takes the delayed auto-play runnable posted by setupPager;
     * initComponentValue then replaces the field with one that handles MSG_AUTO_PLAY.
     */
    private Handler handler = new Handler();

    private ABCTimeBookEntity book;   //　一个Book的实体
    private ABCTimeBookZipFileEntity bookZipFile;

    /**
     * Never null after loadResults: empty when the intent carried no result or no sentence list.
     */
    private List<SentenceResultEntity> sentenceResults;
    /**
     * Only assigned when oral_status is 1; every method that reads it checks oral_status == 1
     * first. Index i is the star for page index i.
     */
    private List<StarView> starViews;
    private ABCTimeReadResultEntity readResult;

    /**
     * Index into book_pages; equals book_pages.size() while the final result fragment is shown.
     */
    private int currentPage = 0;

    private int playMode = MODE_PLAY;

    /**
     * Both extras are read back with getSerializableExtra, so the book and result entities travel
     * as Serializable.
     */
    public static void start(Context context, ABCTimeBookEntity book, ABCTimeReadResultEntity readResult)
    {
        Intent i = new Intent(context, ABCTimeReadResultActivity.class);
        i.putExtra(EXTRA_BOOK, book);
        i.putExtra(EXTRA_RESULT, readResult);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The window flags go in before setContentView so the layout is inflated in its final
        // full-screen landscape window.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_abctime_read_result);

        // Fills the @ViewInject fields; every later step relies on them being non-null.
        ViewUtils.inject(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Leaving the screen stops whichever audio was playing.
        audioPlayer.stop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The player is a shared instance, so it is released only when the activity is destroyed.
        audioPlayer.release();
        titleBar.releaseSound();
    }

    @Override
    public void initComponentEvent()
    {
        playButton.setOnClickListener(this);
        recordPlayButton.setOnClickListener(this);
    }

    @Override
    public void initComponentValue()
    {

        // The book must be read first; every following step reads its pages or oral_status.
        book = (ABCTimeBookEntity)getIntent().getSerializableExtra(EXTRA_BOOK);

        bindTitleBar();

        initPages();

        initStarViews();

        updateRecordVisibility();

        // The zip must be loaded before the lrc file, because loadLrc takes the lrc path from it
        // and fills each page's audioPath.
        loadBookZip();
        loadLrc();

        loadResults(); // 结果信息

        // The auto-play runnable from setupPager runs after onCreate returns, by which time
        // audioPlayer and the page audio paths are set.
        initAudioPlayer();

        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                if(msg.what == MSG_AUTO_PLAY)
                {
                    playButton.performClick();
                }
            }
        };
    }

    private void bindTitleBar()
    {
        titleBar.setBook(book);
    }

    private void updateRecordVisibility()
    {
        // Only 0 hides the record button; any other value leaves the layout's visibility.
        if(book.oral_status == 0)
        {
            recordPlayButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 通过页码找{@link SentenceResultEntity}
     */
    public SentenceResultEntity getSentenceResultByPage(int page_no)
    {
        // Returns the first result whose page_no matches, or null when none does; callers use null
        // to disable or skip recording playback.
        if(sentenceResults.size()>0){

            for (SentenceResultEntity entity : sentenceResults)
            {
                if (entity.page_no == page_no)
                {
                    return entity;   //　通过页码找对应的
                }

            }
        }
        return null;  //  找不到
    }

    private void updateTitleProgress()
    {
        // Shown one-based: with 6 pages and currentPage 2 the title reads 3 of 6.
        titleBar.showProgress(currentPage+1, book.book_pages.size());
    }

    /**
     * 读取传入的朗读结果：每一个句子的结果
     */
    private void loadResults()
    {
        readResult = (ABCTimeReadResultEntity)getIntent().getSerializableExtra(EXTRA_RESULT);
        if(readResult != null)
        {
            sentenceResults = readResult.sentence_result;   // 每句的结果
        }

        // Covers both a missing result extra and a result without a sentence list, so later loops
        // and lookups never meet null.
        if(sentenceResults == null)    //  每句结果为空
        {
            sentenceResults = new ArrayList<SentenceResultEntity>();
        }

        updateRecordButtonEnabled();

        updateTitleProgress();

        applyScores();
    }

    /**
     * 用每句的结果设置对应页星星的分数
     */
    private void applyScores()
    {
        // Scores are drawn only for oral books; for others starViews was never built.
        if(book.oral_status == 1)
        {
            if(sentenceResults.size()>0)
            {
                for (int i = 0;i<sentenceResults.size();i++)
                {
                    SentenceResultEntity entity = sentenceResults.get(i);
                    int pageNo = entity.page_no;

                    // A result's page_no is turned into its position in book_pages, and that
                    // position picks the star.
                    for (int j = 0;j<book.book_pages.size();j++)
                    {
                        ABCTimeBookPageEntity pageEntity = book.book_pages.get(j);

                        if(pageEntity.page_no == pageNo)
                        {
                            // 最多只有10颗星星
                            if(j < starViews.size())
                            {
                                // The star gets the result's score divided by 100; pages beyond
                                // the tenth have no star and are skipped.
                                starViews.get(j).setScore(entity.score / 100,false);
                            }
                            break;
                        }
                    }
                }
            }else {
                // With no sentence results, every visible star is set to -1.
                for (int i=0;i<starViews.size();i++)
                {
                    starViews.get(i).setScore(-1,false);
                }
            }
        }
    }

    private void updateRecordButtonEnabled()
    {
        ABCTimeBookPageEntity pageEntity = book.book_pages.get(currentPage);   // 拿到某页的全部信息
        SentenceResultEntity sentenceResult = getSentenceResultByPage(pageEntity.page_no);

        // Recording playback is possible only on pages that have a sentence result.
        recordPlayButton.setEnabled(sentenceResult != null?true:false);  // 本页有朗读结果时可用

    }

    private void initPages()
    {
        // With no pages, no pager or auto-play is set up.
        if(book.book_pages != null && book.book_pages.size() > 0)
        {
            initStarViews();
            setupPager();
        }
    }

    private void setupPager()
    {
        ReadResultPagerAdapter adapter = new ReadResultPagerAdapter(getSupportFragmentManager());
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(adapter); // 加个监听 - > 设置适配器

        // Plays the first page's audio half a second after the pager is set, by clicking the play
        // button.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playButton.performClick();  // 进入该页即自动播放
            }
        }, 500);

    }

    /**
     * 初始化星星
     */
    private void initStarViews()
    {

        List<StarView> starViews1 = new ArrayList<>();
        starViews1.add(star1);
        starViews1.add(star2);
        starViews1.add(star3);
        starViews1.add(star4);
        starViews1.add(star5);

        // Line 2

        List<StarView> starViews2 = new ArrayList<>();
        starViews2.add(star6);
        starViews2.add(star7);
        starViews2.add(star8);
        starViews2.add(star9);
        starViews2.add(star10);

        if(book.oral_status == 1)
        {
            starViews = new ArrayList<>();

            // At most ten stars exist, split across two rows of five.
            int size = Math.min(book.book_pages.size(), 10);

            // The first row takes the larger half: 6 pages give 3 and 3 (star1-3, star6-8); 7
            // pages give 4 and 3 (star1-4, star6-8).
            if(size%2==0){
                for(int i=0;i<(size/2);i++){
                    starViews.add(starViews1.get(i));
                }

                for(int j=0;j<(size/2);j++){
                    starViews.add(starViews2.get(j));
                }
            }else if(size%2==1){
                for(int i=0;i<((size/2)+1);i++){
                    starViews.add(starViews1.get(i));
                }

                for(int j=0;j<(size/2);j++){
                    starViews.add(starViews2.get(j));
                }
            }

            for(int i=0;i<starViews.size();i++)
            {
                StarView starView = starViews.get(i);
                starView.setVisibility(View.VISIBLE);

                // Star position i is also the pager position of page i, so tapping it jumps to
                // that page.
                final int position = i;
                starView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPager.setCurrentItem(position);
                    }
                });
            }

            // The first page is shown first, so its star starts selected.
            star1.setSelected(true);
        }
        else
        {
            // Non-oral books hide all ten stars.
            for (StarView star : starViews1)
            {
                star.setVisibility(View.INVISIBLE);
            }
            for (StarView star : starViews2)
            {
                star.setVisibility(View.INVISIBLE);
            }
        }

    }



    private void loadBookZip()
    {
        ABCTimeBookWrapper wrapper = new ABCTimeBookWrapper(book);   //  整本书的信息
        // bookZipFile may be null; loadLrc checks this before any path lookup.
        bookZipFile = wrapper.getZipFile();   // 　返回具体的实体
    }

    private void loadLrc()
    {
        // Without the zip or its lrc file, no page gets audioPath, picUri or lrc_page, and the
        // play button plays nothing.
        if(bookZipFile != null && new File(bookZipFile.lrc.path).exists())   // 文件存在
        {
            String content = readFile(bookZipFile.lrc.path); // 字符串 内容

            LrcEntity lrcEntity = JsonHp.getGson().fromJson(content, LrcEntity.class);

            // A null parse result, for example from empty content, skips matching entirely.
            if(lrcEntity!=null)
            {
                matchLrcPages(lrcEntity);
            }
        }
    }

    private void matchLrcPages(LrcEntity lrcEntity)
    {
        if(lrcEntity.pages != null && lrcEntity.pages.size() > 0)
        {
            // 通过比较页面的英文来 找到那个对应的 是那页的

            if(book.book_pages != null && book.book_pages.size() > 0)
            {
                for (ABCTimeBookPageEntity pageEntity : book.book_pages)
                {
                    String pageContent = pageEntity.page_content;

                    for (LrcPageEntity lrcPage : lrcEntity.pages)
                    {
                        // Each lrc page must have at least one section; its first section's text
                        // is compared with the page text.
                        String contentStr = lrcPage.sections.get(0).text;

                        // Assigned inside the inner loop, so a page gets its audio and picture
                        // only when the lrc has pages; the values depend only on page_no.
                        pageEntity.audioPath = this.findAudioPath(pageEntity.page_no);
                        pageEntity.picUri = this.findPicUri(pageEntity.page_no);

                        // Only ASCII letters are compared, case-sensitively: "Hi, Tom!" matches
                        // "Hi Tom". The first matching lrc page wins.
                        if(pageContent.replaceAll("[^a-zA-Z]","").equals(contentStr.replaceAll("[^a-zA-Z]","")))
                        {
                            pageEntity.lrc_page = lrcPage;
                            break;   // 找到后 结束循环
                        }
                    }
                }
            }
        }
    }

    private String readFile(String path)
    {
        // On a read error, whatever was read so far is returned, possibly empty.
        String content = "";
        try
        {
            FileInputStream fis = new FileInputStream(path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));

            String line;
            while((line = reader.readLine()) != null)
            {
                // Lines are joined without separators; this is harmless for JSON but drops the
                // line breaks.
                content += line;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return content;
    }

    private String findAudioPath(int page_no)
    {
        if(bookZipFile.mp3 != null && bookZipFile.mp3.size() > 0)
        {
            for (ABCTimeBookZipFileEntity.FileEntity fileEntity : bookZipFile.mp3)
            {
                // Audio files are named by page number: page 3 looks for "p3.mp3"; null if the zip
                // has none.
                if(fileEntity.name.equals("p"+page_no+".mp3"))
                {
                    return fileEntity.path;
                }
            }
        }
        return null;
    }

    private Uri findPicUri(int page_no)
    {
        if(bookZipFile.pic != null && bookZipFile.pic.size() > 0)
        {
            for (ABCTimeBookZipFileEntity.FileEntity fileEntity : bookZipFile.pic)
            {
                // Page 3 looks for "p3.png", and the match is returned as a file URI for the image
                // loader.
                if(fileEntity.name.equals("p"+page_no+".png"))
                {
                    return ImageLoader.getFileUri(fileEntity.path);
                }
            }
        }
        return null;
    }

    private void initAudioPlayer()
    {
        // The controller comes from getInstance, and the listener set here replaces any earlier
        // one.
        audioPlayer = MediaPlayerController.getInstance();  // 音频播放控制器

        audioPlayer.setListener(new PlaybackController.PlaybackListener() {

            @Override
            public void onComplete()
            {
                if(playMode == MODE_PLAY)
                {
                    showPlayIcon();
                }
                else if(playMode == MODE_RECORD)
                {
                    showRecordPlayIcon();
                }
            }

            @Override
            public void onStop()
            {
                if(playMode == MODE_PLAY)
                {
                    showPlayIcon();
                }
                else if(playMode == MODE_RECORD)
                {
                    showRecordPlayIcon();
                }
            }

            @Override
            public void onStart()
            {
                // Start shows the pause icon or the recording icon depending on which button began
                // playback; complete, stop and pause restore the button's idle icon.
                if(playMode == MODE_PLAY)
                {
                    showPauseIcon();
                }
                else if(playMode == MODE_RECORD)
                {
                    showRecordingIcon();
                }
            }

            @Override
            public void onPause()
            {
                if(playMode == MODE_PLAY)
                {
                    showPlayIcon();
                }
                else if(playMode == MODE_RECORD)
                {
                    showRecordPlayIcon();
                }
            }
        });
    }

    /**
     * 录音中
     */
    private void showRecordingIcon()
    {
        recordPlayButton.setImageResource(R.drawable.ic_abc_read_recording);
    }

    /**
     *  录音播放
     */
    private void showRecordPlayIcon()
    {
        recordPlayButton.setImageResource(R.drawable.selector_abc_read_record_play);
    }

    private void showPauseIcon()
    {
        playButton.setImageResource(R.drawable.ic_abc_read_pause);

        // The guard skips the event on the result page, where currentPage has no book page.
        if(currentPage < book.book_pages.size())
        {
            // Announces, with code 1, that the current page's audio is playing; showPlayIcon sends
            // 0 when it stops.
            EventBus.getDefault().post(new ModeEvent(1, book.book_pages.get(currentPage).page_no));
        }

    }

    private void showPlayIcon()
    {
        playButton.setImageResource(R.drawable.ic_abc_read_play);

        if(currentPage < book.book_pages.size())
        {
            EventBus.getDefault().post(new ModeEvent(0, book.book_pages.get(currentPage).page_no));
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.iv_play:
                // Pressing play while page audio plays acts as stop.
                if(audioPlayer.isActive() && playMode == MODE_PLAY)
                {
                    audioPlayer.stop();
                }
                else
                {
                    // Otherwise any playback, including a recording, is stopped before the page
                    // audio starts.
                    audioPlayer.stop();

                    if(currentPage < book.book_pages.size())
                    {
                        // playMode changes after the stop and before playback starts, so the start
                        // callback updates this button's icon.
                        playMode = MODE_PLAY;

                        ABCTimeBookPageEntity pageEntity = book.book_pages.get(currentPage);  // 当前页的信息
                        String path = pageEntity.audioPath;  //  当前页音频的 path
                        if(!TextUtils.isEmpty(path))
                        {
                            // Pages with no audio path do nothing here.
                            audioPlayer.playFile(path, null);  // 调用音频播放器的播放方法
                        }
                    }

                }

                break;

            case R.id.iv_record_play:
                // The record button toggles the same way, but for the recorded reading.
                if(audioPlayer.isActive() && playMode == MODE_RECORD)
                {
                    audioPlayer.stop();
                }
                else
                {
                    audioPlayer.stop();

                    if(currentPage < book.book_pages.size())
                    {
                        playMode = MODE_RECORD;

                        ABCTimeBookPageEntity pageEntity = book.book_pages.get(currentPage);   // 本页的信息
                        SentenceResultEntity sentenceResultEntity = getSentenceResultByPage(pageEntity.page_no);   // 获取本页的录音结果
                        if(sentenceResultEntity != null)
                        {
                            // The recording is streamed from the result's audio_url rather than
                            // read from the zip.
                            audioPlayer.playStream(sentenceResultEntity.audio_url, null, 0);
                        }
                    }
                }
                break;
        }
    }

    /**
     * 停止播放
     */
    private void stopPlayback()
    {
        if(audioPlayer.isActive())
        {
            audioPlayer.stop();
        }
        // Clearing the handler cancels a pending MSG_AUTO_PLAY, so a quick page change does not
        // auto-play the page just left.
        handler.removeCallbacksAndMessages(null);
    }

    private void updateStarSelection()
    {
        if(book.oral_status == 1)
        {
            for (int i=0;i<starViews.size();i++)
            {
                StarView starView = starViews.get(i);
                // Only the star of the current page is selected; on the result page none is.
                starView.setSelected(i == currentPage?true:false);
            }
        }
    }

    private void hideControls()
    {
        playButton.setVisibility(View.INVISIBLE);
        recordPlayButton.setVisibility(View.INVISIBLE);

        // The result page shows neither buttons nor page progress.
        titleBar.hideProgress();
    }

    private void showControls()
    {
        playButton.setVisibility(View.VISIBLE);

        // The record button comes back only for oral books, matching updateRecordVisibility.
        if(book.oral_status == 1)
        {
            recordPlayButton.setVisibility(View.VISIBLE);
        }

        updateTitleProgress();
        updateRecordButtonEnabled();

        // Each newly shown book page auto-plays after half a second, unless stopPlayback clears it
        // first.
        handler.sendEmptyMessageDelayed(MSG_AUTO_PLAY, 500);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override
    public void onPageSelected(int position)
    {
        currentPage = position;

        stopPlayback();

        updateStarSelection();

        // The last pager position is the result fragment: with 6 pages, position 6.
        if(position == viewPager.getAdapter().getCount() -1)
        {
            hideControls();
        }
        else
        {
            showControls();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    private class ReadResultPagerAdapter extends FragmentPagerAdapter
    {

        public ReadResultPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            // The extra last item is the result fragment for the whole book; positions below it
            // map straight onto book_pages.
            if(position == getCount() -1)
            {
                return ABCTimeReadResultFragment.newInstance(book);   //  读完啦
            }
            else
            {
                return ABCTimeReadPageFragment.newInstance(book.book_pages.get(position));
            }
        }

        @Override
        public int getCount()
        {
            // One more than the page count for the result fragment; no pages list means an empty
            // pager.
            return book.book_pages == null?0:book.book_pages.size()+1; // 总共
        }
    }
}
