/*
 * Builds Umeng ShareAction objects from SocializeShareEntity values and either opens the share
 * board (open) or sends straight to one platform (share). Each entity becomes share content
 * through buildContent, which picks image-only content or a web link (buildMedia) with an optional
 * thumbnail (buildImage). List-based methods give each platform its own content through
 * applyContentsByType, keyed by the entity's config_type. The board's buttons come from the fixed
 * platforms array or from mapping codes 1–4 to QQ, QZONE, WEIXIN and WEIXIN_CIRCLE. Every entry
 * point casts its Context to Activity. The set*Config methods store app keys in Umeng's global
 * PlatformConfig.
 */
package zhl.common.share;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.ArrayList;
import java.util.List;

import zhl.common.utils.DisplayUtils;

/**
 * 分享助手
 *
 */
public class ShareHelper {
    /**
     * 分享支持平台
     */
    public static final SHARE_MEDIA[] platforms = {
            SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN,
            SHARE_MEDIA.WEIXIN_CIRCLE};
    /**
     * Shared callback for every method that takes no listener; success, failure and cancel are
     * logged at error level with the platform name, and the start event is ignored.
     */
    private static UMShareListener defaultListener = new UMShareListener() {

        @Override
        public void onStart(SHARE_MEDIA platform) {


        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Log.e("分享", platform.toString() + "分享成功");
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable error) {
            Log.e("分享", platform.toString() + "分享失败");
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Log.e("分享", platform.toString() + "分享取消");
        }

    };

    /**
     * 设置微信安全码
     */
    public static void setWeixinConfig(String appId, String appSecret) {
        // Stored globally in PlatformConfig, so it must run before any WeChat share that needs
        // these keys.
        PlatformConfig.setWeixin(appId, appSecret);
    }

    /**
     * 设置QQ空间安全码
     */
    public static void setQQZoneConfig(String appId, String appKey) {
        PlatformConfig.setQQZone(appId, appKey);
    }

    /**
     * 设置微博安全码
     */
    public static void setSinaWeiboConfig(String appId, String appKey, String redirectUrl) {
        PlatformConfig.setSinaWeibo(appId, appKey, redirectUrl);
    }

    /**
     * 集合对象分享
     */
    public static void shareList(List<SocializeShareEntity> shareEntities,
                                 Context context) {
        // The cast means context must be an Activity; any other Context throws ClassCastException.
        // The board offers only the four platforms in the platforms array.
        ShareAction shareAction = new ShareAction((Activity) context)
                .setDisplayList(platforms).setCallback(defaultListener);
        // shareEntities must hold at least one entity, because applyContentsByType reads index 0
        // unconditionally.
        applyContentsByType(shareEntities, shareAction, (Activity) context);

        // open() only shows the board; the user picks a platform, and defaultListener then
        // receives the outcome for that platform.
        shareAction.open();
    }


    /**
     * 单独平台分享
     */
    public static void shareEntity(SocializeShareEntity shareEntity,
                                   Context context) {
        ShareAction shareAction = new ShareAction((Activity) context)
                .setDisplayList(platforms).setCallback(defaultListener);
        // A single content item is built from the one entity and used for whichever platform the
        // user picks.
        shareAction.setContentList(buildContent(shareEntity, (Activity) context));
        shareAction.open();
    }

    /**
     * 单独平台分享
     */
    public static void shareEntityWithListener(
            SocializeShareEntity shareEntity, Context context,
            UMShareListener
                    listener) {
        ShareAction shareAction = new ShareAction((Activity) context)
                .setDisplayList(platforms).setCallback(listener);
        shareAction.setContentList(buildContent(shareEntity, (Activity) context));
        shareAction.open();
    }

    /**
     * 分享到指定平台
     */
    public static void shareEntityToPlatforms(
            SocializeShareEntity shareEntity, int[] platforms, Context context,
            UMShareListener
                    listener) {
        // The display list is not taken from the platforms field here; it is set below from the
        // caller's numeric ids.
        ShareAction shareAction = new ShareAction((Activity) context)
                .setCallback(listener);
        shareAction.setContentList(buildContent(shareEntity, (Activity) context));
        // Ids are mapped in order and unknown ids are dropped, e.g. {3, 9, 1} gives a board with
        // WEIXIN then QQ.
        shareAction.setDisplayList(toPlatformArrayFromIds(platforms));
        shareAction.open();
    }

