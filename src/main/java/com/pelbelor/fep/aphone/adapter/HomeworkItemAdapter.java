package com.pelbelor.fep.aphone.adapter;

import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pelbelor.fep.aphone.entity.HomeworkItemCommonEntity;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;

import java.util.List;

/**
 * Binds a mixed list of homework entries into two row layouts, type 1 for online work and type 2
 * for offline work, through the BaseMultiItemQuickAdapter convert callback. Each row's look
 * depends on its neighbours. bindTypeHeader and the type-specific code compare the item with the
 * one before or after it in getData() to decide which headings, tags and dividers show. They also
 * decide whether the card background is rounded at the top, the bottom, both or neither, so a run
 * of same-type rows draws as one card. The last row also carries a bottom button whose label
 * depends on the signedCount field.
 */
public class HomeworkItemAdapter extends BaseMultiItemQuickAdapter<HomeworkItemCommonEntity, BaseViewHolder> {

    /**
     * Counts binds of the last offline row whose item has a positive score. It only grows, so once
     * it is above zero the bottom button keeps its signed label on later binds too.
     */
    int signedCount = 0;
    public HomeworkItemAdapter(@Nullable List<HomeworkItemCommonEntity> data) {
        super(data);

        // 在线作业
        addItemType(1, R.layout.item_online_homework_detail);

        // 线下作业
        addItemType(2, R.layout.item_offline_homework_detail);


    }


