/*
 * Renders hobby tags as rounded white chips for a flow layout, each with a text color drawn at
 * random from a fixed palette of seven resource colors. getView picks the color and stores it in
 * the view's tag. onSelected and unSelected read that tag back to swap roles: when selected, the
 * background is filled with the color and the text turns white, and when deselected this is
 * reversed. Because the choice is made inside getView, a chip gets a new color every time its view
 * is rebuilt, and two chips can share a color.
 */
package com.pelbelor.fep.aphone.hobbytag;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelbelor.fep.aphone.entity.me.HobbyTagEntity;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.pelbelor.fep.aphone.util.CommonUtils;
import com.pelbelor.gjyy.aphone.R;

import java.util.List;
import java.util.Random;

/**
 * 兴趣爱好
 */

public class RandomColorTagAdapter extends TagAdapter<HobbyTagEntity> {
    /**
     * 1dp 对应的像素值
     */
    private int spacing;
    private final Random random;
    private Context context;
    private final int[] colors;

    public RandomColorTagAdapter(List<HobbyTagEntity> data, Context context) {
        super(data);
        spacing = CommonUtils.dpToPx(context, 1);
        this.context = context;
        // The palette is resolved once to color ints, and its length bounds the random index.
        colors = new int[]{ContextCompat.getColor(context, R.color.tag_purple),
                ContextCompat.getColor(context, R.color.tag_green_light),
                ContextCompat.getColor(context, R.color.tag_pink_light),
                ContextCompat.getColor(context, R.color.tag_green_dark),
                ContextCompat.getColor(context, R.color.tag_pink_dark),
                ContextCompat.getColor(context, R.color.tag_grey),
                ContextCompat.getColor(context, R.color.tag_blue)};
        random = new Random();
    }

    @Override
    public View getView(FlowLayout holder, int position, HobbyTagEntity item) {
        TextView textView = createTextView(item.tag_name, spacing);
        // nextInt(7) yields 0 to 6, so every index is in range; for example, 3 picks
        // tag_green_dark.
        int textColor = colors[random.nextInt(colors.length)];
        textView.setTextColor(textColor);
        // The tag is the only record of the chip's color; the selection callbacks unbox it and
        // depend on it being set here.
        textView.setTag(textColor);
        return textView;
    }

    /**
     * 选中
     */
    @Override
    public void onSelected(int position, View view) {
        super.onSelected(position, view);
        TextView textView = (TextView) view;
        int textColor = (int) textView.getTag();
        ((GradientDrawable) textView.getBackground()).setColor(textColor);
        textView.setTextColor(Color.WHITE);
    }

    /**
     * 取消选中
     */
    @Override
    public void unSelected(int position, View view) {
        super.unSelected(position, view);
        TextView textView = (TextView) view;
        int textColor = (int) textView.getTag();
        ((GradientDrawable) textView.getBackground()).setColor(Color.WHITE);
        textView.setTextColor(textColor);
    }

    @NonNull
    private TextView createTextView(String text, int spacing) {
        TextView textView = new TextView(context);
        textView.setText(text);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, spacing * 12, spacing * 10);
        textView.setLayoutParams(params);
        // The mutate() call on the next line detaches this chip's background from other views
        // loaded from the same shape resource, so each chip's later fill changes stay its own.
        textView.setBackgroundResource(R.drawable.shape_white_corners_6);
        ((GradientDrawable) textView.getBackground().mutate()).setColor(Color.WHITE);
        textView.setPadding(spacing * 18, spacing * 12, spacing * 18, spacing * 12); //设置TextView的padding
        textView.setTextSize(15);
        return textView;
    }
}
