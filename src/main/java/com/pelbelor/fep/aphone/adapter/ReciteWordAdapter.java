/*
 * Binds word-study rows, each with its Chinese and English text, a picture loaded through
 * ImageLoader and a speaker icon. The clip's URL rides on the speaker icon as its tag, and the
 * icon field is public, so code that has only the view can find which clip to play. Each bind
 * stops the icon's frame animation and shows its first frame, so a recycled row never shows a
 * sound that is still playing. The highlight flag and playingPosition are state set from outside.
 * playRowAnim plays a scale animation on a row and clears playingPosition.
 */
package com.pelbelor.fep.aphone.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.entity.ReciteWordEntity;
import com.pelbelor.fep.aphone.ui.normal.TextView;
import com.pelbelor.gjyy.aphone.R;

public class ReciteWordAdapter extends BaseListAdapter {

    /**
     * Changed only through setHighlight.
     */
    private boolean highlight = false;

    /**
     * Loaded once in the constructor, so every row shares this Animation instance.
     */
    private final Animation scaleAnim;

    /**
     * -1 means no row is marked as playing; playRowAnim puts it back to -1 after animating.
     */
    public int playingPosition = -1;

    @Override
    public void bindItem(ItemViewHolder holder, Object item, int position, View view) {
        bindItem((ViewHolder) holder, (ReciteWordEntity) item, position, view);
    }

    @Override
    public ItemViewHolder createViewHolder(View convertView) {
        return createHolder(convertView);
    }

    public ReciteWordAdapter(Context context) {
        super(context);
        scaleAnim = AnimationUtils.loadAnimation(context, R.anim.scale_anim);
    }

    @Override
    public int getLayoutId() {
        return R.layout.study_tools_list_item;
    }

    public ViewHolder createHolder(View view) {
        return new ViewHolder(view);
    }

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }

    public void bindItem(ViewHolder holder, ReciteWordEntity item, int position, View convertView) {
        holder.cnText.setText(item.chinese_text);
        holder.enText.setText(item.english_text);
        ImageLoader.display(holder.icon, ImageLoader.toUri(item.image_url));

        // The tag is replaced on every bind, so a recycled icon always carries the current row's
        // URL.
        holder.soundIcon.setTag(item.audio_url);

        // The icon's drawable must be an AnimationDrawable or the cast throws; stop plus
        // selectDrawable(0) returns it to its resting frame.
        AnimationDrawable ad =(AnimationDrawable)holder.soundIcon.getDrawable();
        ad.stop();
        ad.selectDrawable(0);
    }

    /**
     * Fields are filled by ViewUtils.inject from ids in study_tools_list_item.
     */
    public static class ViewHolder extends ItemViewHolder {
        public View rootView;
        @ViewInject(R.id.tv_cn)
        TextView cnText;
        @ViewInject(R.id.tv_en)
        TextView enText;
        @ViewInject(R.id.sdv_icon)
        SimpleDraweeView icon;
        @ViewInject(R.id.iv_sound)
        public ImageView soundIcon;

        public ViewHolder(View rootView) {
            super(rootView);
            ViewUtils.inject(this, rootView);
            this.rootView = rootView;
        }
    }

    /**
     * Nothing happens unless needNotify is true; then the whole row scales and the playing mark is
     * cleared.
     */
    private void playRowAnim(ViewHolder holder, boolean needNotify) {
        if (needNotify) {
            holder.rootView.startAnimation(scaleAnim);
            playingPosition = -1;
        }
    }
}