    @Override
    protected void convert(BaseViewHolder helper, HomeworkItemCommonEntity item) {

        // Runs first for both row types and sets the tag and divider before the type-specific
        // branch.
        bindTypeHeader(helper, item);

        // Registers R.id.ll_item with the library's child-click handling, so taps on it reach the
        // adapter's child click listener.
        helper.addOnClickListener(R.id.ll_item);

        // Layout positions are used directly as indexes into getData() throughout, so the
        // neighbour checks match the data only while the adapter adds no header rows.
        switch (helper.getItemViewType()) {
            case 1:
                // The online heading appears only on the very first row, so online items are
                // expected to start the list.
                if (helper.getLayoutPosition() == 0) {
                    helper.getView(R.id.tv_type).setVisibility(View.VISIBLE);
                    helper.setText(R.id.tv_type, "在线作业");
                } else {
                    helper.getView(R.id.tv_type).setVisibility(View.GONE);
                }

                helper.getView(R.id.view_tag).setBackgroundColor(ContextCompat.getColor(mContext, R.color.homework_tag_orange));

                bindOnlineBackground(helper, item);

                bindItemInfo(helper, item);

                break;
            case 2:
                // The offline heading shows at the top of the list or where the previous row has a
                // different type. For rows of types 1,1,2,2 it shows only on the third row.
                if (helper.getLayoutPosition() == 0
                        || (helper.getLayoutPosition() > 0 && item.getItemType() != getData().get(helper.getLayoutPosition() - 1).getItemType())) {
                    helper.getView(R.id.tv_type).setVisibility(View.VISIBLE);
                    helper.setText(R.id.tv_type, "线下作业");
                } else {
                    helper.getView(R.id.tv_type).setVisibility(View.GONE);
                }

                helper.getView(R.id.view_tag).setBackgroundColor(ContextCompat.getColor(mContext, R.color.homework_tag_blue));

                bindOfflineBackground(helper, item);

                bindTitle(helper, item);

                // Only the list's last row gets the bottom section with the finish button; every
                // other offline row hides it.
                if (helper.getLayoutPosition() == getItemCount() - 1) {
                    helper.getView(R.id.ll_bottom).setVisibility(View.VISIBLE);
                    helper.getView(R.id.btn_go_finish).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // 已安装应用时直接启动，否则打开网页
                            Intent intent = mContext.getPackageManager().getLaunchIntentForPackage("com.pelbelor.hyw.aphone");

                            if (intent == null) {
                                intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("https://homework.example?businessid=12"));

                                mContext.startActivity(intent);
                            } else {
                                mContext.startActivity(intent);
                            }

                        }
                    });

                    // 处理底部的已签字
                    if (item.score > 0) {
                        signedCount ++;
                    }
                    // A positive score seen on a bound last row disables the button and shows 已签字.
                    // Otherwise the button stays enabled as 去完成.
                    if (signedCount > 0) {
                        helper.getView(R.id.btn_go_finish).setEnabled(false);
                        helper.setText(R.id.btn_go_finish, "已签字");
                    } else {
                        helper.getView(R.id.btn_go_finish).setEnabled(true);
                        helper.setText(R.id.btn_go_finish, "去完成");
                    }


                } else {
                    helper.getView(R.id.ll_bottom).setVisibility(View.GONE);
                }

                break;
        }
    }


    private void bindTitle(BaseViewHolder helper, HomeworkItemCommonEntity item){
        helper.setText(R.id.tv_title, item.title
                );

    }

    /**
     * A score above -1 counts as done and shows the done icon and the score. A score of -1 or
     * lower shows the working icon and the 去完成 prompt.
     */
    private void bindItemInfo(BaseViewHolder helper, HomeworkItemCommonEntity item) {
        // 设置icon的样式
        ((ImageView)helper.getView(R.id.iv_icon)).setImageResource(item.score > -1 ? R.drawable.ic_homework_done : R.drawable.ic_homework_working);
        // 设置score样式
        bindScore((TextView) helper.getView(R.id.tv_score), item);
        // 设置标题和分类
        helper.setText(R.id.tv_title, item.title)
                .setText(R.id.tv_subtitle, item.subtitle);

        // 设置副标题显示隐藏
        helper.getView(R.id.tv_subtitle).setVisibility(TextUtils.isEmpty(item.subtitle) ? View.GONE : View.VISIBLE);
    }

    private void bindScore(TextView scoreTv, HomeworkItemCommonEntity item) {
        if (item.score > -1) {
            scoreTv.setTextColor(ContextCompat.getColor(mContext, R.color.homework_score_text));

            // The score is divided by 100 before display, and 分 is appended.
            SpannableString spannableString = new SpannableString(String.valueOf(item.score / 100) + "分" );
            AbsoluteSizeSpan span = new AbsoluteSizeSpan(17, true);
            // The span ends one character before the end, so only the number is drawn at 17dip and
            // 分 keeps the view's own size. For the text 85分 the span covers 85.
            spannableString.setSpan(span, 0, spannableString.length() -1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


            scoreTv.setText(spannableString);
        } else {
            scoreTv.setTextColor(ContextCompat.getColor(mContext, R.color.homework_status_text_not_finished));

            scoreTv.setText("去完成");
        }
    }

    /**
     * 处理线下作业背景
     */
    private void bindOfflineBackground(BaseViewHolder helper, HomeworkItemCommonEntity item){
        // The cases are checked in order. A last row that stands alone or follows a different type
        // gets all corners rounded. A row that starts a run gets top corners. A row that is
        // neither first nor last in the list gets a flat fill. The remaining last row gets bottom
        // corners. For offline rows 2,2,2 that gives top, flat and bottom.
        if (helper.getLayoutPosition() == getItemCount() -1
                && (getItemCount() == 1 || item.getItemType() != getData().get(helper.getLayoutPosition() -1).getItemType() )) {
            // 单独一条
            helper.getView(R.id.ll_item_container).setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_round_yellow_5dp));
        } else if (helper.getLayoutPosition() == 0
                || item.getItemType() != getData().get(helper.getLayoutPosition() -1).getItemType()) {
            // 单纯的头部
            helper.getView(R.id.ll_item_container).setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_top_round_yellow_5dp));
        } else {
            if (helper.getLayoutPosition() > 0 && helper.getLayoutPosition() < getItemCount() - 1) {
                //如果是中间的
                helper.getView(R.id.ll_item_container).setBackgroundColor(ContextCompat.getColor(mContext, R.color.content_yellow_bg));

            } else {
                //底部

                helper.getView(R.id.ll_item_container).setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_bottom_round_yellow_5dp));
            }
        }
    }

    /**
     * 处理在线作业的圆角背景
     */
    private void bindOnlineBackground(BaseViewHolder helper, HomeworkItemCommonEntity item) {
        // 处理圆角背景
        if (helper.getLayoutPosition() == 0) {
            // At the first row, a following row of the same type gives top corners only. A single
            // row, or one followed by a different type, gets all corners; the count check keeps
            // the lookup of the next row inside the list.
            if (getItemCount() != 1 && getData().get(helper.getLayoutPosition()).getItemType() == getData().get(helper.getLayoutPosition() + 1).getItemType()) {//多条类型相同数据，并且是第一条，只显示top
                helper.getView(R.id.ll_item_container).setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_top_round_yellow_5dp));
            } else { //单条或下一条类型不同，显示全部round
                helper.getView(R.id.ll_item_container).setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_round_yellow_5dp));
            }
        } else {
            // Later rows get a flat fill when a next row exists with the same type, and bottom
            // corners otherwise, which closes the run. For online rows 1,1,1 that gives top, flat
            // and bottom.
            if (helper.getLayoutPosition() > 0 && helper.getLayoutPosition() < getItemCount() - 1
                    && item.getItemType() == getData().get(helper.getLayoutPosition() + 1).getItemType()) {//不是第一条和最后一条数据，并且类型和下一条类型相同，则显示多条中间的
                helper.getView(R.id.ll_item_container).setBackgroundColor(ContextCompat.getColor(mContext, R.color.content_yellow_bg));
            } else {//其它情况，显示底部圆角
                helper.getView(R.id.ll_item_container).setBackground(ContextCompat.getDrawable(mContext, R.drawable.bg_bottom_round_yellow_5dp));
            }
        }
    }

    private void bindTypeHeader(BaseViewHolder helper, HomeworkItemCommonEntity item){
        if (helper.getLayoutPosition() > 0) {
            if (item.getItemType() != getData().get(helper.getLayoutPosition() - 1).getItemType()) {
                helper.getView(R.id.view_divider).setVisibility(View.GONE);
            }

            // A row whose itemTypeId matches the previous row hides its tag and divider, so the
            // itemTypeName tag shows once per run of equal ids.
            if (item.itemTypeId == getData().get(helper.getLayoutPosition() -1).itemTypeId) {
                helper.getView(R.id.ll_tag).setVisibility(View.GONE);
                helper.getView(R.id.view_divider).setVisibility(View.GONE);
            } else {
                helper.getView(R.id.ll_tag).setVisibility(View.VISIBLE);
                helper.getView(R.id.view_divider).setVisibility(View.VISIBLE);
                helper.setText(R.id.tv_tag, item.itemTypeName);
            }

        } else {
            // The first row always shows its tag and never a divider.
            helper.getView(R.id.view_divider).setVisibility(View.GONE);
            helper.getView(R.id.ll_tag).setVisibility(View.VISIBLE);
            helper.setText(R.id.tv_tag, item.itemTypeName);
        }

    }

}