    /**
     * 集合对象分享
     */
    public static void shareListWithListener(
            List<SocializeShareEntity> shareEntities,
            final Context context,
            UMShareListener listener) {
        ShareAction shareAction = new ShareAction((Activity) context)
                .setDisplayList(platforms).setCallback(listener);
        applyContentsByType(shareEntities, shareAction, (Activity) context);
        shareAction.open();
    }

    /**
     * 单个平台分享
     */
    public static void shareEntityToPlatform(
            SocializeShareEntity shareEntity, SHARE_MEDIA platform,
            Context context) {
        // Same as shareEntityToPlatformWithListener, with results going to the logging
        // defaultListener.
        shareEntityToPlatformWithListener(shareEntity, platform, context,
                defaultListener);
    }

    /**
     * 单个平台分享
     */
    public static void shareEntityToPlatformWithListener(
            SocializeShareEntity shareEntity, SHARE_MEDIA platform,
            Context context,
            UMShareListener listener) {

        // No board is shown: share() sends to the given platform at once. Media always comes from
        // buildMedia, so even an image-only entity goes out as a web link, unlike in buildContent.
        new ShareAction((Activity) context)
                .setPlatform(platform)
                .withMedia(buildMedia(context, shareEntity)).setCallback(listener)
                .share();
    }

    /**
     * 自定义平台分享
     */
    public static void shareListWithDisplay(
            List<SocializeShareEntity> shareEntities, Context context,
            UMShareListener
                    listener) {
        // The content list and the buttons both come from the same entities, so only platforms
        // that have an entity with config_type 1–4 appear on the board.
        ShareAction shareAction = new ShareAction((Activity) context)
                .setCallback(listener);
        applyContentsByType(shareEntities, shareAction, (Activity) context);
        shareAction.setDisplayList(toPlatformArray(shareEntities));
        shareAction.open();
    }

    // 转换分享平台
    private static SHARE_MEDIA[] toPlatformArray(
            List<SocializeShareEntity> shareEntities) {
        // Keeps list order. Codes outside 1–4 add nothing, and repeated codes add repeated
        // platforms, e.g. types [3, 0, 3] give [WEIXIN, WEIXIN].
        List<SHARE_MEDIA> platforms = new ArrayList<SHARE_MEDIA>();

        for (SocializeShareEntity entity : shareEntities) {
            switch (entity.config_type) {
                case 1:
                    platforms.add(SHARE_MEDIA.QQ);
                    break;
                case 2:
                    platforms.add(SHARE_MEDIA.QZONE);
                    break;
                case 3:
                    platforms.add(SHARE_MEDIA.WEIXIN);
                    break;
                case 4:
                    platforms.add(SHARE_MEDIA.WEIXIN_CIRCLE);
                    break;
            }
        }
        // Copies into an array of exactly the matched count; it is empty when no entity has a
        // known code.
        SHARE_MEDIA[] platfromArray = new SHARE_MEDIA[platforms.size()];
        for (int i = 0; i < platforms.size(); i++) {
            platfromArray[i] = platforms.get(i);
        }

        return platfromArray;
    }

    // 转换分享平台
    private static SHARE_MEDIA[] toPlatformArrayFromIds(int[] ids) {
        // Same 1–4 mapping as toPlatformArray, applied to raw ids rather than entity fields.
        List<SHARE_MEDIA> platforms = new ArrayList<SHARE_MEDIA>();

        for (int id : ids) {
            switch (id) {
                case 1:
                    platforms.add(SHARE_MEDIA.QQ);
                    break;
                case 2:
                    platforms.add(SHARE_MEDIA.QZONE);
                    break;
                case 3:
                    platforms.add(SHARE_MEDIA.WEIXIN);
                    break;
                case 4:
                    platforms.add(SHARE_MEDIA.WEIXIN_CIRCLE);
                    break;
            }
        }
        SHARE_MEDIA[] platfromArray = new SHARE_MEDIA[platforms.size()];
        for (int i = 0; i < platforms.size(); i++) {
            platfromArray[i] = platforms.get(i);
        }

        return platfromArray;
    }

