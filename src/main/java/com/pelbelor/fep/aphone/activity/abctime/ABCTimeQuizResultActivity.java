/*
 * Shows the outcome of a finished quiz: a correct/total score, the questions split into pages of
 * five labels, and a list of recommended books fetched using the score. The book and result arrive
 * from start() as serialized intent extras. Recommended books are unlocked locally for categories
 * where the user's membership has not expired. Tapping a locked book fetches its category's member
 * product and opens a buy dialog, while tapping an unlocked one opens the book info screen. A
 * ModeFlagEvent on the EventBus re-runs the unlock check and redraws the list.
 */
package com.pelbelor.fep.aphone.activity.abctime;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.fep.aphone.api.ApiRegistry;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.dialog.AbcBuyLevelDialog;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookEntity;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeBookLevelEntity;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeQuizEntity;
import com.pelbelor.fep.aphone.entity.abctime.ABCTimeQuizResultEntity;
import com.pelbelor.fep.aphone.entity.abctime.AbcPayProductEntity;
import com.pelbelor.fep.aphone.entity.abctime.QuizRecommendationEntity;
import com.pelbelor.fep.aphone.entity.oss.OssEvent;
import com.pelbelor.fep.aphone.entity.oss.OssEventEntity;
import com.pelbelor.fep.aphone.event.ModeFlagEvent;
import com.pelbelor.fep.aphone.fragment.abctime.QuizResultLabelsFragment;
import com.pelbelor.fep.aphone.ui.abctime.ABCTimeTitleBar;
import com.pelbelor.fep.aphone.util.OssUploadHelper;
import com.pelbelor.gjyy.aphone.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zhl.common.base.BaseActivity;
import zhl.common.request.Request;
import zhl.common.request.RequestCallback;
import zhl.common.request.RequestFactory;
import zhl.common.request.Response;

/**
 * 随堂测试-测试结果
 *
 */
public class ABCTimeQuizResultActivity extends BaseActivity implements RequestCallback {
    /**
     * Keys shared by start() and initComponentValue().
     */
    public static final String BOOK_EXTRA = "BOOK", RESULT_EXTRA = "RESULT";

    @ViewInject(R.id.title_bar)
    ABCTimeTitleBar titleBar;
    @ViewInject(R.id.tv_result)
    TextView resultText;
    @ViewInject(R.id.iv_left)
    ImageView leftArrow;
    @ViewInject(R.id.iv_right)
    ImageView rightArrow;
    @ViewInject(R.id.vp_labels)
    ViewPager labelsPager;
    @ViewInject(R.id.rv_recommend)
    RecyclerView recommendList;

    private LabelsPagerAdapter labelsAdapter;
    private RecommendAdapter recommendAdapter;
    private ABCTimeBookEntity book;
    private ABCTimeQuizResultEntity resultEntity;
    /**
     * Null until the recommendation request succeeds; it is then filled from the response and
     * changed in place by applyMemberUnlock().
     */
    private List<QuizRecommendationEntity> recommendations;

