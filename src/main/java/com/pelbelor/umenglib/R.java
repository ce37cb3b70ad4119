package com.pelbelor.umenglib;

public final class R {
    public static final class anim {
        public static final int umeng_socialize_fade_in = 2130968638;
        public static final int umeng_socialize_fade_out = 2130968639;
        public static final int umeng_socialize_shareboard_animation_in = 2130968640;
        public static final int umeng_socialize_shareboard_animation_out = 2130968641;
        public static final int umeng_socialize_slide_in_from_bottom = 2130968642;
        public static final int umeng_socialize_slide_out_from_bottom = 2130968643;
    }

    public static final class color {
        public static final int umeng_socialize_color_group = 2131558700;
        public static final int umeng_socialize_comments_bg = 2131558701;
        public static final int umeng_socialize_divider = 2131558702;
        public static final int umeng_socialize_edit_bg = 2131558703;
        public static final int umeng_socialize_grid_divider_line = 2131558704;
        public static final int umeng_socialize_list_item_bgcolor = 2131558705;
        public static final int umeng_socialize_list_item_textcolor = 2131558706;
        public static final int umeng_socialize_shareactivity = 2131558707;
        public static final int umeng_socialize_shareactivitydefault = 2131558708;
        public static final int umeng_socialize_text_friends_list = 2131558709;
        public static final int umeng_socialize_text_share_content = 2131558710;
        public static final int umeng_socialize_text_time = 2131558711;
        public static final int umeng_socialize_text_title = 2131558712;
        public static final int umeng_socialize_text_ucenter = 2131558713;
        public static final int umeng_socialize_ucenter_bg = 2131558714;
        public static final int umeng_socialize_web_bg = 2131558715;
    }

    public static final class dimen {
        public static final int alphabet_size = 2131296368;
        public static final int umeng_socialize_pad_window_height = 2131296516;
        public static final int umeng_socialize_pad_window_width = 2131296517;
    }

    public static final class drawable {
        public static final int gradient = 2130837988;
        public static final int ic_launcher = 2130838168;
        public static final int sina_web_default = 2130838832;
        public static final int umeng_socialize_action_back = 2130838920;
        public static final int umeng_socialize_action_back_normal = 2130838921;
        public static final int umeng_socialize_action_back_selected = 2130838922;
        public static final int umeng_socialize_at_button = 2130838923;
        public static final int umeng_socialize_at_normal = 2130838924;
        public static final int umeng_socialize_at_selected = 2130838925;
        public static final int umeng_socialize_back_icon = 2130838926;
        public static final int umeng_socialize_bind_bg = 2130838927;
        public static final int umeng_socialize_btn_bg = 2130838928;
        public static final int umeng_socialize_button_blue = 2130838929;
        public static final int umeng_socialize_button_grey = 2130838930;
        public static final int umeng_socialize_button_grey_blue = 2130838931;
        public static final int umeng_socialize_button_login = 2130838932;
        public static final int umeng_socialize_button_login_normal = 2130838933;
        public static final int umeng_socialize_button_login_pressed = 2130838934;
        public static final int umeng_socialize_button_red = 2130838935;
        public static final int umeng_socialize_button_red_blue = 2130838936;
        public static final int umeng_socialize_button_white = 2130838937;
        public static final int umeng_socialize_button_white_blue = 2130838938;
        public static final int umeng_socialize_copy = 2130838939;
        public static final int umeng_socialize_copyurl = 2130838940;
        public static final int umeng_socialize_default_avatar = 2130838941;
        public static final int umeng_socialize_delete = 2130838942;
        public static final int umeng_socialize_douban_off = 2130838943;
        public static final int umeng_socialize_douban_on = 2130838944;
        public static final int umeng_socialize_edit_bg = 2130838945;
        public static final int umeng_socialize_facebook = 2130838946;
        public static final int umeng_socialize_fav = 2130838947;
        public static final int umeng_socialize_fetch_image = 2130838948;
        public static final int umeng_socialize_follow_check = 2130838949;
        public static final int umeng_socialize_follow_off = 2130838950;
        public static final int umeng_socialize_follow_on = 2130838951;
        public static final int umeng_socialize_google = 2130838952;
        public static final int umeng_socialize_light_bar_bg = 2130838953;
        public static final int umeng_socialize_light_bar_bg_pad = 2130838954;
        public static final int umeng_socialize_location_ic = 2130838955;
        public static final int umeng_socialize_location_off = 2130838956;
        public static final int umeng_socialize_location_on = 2130838957;
        public static final int umeng_socialize_menu_default = 2130838958;
        public static final int umeng_socialize_more = 2130838959;
        public static final int umeng_socialize_nav_bar_bg = 2130838960;
        public static final int umeng_socialize_nav_bar_bg_pad = 2130838961;
        public static final int umeng_socialize_oauth_check = 2130838962;
        public static final int umeng_socialize_oauth_check_off = 2130838963;
        public static final int umeng_socialize_oauth_check_on = 2130838964;
        public static final int umeng_socialize_qq = 2130838965;
        public static final int umeng_socialize_qq_off = 2130838966;
        public static final int umeng_socialize_qq_on = 2130838967;
        public static final int umeng_socialize_qzone = 2130838968;
        public static final int umeng_socialize_qzone_off = 2130838969;
        public static final int umeng_socialize_qzone_on = 2130838970;
        public static final int umeng_socialize_refersh = 2130838971;
        public static final int umeng_socialize_renren_off = 2130838972;
        public static final int umeng_socialize_renren_on = 2130838973;
        public static final int umeng_socialize_search_icon = 2130838974;
        public static final int umeng_socialize_shape_solid_black = 2130838975;
        public static final int umeng_socialize_shape_solid_grey = 2130838976;
        public static final int umeng_socialize_share_music = 2130838977;
        public static final int umeng_socialize_share_pic = 2130838978;
        public static final int umeng_socialize_share_to_button = 2130838979;
        public static final int umeng_socialize_share_transparent_corner = 2130838980;
        public static final int umeng_socialize_share_video = 2130838981;
        public static final int umeng_socialize_share_web = 2130838982;
        public static final int umeng_socialize_shareboard_item_background = 2130838983;
        public static final int umeng_socialize_sidebar_normal = 2130838984;
        public static final int umeng_socialize_sidebar_selected = 2130838985;
        public static final int umeng_socialize_sidebar_selector = 2130838986;
        public static final int umeng_socialize_sina = 2130838987;
        public static final int umeng_socialize_sina_off = 2130838988;
        public static final int umeng_socialize_sina_on = 2130838989;
        public static final int umeng_socialize_title_back_bt = 2130838990;
        public static final int umeng_socialize_title_back_bt_normal = 2130838991;
        public static final int umeng_socialize_title_back_bt_selected = 2130838992;
        public static final int umeng_socialize_title_right_bt = 2130838993;
        public static final int umeng_socialize_title_right_bt_normal = 2130838994;
        public static final int umeng_socialize_title_right_bt_selected = 2130838995;
        public static final int umeng_socialize_title_tab_button_left = 2130838996;
        public static final int umeng_socialize_title_tab_button_right = 2130838997;
        public static final int umeng_socialize_title_tab_left_normal = 2130838998;
        public static final int umeng_socialize_title_tab_left_pressed = 2130838999;
        public static final int umeng_socialize_title_tab_right_normal = 2130839000;
        public static final int umeng_socialize_title_tab_right_pressed = 2130839001;
        public static final int umeng_socialize_twitter = 2130839002;
        public static final int umeng_socialize_tx_off = 2130839003;
        public static final int umeng_socialize_tx_on = 2130839004;
        public static final int umeng_socialize_wechat = 2130839005;
        public static final int umeng_socialize_wechat_gray = 2130839006;
        public static final int umeng_socialize_window_shadow_pad = 2130839007;
        public static final int umeng_socialize_wxcircle = 2130839008;
        public static final int umeng_socialize_wxcircle_gray = 2130839009;
        public static final int umeng_socialize_x_button = 2130839010;
        public static final int wechat_fav = 2130839033;
    }

