/*
 * Shows search results as rows with Chinese text, English text, a picture loaded from the entry's
 * word_url, and a sound icon, on top of BaseRecyclerAdapter. Holders get their fields filled by
 * xUtils ViewUtils.inject from the @ViewInject ids.
 */
package com.pelbelor.fep.aphone.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.entity.SearchWordEntity;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;

/**
 * 搜索单词列表
 */
public class SearchWordAdapter extends BaseRecyclerAdapter<SearchWordEntity, SearchWordAdapter.SearchWordViewHolder> {

    /**
     * 创建视图持有者
     */
    @Override
    public SearchWordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView adds the row itself.
        View itemView = inflater.inflate(R.layout.search_word_item, parent, false);
        SearchWordViewHolder vh = new SearchWordViewHolder(itemView);

        return vh;
    }

    /**
     * 绑定单词显示
     */
    @Override
    public void bindItem(SearchWordViewHolder viewHolder, SearchWordEntity entity, int position) {
        viewHolder.cnText.setText(entity.text_cn);
        viewHolder.enText.setText(entity.text_en);
        viewHolder.icon.setImageURI(ImageLoader.toUri(entity.word_url));

        // The sound icon's drawable must be an AnimationDrawable, or this cast fails.
        AnimationDrawable animationDrawable =
                (AnimationDrawable) viewHolder.soundIcon.getDrawable();
        // A recycled row may still be playing the animation from its previous word, so binding
        // stops it and shows frame 0.
        animationDrawable.stop();
        animationDrawable.selectDrawable(0);
    }

    public SearchWordAdapter(Context context) {
        super(context);
    }


    public static class SearchWordViewHolder extends RecyclerView.ViewHolder {
        @ViewInject(R.id.tv_word_Icon) SimpleDraweeView icon;
        @ViewInject(R.id.tv_cn) TextView cnText;
        @ViewInject(R.id.tv_en) TextView enText;
        @ViewInject(R.id.iv_sound) public ImageView soundIcon;

        public SearchWordViewHolder(View itemView) {
            super(itemView);
            ViewUtils.inject(this, itemView);
        }
    }
}