    public static void start(Context context, ABCTimeBookEntity book, ABCTimeQuizResultEntity resultEntity) {
        Intent intent = new Intent(context, ABCTimeQuizResultActivity.class);
        intent.putExtra(BOOK_EXTRA, book);
        intent.putExtra(RESULT_EXTRA, resultEntity);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_abctime_quiz_result);
        ViewUtils.inject(this);
        // Registers for ModeFlagEvent; onDestroy unregisters.
        EventBus.getDefault().register(this);
        initComponentEvent();
        initComponentValue();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        titleBar.releaseSound();
    }

    @Override
    public void initComponentEvent() {
        leftArrow.setOnClickListener(this);
        rightArrow.setOnClickListener(this);
    }

    @Override
    public void initComponentValue() {
        book = (ABCTimeBookEntity) getIntent().getSerializableExtra(BOOK_EXTRA);
        // This screen reads the result only for its score, which is sent with the recommendation
        // request.
        resultEntity = (ABCTimeQuizResultEntity) getIntent().getSerializableExtra(RESULT_EXTRA);
        setupTitleBar();
        showScore();
        setupLabelsPager();
        setupRecommendList();
        // Runs after setupRecommendList(), so onSuccess can hand the list to an existing adapter.
        loadResult();
    }

    private void loadResult() {
        // Sends the book id, category id, sid and quiz score; onSuccess handles the reply under
        // RECOMMEND_BOOKS_REQUEST.
        execute(RequestFactory.create(ApiRegistry.RECOMMEND_BOOKS_REQUEST,
                book.id,
                book.cid,
                book.sid,
                resultEntity.score), this);
    }

    private void setupRecommendList() {
        // Built before any data exists; setNewData() in onSuccess fills it.
        recommendAdapter = new RecommendAdapter(recommendations);
        recommendAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                QuizRecommendationEntity entity = (QuizRecommendationEntity) adapter.getData().get(position);
                // lock 1 shows a loading dialog and requests the member product for the book's
                // category, which leads to showBuyDialog() in onSuccess.
                if (entity.lock == 1) {
                    showLoadingDialog();
                    execute(RequestFactory.create(ApiRegistry.GET_ABC_MEMBER_PRODUCT_REQUEST, entity.cid), ABCTimeQuizResultActivity.this);
                } else {
                    ABCTimeBookInfoActivity.startByBookId(context, entity.id);
                }
            }
        });

        recommendList.setLayoutManager(new LinearLayoutManager(context));
        recommendList.setAdapter(recommendAdapter);
    }

    private void setupLabelsPager() {
        labelsAdapter = new LabelsPagerAdapter(getSupportFragmentManager());
        labelsPager.setAdapter(labelsAdapter);
    }

    private void showScore() {
        // Counts answers whose is_right is 1; every quiz entry must carry a user_answer, which the
        // quiz screen sets before submitting.
        int correct = 0;
        for (ABCTimeQuizEntity quiz : book.quiz) {
            correct = quiz.user_answer.is_right == 1 ? correct + 1 : correct;
        }

        String max = correct + "/" + book.quiz.size();
        SpannableString ss = new SpannableString(max);
        // Sets the part after the slash to 13 dp; for "7/10" the span covers indexes 2 to 4, which
        // is "10".
        ss.setSpan(new AbsoluteSizeSpan(13, true), max.lastIndexOf("/") + 1, max.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        resultText.setText(ss);
    }

    private void setupTitleBar() {
        titleBar.setBook(book);
    }

    private void showBuyDialog(AbcPayProductEntity product) {
        // Shows the buy dialog for the product, then logs a BUY_DIALOG event tagged with the book
        // and the product's category.
        new AbcBuyLevelDialog.Builder()
                .setProduct(product)
                .setBook(book)
                .setOrientation(1)
                .build()
                .showDialog(activity);
        // 购买弹窗
        OssUploadHelper.saveEvent(new OssEventEntity(
                OssEvent.BUY_DIALOG
                , "1"
                , ""+book.id
                , book.book_name
                , null
                , null
                , ""+product.cat_id
                , product.cat_name
                , book.scene));
    }

    // 会员未过期的级别对应的推荐书解锁
    private void applyMemberUnlock() {
        // Each membership entry whose expiry is still ahead unlocks a recommendation with the same
        // category id.
        List<ABCTimeBookLevelEntity> infoList = OwnApplicationLike.getUserInfo().abcMemberInfo;
        if (infoList != null && infoList.size() > 0) {
            for (int index = 0; index < infoList.size(); index++) {
                // expire_time is multiplied by 1000 so it compares in milliseconds with the
                // current time; a value of 1000 becomes 1000000.
                boolean vip = new Date().getTime() < infoList.get(index).expire_time * 1000L;
                for (int i = 0; i < recommendations.size(); i++) {
                    if (infoList.get(index).cat_id == recommendations.get(i).cid) {
                        // The inner loop breaks after the first unlock, so each active entry
                        // clears lock on the first matching recommendation only; expired entries
                        // change nothing.
                        if (vip) {
                            recommendations.get(i).lock = 0;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Re-applies unlocks and rebinds the list so lock icons follow the current membership data.
     */
    public void onEventMainThread(ModeFlagEvent event) {
        applyMemberUnlock();
        recommendAdapter.setNewData(recommendations);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_left:
                if (labelsPager.getCurrentItem() > 0) {
                    labelsPager.setCurrentItem(labelsPager.getCurrentItem() - 1);
                }
                break;
            case R.id.iv_right:
                // Stops at the last page, which is getCount() - 1.
                if (labelsPager.getCurrentItem() < labelsAdapter.getCount() - 1) {
                    labelsPager.setCurrentItem(labelsPager.getCurrentItem() + 1);
                }
                break;
        }
    }

    @Override
    public void onSuccess(Request request, Response response) {
        hideLoadingDialog();
        if (response.isSuccess()) {
            switch (request.getType()) {
                case ApiRegistry.RECOMMEND_BOOKS_REQUEST:
                    // Clears locks for active memberships before the list is shown, so the first
                    // display already hides the icons of unlocked books.
                    recommendations = (List<QuizRecommendationEntity>) response.getData();
                    applyMemberUnlock();
                    recommendAdapter.setNewData(recommendations);
                    break;
                case ApiRegistry.GET_ABC_MEMBER_PRODUCT_REQUEST:
                    AbcPayProductEntity product = (AbcPayProductEntity) response.getData();
                    showBuyDialog(product);
                    break;
            }
        } else {
            toast(response.getMessage());
        }
    }

    /**
     * A failure only hides the loading dialog; no message is shown.
     */
    @Override
    public void onFailure(Request request, String errorMsg) {
        hideLoadingDialog();
    }

    private class LabelsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Number of question labels per page.
         */
        int pageSize = 5;

        public LabelsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Page p covers quizzes from p*5 up to, but not including, the smaller of p*5+5 and
            // the total; with 12 quizzes, page 2 holds indexes 10 and 11.
            int start = position * pageSize;
            int end = book.quiz.size() > (pageSize + start) ? (pageSize + start) : book.quiz.size();

            ArrayList<ABCTimeQuizEntity> sublist = new ArrayList<>();
            for (int index = start; index < end; index++) {
                sublist.add(book.quiz.get(index));
            }
            return QuizResultLabelsFragment.newInstance(position, sublist);
        }

        @Override
        public int getCount() {
            int size = 0;
            if (book != null && book.quiz != null) {
                // Rounds the division up: 12 quizzes give 2 full pages plus 1 for the remainder, 3
                // in all, while 10 give exactly 2; the count is 0 when the book or its quiz list
                // is missing.
                size = book.quiz.size() % pageSize == 0 ? book.quiz.size() / pageSize : book.quiz.size() / pageSize + 1;
            }
            return size;
        }
    }

    private class RecommendAdapter extends BaseQuickAdapter<QuizRecommendationEntity, BaseViewHolder> {
        public RecommendAdapter(List<QuizRecommendationEntity> data) {
            super(R.layout.item_quiz_result_recommend, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, QuizRecommendationEntity item) {
            helper.setText(R.id.tv_name, item.book_name);
            ((SimpleDraweeView) helper.getView(R.id.sdv_img)).setImageURI(ImageLoader.toUri(item.pic));
            // The lock icon shows only for lock 1, so unlocks made by applyMemberUnlock() hide it
            // after setNewData().
            helper.getView(R.id.iv_lock).setVisibility(item.lock == 1 ? View.VISIBLE : View.GONE);
        }
    }
}