    // 按类型修改分享内容
    private static void applyContentsByType(
            List<SocializeShareEntity> shareEntities, ShareAction shareAction, Activity activity) {
        ShareContent shareContent = null;
        // The first entity's content is the fallback for every code that has no entity. An empty
        // list throws IndexOutOfBoundsException here.
        ShareContent shareContent1 = buildContent(shareEntities.get(0), activity);
        ShareContent shareContent2 = null;
        ShareContent shareContent3 = null;
        ShareContent shareContent4 = null;

        // When several entities share a config_type, the last one wins, because each match
        // overwrites its slot.
        for (int i = 0; i < shareEntities.size(); i++) {
            if (shareEntities.get(i).config_type == 1) {

                shareContent4 = (buildContent(shareEntities.get(i), activity));

            } else if (shareEntities.get(i).config_type == 2) {
                shareContent3 = (buildContent(shareEntities.get(i), activity));
            } else if (shareEntities.get(i).config_type == 3) {
                shareContent2 = (buildContent(shareEntities.get(i), activity));
            } else if (shareEntities.get(i).config_type == 4) {
                shareContent = (buildContent(shareEntities.get(i), activity));
            }

        }

        // Exactly four items are always passed, in the order of config_type 3, 4, 1, 2, and any
        // missing one is filled with the first entity's content. For example, entities [A type 1,
        // B type 3] give B, A, A, A.
        shareAction.setContentList((shareContent2 == null ? shareContent1 : shareContent2),
                (shareContent == null ? shareContent1 : shareContent),
                (shareContent4 == null ? shareContent1 : shareContent4),
                (shareContent3 == null ? shareContent1 : shareContent3));
    }

    /**
     * Precondition: shareEntity and activity are non-null, since buildImage and buildMedia
     * dereference the entity's fields.
     */
    private static ShareContent buildContent(SocializeShareEntity shareEntity, Activity activity) {
        ShareContent shareContent = new ShareContent();
        // Image-only content is chosen only when share_url is empty and image_url is not. Every
        // other case, including both being empty, becomes a web link.
        if (TextUtils.isEmpty(shareEntity.share_url)
                && !TextUtils.isEmpty(shareEntity.image_url)) {
            shareContent.mMedia = (buildImage(activity, shareEntity));
        } else {
            shareContent.mMedia = (buildMedia(activity, shareEntity));
        }
        return shareContent;
    }

    // 转换网址分享
    private static UMWeb buildMedia(Context context,
                                             SocializeShareEntity shareEntity) {
        // Title and description come straight from the entity. The thumbnail is attached only when
        // buildImage found an image source.
        UMWeb media = new UMWeb(
                shareEntity.share_url);
        media.setTitle(shareEntity.title);
        media.setDescription(shareEntity.content);
        UMImage image = buildImage(context, shareEntity);
        if (image != null) {
            media.setThumb(image);
        }
        return media;
    }

    // 转换图片分享
    private static UMImage buildImage(Context context,
                                             SocializeShareEntity shareEntity) {
        // image_url takes priority over drawable. The result is null when neither yields an image.
        UMImage image = null;
        if (!DisplayUtils.isEmpty(shareEntity.image_url)) {
            //网络图片 直接显示
            if (shareEntity.image_url.contains("http://") || shareEntity.image_url.contains("https://")) {
                image = new UMImage(context, shareEntity.image_url);
            } else {
                //base64格式的图片要转换
                String strings[] = shareEntity.image_url.split(",");
                // Other text is split on commas. When there is a comma, the second segment is
                // passed to b_2.a and the returned bytes become the image, e.g. "head,body" uses
                // "body".
                if (strings.length > 1) {
                    byte output[] = com.umeng.socialize.net.c.b_2.a(strings[1]);
                    image = new UMImage(context, output);

                } else if (strings.length == 1) {
                    // With no comma, the whole string is passed. A string made only of commas
                    // splits into zero parts and leaves image null.
                    byte output[] = com.umeng.socialize.net.c.b_2.a(strings[0]);
                    image = new UMImage(context, output);

                }
            }


        } else if (!DisplayUtils.isEmpty((Object) shareEntity.drawable)) {
            // drawable is boxed to Object for DisplayUtils.isEmpty; if it passes, the int is
            // handed to UMImage as a resource id.
            image = new UMImage(context, shareEntity.drawable);
        }
        return image;
    }

}