    public static final class id {
        public static final int progress_bar_parent = 2131691187;
        public static final int root = 2131690283;
        public static final int socialize_image_view = 2131691045;
        public static final int socialize_text_view = 2131691046;
        public static final int umeng_back = 2131691182;
        public static final int umeng_del = 2131691195;
        public static final int umeng_image_edge = 2131691192;
        public static final int umeng_share_btn = 2131691183;
        public static final int umeng_share_icon = 2131691193;
        public static final int umeng_socialize_alert_body = 2131691173;
        public static final int umeng_socialize_alert_button = 2131691175;
        public static final int umeng_socialize_alert_footer = 2131691174;
        public static final int umeng_socialize_follow = 2131691184;
        public static final int umeng_socialize_follow_check = 2131691185;
        public static final int umeng_socialize_full_alert_dialog_divider = 2131691179;
        public static final int umeng_socialize_full_alert_dialog_item_icon = 2131691176;
        public static final int umeng_socialize_full_alert_dialog_item_status = 2131691178;
        public static final int umeng_socialize_full_alert_dialog_item_text = 2131691177;
        public static final int umeng_socialize_share_bottom_area = 2131691191;
        public static final int umeng_socialize_share_edittext = 2131691189;
        public static final int umeng_socialize_share_titlebar = 2131691188;
        public static final int umeng_socialize_share_word_num = 2131691190;
        public static final int umeng_socialize_shareboard_image = 2131691196;
        public static final int umeng_socialize_shareboard_pltform_name = 2131691197;
        public static final int umeng_socialize_spinner_img = 2131691198;
        public static final int umeng_socialize_spinner_txt = 2131691199;
        public static final int umeng_socialize_tipinfo = 2131691172;
        public static final int umeng_socialize_titlebar = 2131691180;
        public static final int umeng_title = 2131691181;
        public static final int umeng_web_title = 2131691194;
        public static final int webView = 2131691186;
    }

