/*
 * Shows a chat-style list in which each message is drawn either on the other speaker's side or on
 * the current user's side, using the same layout as AbcDefaultHeadAdapter. Each row holds both
 * sides and shows one per item. The other speaker's avatar comes from the headUrl passed to the
 * constructor. The user's avatar comes from OwnApplicationLike.getUserInfo().
 */
package com.pelbelor.fep.aphone.adapter.abc;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pelbelor.fep.aphone.OwnApplicationLike;
import com.pelbelor.fep.aphone.entity.abctime.AbcListEntity;
import com.pelbelor.fep.aphone.ui.abctime.ABCTimeTextView;
import com.pelbelor.gjyy.aphone.R;

import java.util.List;

public class AbcPracticeAdapter extends BaseQuickAdapter<AbcListEntity,BaseViewHolder> {

    private Context context;
    /**
     * One URL for the whole list, so every message from the other speaker shows the same head.
     */
    private String headUrl;

    public AbcPracticeAdapter(Context context, @Nullable List<AbcListEntity> data, String headUrl) {
        super(R.layout.item_abc_practice_list, data);
        this.context = context;
        this.headUrl = headUrl;
    }

    @Override
    protected void convert(BaseViewHolder helper, AbcListEntity item) {
        LinearLayout otherLL = helper.getView(R.id.LL_other);
        LinearLayout meLL = helper.getView(R.id.LL_me);
        SimpleDraweeView otherHead = helper.getView(R.id.iv_head_abc_other);
        SimpleDraweeView meHead = helper.getView(R.id.iv_head_abc_me);
        ABCTimeTextView otherContent = helper.getView(R.id.contents_other);
        ABCTimeTextView meContent = helper.getView(R.id.contents_me);

        // An is_me of 0 puts the message on the other speaker's side; any other value puts it on
        // the user's side. Both layouts get a visibility on each bind so recycled rows don't show
        // both.
        if (item.is_me == 0) {
            otherLL.setVisibility(View.VISIBLE);
            meLL.setVisibility(View.GONE);
            // The image is loaded from headUrl on every bind of an other-speaker row.
            otherHead.setImageURI(headUrl);
            otherContent.setText(item.comment);
        } else {
            otherLL.setVisibility(View.GONE);
            meLL.setVisibility(View.VISIBLE);
            // Requires getUserInfo() to return a user when any row has is_me other than 0.
            meHead.setImageURI(OwnApplicationLike.getUserInfo(). avatar_url);
            meContent.setText(item.comment);
        }

    }
}
