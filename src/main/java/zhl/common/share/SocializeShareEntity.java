package zhl.common.share;

import java.io.Serializable;

/**
 * 分享实体
 *
 */

public class SocializeShareEntity implements Serializable {
    /**
     * 图片地址
     */
    public String image_url;
    /**
     * 图片资源
     */
    public int drawable;
    /**
     * 标题
     */
    public String title;
    /**
     * 内容
     */
    public String content;
    /**
     * 网址
     */
    public String share_url;
    /**
     * 分享类型
     */
    public int type;
    /**
     * 分享配置类型 (1 QQ, 2 QQ空间, 3 微信, 4 朋友圈)
     */
    public int config_type;

}