    public static final class layout {
        public static final int socialize_share_menu_item = 2130903490;
        public static final int umeng_socialize_base_alert_dialog = 2130903529;
        public static final int umeng_socialize_base_alert_dialog_button = 2130903530;
        public static final int umeng_socialize_failed_load_page = 2130903531;
        public static final int umeng_socialize_full_alert_dialog_item = 2130903532;
        public static final int umeng_socialize_full_curtain = 2130903533;
        public static final int umeng_socialize_oauth_dialog = 2130903534;
        public static final int umeng_socialize_share = 2130903535;
        public static final int umeng_socialize_shareboard_item = 2130903536;
        public static final int umeng_socialize_simple_spinner_item = 2130903537;
    }

    public static final class string {
        public static final int app_name = 2131230785;
        public static final int umeng_example_home_btn_plus = 2131231054;
        public static final int umeng_socialize_cancel_btn_str = 2131231055;
        public static final int umeng_socialize_content_hint = 2131231056;
        public static final int umeng_socialize_female = 2131231057;
        public static final int umeng_socialize_mail = 2131231058;
        public static final int umeng_socialize_male = 2131231059;
        public static final int umeng_socialize_send_btn_str = 2131231060;
        public static final int umeng_socialize_share = 2131231061;
        public static final int umeng_socialize_sharetodouban = 2131231062;
        public static final int umeng_socialize_sharetolinkin = 2131231063;
        public static final int umeng_socialize_sharetorenren = 2131231064;
        public static final int umeng_socialize_sharetosina = 2131231065;
        public static final int umeng_socialize_sharetotencent = 2131231066;
        public static final int umeng_socialize_sharetotwitter = 2131231067;
        public static final int umeng_socialize_sina = 2131231068;
        public static final int umeng_socialize_sms = 2131231069;
        public static final int umeng_socialize_text_add_custom_platform = 2131231070;
        public static final int umeng_socialize_text_alipay_key = 2131231071;
        public static final int umeng_socialize_text_dingding_key = 2131231072;
        public static final int umeng_socialize_text_douban_key = 2131231073;
        public static final int umeng_socialize_text_dropbox_key = 2131231074;
        public static final int umeng_socialize_text_evernote_key = 2131231075;
        public static final int umeng_socialize_text_facebook_key = 2131231076;
        public static final int umeng_socialize_text_facebookmessager_key = 2131231077;
        public static final int umeng_socialize_text_flickr_key = 2131231078;
        public static final int umeng_socialize_text_foursquare_key = 2131231079;
        public static final int umeng_socialize_text_googleplus_key = 2131231080;
        public static final int umeng_socialize_text_instagram_key = 2131231081;
        public static final int umeng_socialize_text_kakao_key = 2131231082;
        public static final int umeng_socialize_text_laiwangdynamic_key = 2131231083;
        public static final int umeng_socialize_text_line_key = 2131231084;
        public static final int umeng_socialize_text_linkedin_key = 2131231085;
        public static final int umeng_socialize_text_more_key = 2131231086;
        public static final int umeng_socialize_text_pinterest_key = 2131231087;
        public static final int umeng_socialize_text_pocket_key = 2131231088;
        public static final int umeng_socialize_text_qq_key = 2131231089;
        public static final int umeng_socialize_text_qq_zone_key = 2131231090;
        public static final int umeng_socialize_text_renren_key = 2131231091;
        public static final int umeng_socialize_text_sina_key = 2131231092;
        public static final int umeng_socialize_text_tencent_key = 2131231093;
        public static final int umeng_socialize_text_tumblr_key = 2131231094;
        public static final int umeng_socialize_text_twitter_key = 2131231095;
        public static final int umeng_socialize_text_vkontakte_key = 2131231096;
        public static final int umeng_socialize_text_waitting_share = 2131231097;
        public static final int umeng_socialize_text_weixin_circle_key = 2131231098;
        public static final int umeng_socialize_text_weixin_fav_key = 2131231099;
        public static final int umeng_socialize_text_weixin_key = 2131231100;
        public static final int umeng_socialize_text_wenxin_fav = 2131231101;
        public static final int umeng_socialize_text_whatsapp_key = 2131231102;
        public static final int umeng_socialize_text_ydnote_key = 2131231103;
        public static final int umeng_socialize_text_yixin_key = 2131231104;
        public static final int umeng_socialize_text_yixincircle_key = 2131231105;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131361804;
        public static final int AppTheme = 2131361948;
        public static final int Theme_UMDefault = 2131362109;
        public static final int Theme_UMDialog = 2131362110;
        public static final int ACPLDialog = 2131361940;
        public static final int umeng_socialize_action_bar_item_im = 2131362423;
        public static final int umeng_socialize_action_bar_item_tv = 2131362424;
        public static final int umeng_socialize_action_bar_itemlayout = 2131362425;
        public static final int umeng_socialize_divider = 2131362426;
        public static final int umeng_socialize_edit_padding = 2131362427;
        public static final int umeng_socialize_list_item = 2131362428;
        public static final int umeng_socialize_popup_dialog = 2131362429;
    }
}
