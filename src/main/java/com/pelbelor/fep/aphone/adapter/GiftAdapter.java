/*
 * Shows gift images in a RecyclerView, where tapping a gift swaps its static image for an animated
 * one and tapping again swaps it back. The drawee view's tag holds that state: "start" while the
 * animated controller is set, and empty while it is static. Each bind sets the static image and
 * clears the tag. When another gift is tapped, notifyItemChanged rebinds the one tapped before it,
 * so that gift goes back to static.
 */
package com.pelbelor.fep.aphone.adapter;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelbelor.image.loader.ImageLoader;
import com.pelbelor.fep.aphone.entity.mclass.MyGiftEntity;
import com.pelbelor.gjyy.aphone.R;

import java.util.List;

public class GiftAdapter extends RecyclerView.Adapter {

    private Context context;
    List<MyGiftEntity> gifts;
    /**
     * Index of the last tapped gift, starting at 0; -1 is treated as no selection.
     */
    private int selectedIndex = 0;

    public GiftAdapter(Context context, List<MyGiftEntity> gifts) {
        this.context = context;
        this.gifts = gifts;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return createGiftHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindGift((GiftViewHolder) holder, position);
    }

    public GiftViewHolder createGiftHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(context).inflate(R.layout.gift_item, parent, false);
        return new GiftViewHolder(view);
    }

    public void bindGift(final GiftViewHolder holder, final int position) {
        final MyGiftEntity gift = gifts.get(position);
        holder.giftIcon.setImageURI(ImageLoader.toUri(gift.image_url));
        // Clearing the tag on bind makes a recycled or rebound view start in its static state.
        holder.giftIcon.setTag("");
        holder.giftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "start" means the animated image is set, so this tap goes back to the static
                // image.
                if ("start".equals(holder.giftIcon.getTag())) {
                    holder.giftIcon.setImageURI(ImageLoader.toUri(gift.image_url));
                    holder.giftIcon.setTag("");
                } else {
                    // A fresh controller plays the dynamic image on its own as soon as it loads.
                    AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setUri(ImageLoader.toUri(gift.dynamic_image_url))
                            .setAutoPlayAnimations(true)
                            .build();
                    holder.giftIcon.setController(controller);
                    holder.giftIcon.setTag("start");
                }
                // Rebinding the old selection resets it. With item 0 selected, tapping item 2
                // rebinds 0, which reloads its static image, and then selectedIndex becomes 2.
                if (selectedIndex != position && selectedIndex != -1) {
                    notifyItemChanged(selectedIndex);
                }
                selectedIndex = position;
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return gifts == null ? 0 : gifts.size();
    }

    static class GiftViewHolder extends RecyclerView.ViewHolder {

        @ViewInject(R.id.sd_gift_icon)
        SimpleDraweeView giftIcon;

        GiftViewHolder(View itemView) {
            super(itemView);
            ViewUtils.inject(this, itemView);
        }
    }

    /**
     * Starts the animatable, if there is one, once Fresco reports the final image as set.
     */
    ControllerListener animationListener = new BaseControllerListener() {

        @Override
        public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable animatable) {
            startAnimation(id, (ImageInfo) imageInfo, animatable);
        }

        public void startAnimation(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
            if (animatable != null) {
                animatable.start();
            }
        }
    };
}
