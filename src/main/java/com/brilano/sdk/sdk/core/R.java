package com.brilano.sdk.sdk.core;

/**
 * External R file needed by the project.
 */

public final class R {
    private R() {
    }

    /**
     * Color definition
     */
    public static final class color {

        public static final int brilano_color_40000000 = 0x7f0601c5;
        public static final int brilano_color_73000000 = 0x7f0601c6;
        public static final int brilano_color_99000000 = 0x7f0601c7;
        public static final int brilano_color_999999 = 0x7f0601c8;
        public static final int brilano_color__confirm_dialog_continue = 0x7f0601c9;
        public static final int brilano_color_cccccc = 0x7f0601ca;
        public static final int brilano_color_confirm_dialog_line = 0x7f0601cb;
        public static final int brilano_color_cta_text = 0x7f0601cc;
        public static final int brilano_color_d9ffffff = 0x7f0601cd;
        public static final int brilano_color_ff000000 = 0x7f0601ce;
        public static final int brilano_color_red_packet_glod = 0x7f0601cf;
        public static final int brilano_color_red_packet_glod2 = 0x7f0601d0;
        public static final int brilano_color_reload_button = 0x7f0601d1;
        public static final int brilano_color_spread = 0x7f0601d2;
        public static final int brilano_dailog_background_color = 0x7f0601d3;
        public static final int brilano_splash_background_color = 0x7f0601d4;
        public static final int brilano_splash_cta_color_single = 0x7f0601d5;

        private color() {
        }
    }

    /**
     * Dimension definition.
     */
    public static final class dimen {

        public static final int brilano_myoffer_ad_choice_margin_bottom = 0x7f07030f;
        public static final int brilano_myoffer_ad_choice_margin_right = 0x7f070310;
        public static final int brilano_myoffer_ad_choice_margin_right_media_view = 0x7f070311;
        public static final int brilano_myoffer_banner_ad_logo_height = 0x7f070312;
        public static final int brilano_myoffer_banner_ad_logo_height_l = 0x7f070313;
        public static final int brilano_myoffer_banner_ad_logo_height_s = 0x7f070314;
        public static final int brilano_myoffer_banner_ad_logo_height_xs = 0x7f070315;
        public static final int brilano_myoffer_banner_ad_logo_width = 0x7f070316;
        public static final int brilano_myoffer_banner_ad_logo_width_l = 0x7f070317;
        public static final int brilano_myoffer_banner_ad_logo_width_s = 0x7f070318;
        public static final int brilano_myoffer_banner_ad_logo_width_xs = 0x7f070319;
        public static final int brilano_myoffer_half_screen_button_size = 0x7f07031a;
        public static final int brilano_myoffer_half_screen_desc_size_landscape = 0x7f07031b;
        public static final int brilano_myoffer_half_screen_desc_size_portrait = 0x7f07031c;
        public static final int brilano_myoffer_half_screen_feedback_button_padding_left_right = 0x7f07031d;
        public static final int brilano_myoffer_half_screen_feedback_button_padding_top_bottom = 0x7f07031e;
        public static final int brilano_myoffer_half_screen_icon_size = 0x7f07031f;
        public static final int brilano_myoffer_half_screen_title_size_landscape = 0x7f070320;
        public static final int brilano_myoffer_half_screen_title_size_portrait = 0x7f070321;
        public static final int brilano_myoffer_landscape_banner_cta_max_width = 0x7f070322;
        public static final int brilano_myoffer_landscape_banner_cta_padding_horizontal = 0x7f070323;
        public static final int brilano_myoffer_normal_ad_logo_height = 0x7f070324;
        public static final int brilano_myoffer_normal_ad_logo_width = 0x7f070325;
        public static final int brilano_myoffer_panel_text_size_large = 0x7f070326;
        public static final int brilano_myoffer_panel_text_size_middle = 0x7f070327;
        public static final int brilano_myoffer_panel_text_size_small = 0x7f070328;
        public static final int brilano_myoffer_splash_cta_height = 0x7f070329;
        public static final int brilano_myoffer_splash_cta_padding_horizontal = 0x7f07032a;
        public static final int brilano_myoffer_splash_cta_padding_horizontal_v2 = 0x7f07032b;
        public static final int brilano_myoffer_splash_cta_text_size = 0x7f07032c;
        public static final int brilano_myoffer_spread_max_distance_large = 0x7f07032d;
        public static final int brilano_myoffer_spread_max_distance_normal = 0x7f07032e;
        public static final int brilano_myoffer_template_margin_bottom = 0x7f07032f;
        public static final int brilano_myoffer_template_margin_white = 0x7f070330;

        private dimen() {
        }
    }

    /**
     * Drawable definition.
     */
    public static final class drawable {
        public static final int brilano_browser_close_icon = 0x7f0803f7;
        public static final int brilano_core_blue_corner_button_bg = 0x7f0803f8;
        public static final int brilano_core_icon_close = 0x7f0803f9;
        public static final int brilano_core_loading = 0x7f0803fa;
        public static final int brilano_core_warn_icon = 0x7f0803fb;
        public static final int brilano_interstitial_loading_default = 0x7f0803fc;
        public static final int brilano_myoffer_ad_logo_default = 0x7f0803fd;
        public static final int brilano_myoffer_arrow_down_v2 = 0x7f0803fe;
        public static final int brilano_myoffer_base_close_icon = 0x7f0803ff;
        public static final int brilano_myoffer_bg_banner = 0x7f080400;
        public static final int brilano_myoffer_bg_banner_native = 0x7f080401;
        public static final int brilano_myoffer_bg_btn_cta_banner_radius_24 = 0x7f080402;
        public static final int brilano_myoffer_bg_circle_white = 0x7f080403;
        public static final int brilano_myoffer_bg_feedback_button = 0x7f080404;
        public static final int brilano_myoffer_bg_shake_thumb_hint = 0x7f080405;
        public static final int brilano_myoffer_close_icon = 0x7f080406;
        public static final int brilano_myoffer_feedback_icon = 0x7f080407;
        public static final int brilano_myoffer_finger_white_v1 = 0x7f080408;
        public static final int brilano_myoffer_half_screen_bg_feedback_normal = 0x7f080409;
        public static final int brilano_myoffer_half_screen_bg_feedback_pressed = 0x7f08040a;
        public static final int brilano_myoffer_invalid_button_shape = 0x7f08040b;
        public static final int brilano_myoffer_left_white_arrow = 0x7f08040c;
        public static final int brilano_myoffer_native_bg_desc = 0x7f08040d;
        public static final int brilano_myoffer_panel_textview_banner = 0x7f08040e;
        public static final int brilano_myoffer_shake_icon = 0x7f08040f;
        public static final int brilano_myoffer_splash_ad_label_bg = 0x7f080410;
        public static final int brilano_myoffer_splash_bg_info = 0x7f080411;
        public static final int brilano_myoffer_splash_bg_rectangle_btn_cta_asseblem = 0x7f080412;
        public static final int brilano_myoffer_splash_bg_skip = 0x7f080413;
        public static final int brilano_myoffer_video_mute_icon = 0x7f080414;
        public static final int brilano_myoffer_video_mute_v2 = 0x7f080415;
        public static final int brilano_myoffer_video_no_mute_v2 = 0x7f080416;
        public static final int brilano_player_view_placeholder_icon = 0x7f080417;

        private drawable() {
        }
    }

    /**
     * Id definition.
     */
    public static final class id {
        public static final int brilano_base_media_ad_close = 0x7f0a061b;
        public static final int brilano_base_media_view_content = 0x7f0a061c;
        public static final int brilano_gdpr_btn_area = 0x7f0a061d;
        public static final int brilano_interstitial_iv_loading = 0x7f0a061e;
        public static final int brilano_interstitial_tv_loading = 0x7f0a061f;
        public static final int brilano_ll_title_desc = 0x7f0a0620;
        public static final int brilano_myoffer_ad_lable = 0x7f0a0621;
        public static final int brilano_myoffer_ad_local_logo = 0x7f0a0622;
        public static final int brilano_myoffer_ad_logo = 0x7f0a0623;
        public static final int brilano_myoffer_ad_logo_container = 0x7f0a0624;
        public static final int brilano_myoffer_banner_ad_desc = 0x7f0a0625;
        public static final int brilano_myoffer_banner_ad_from = 0x7f0a0626;
        public static final int brilano_myoffer_banner_ad_install_btn = 0x7f0a0627;
        public static final int brilano_myoffer_banner_ad_logo_container = 0x7f0a0628;
        public static final int brilano_myoffer_banner_ad_title = 0x7f0a0629;
        public static final int brilano_myoffer_banner_center_line = 0x7f0a062a;
        public static final int brilano_myoffer_banner_center_line2 = 0x7f0a062b;
        public static final int brilano_myoffer_banner_close = 0x7f0a062c;
        public static final int brilano_myoffer_banner_desc = 0x7f0a062d;
        public static final int brilano_myoffer_banner_icon = 0x7f0a062e;
        public static final int brilano_myoffer_banner_icon_container = 0x7f0a062f;
        public static final int brilano_myoffer_banner_root = 0x7f0a0630;
        public static final int brilano_myoffer_banner_self_ad_logo = 0x7f0a0631;
        public static final int brilano_myoffer_banner_self_ad_logo_label = 0x7f0a0632;
        public static final int brilano_myoffer_banner_template_view = 0x7f0a0633;
        public static final int brilano_myoffer_banner_view_id = 0x7f0a0634;
        public static final int brilano_myoffer_btn_close_id = 0x7f0a0635;
        public static final int brilano_myoffer_btn_close_shade_id = 0x7f0a0636;
        public static final int brilano_myoffer_btn_mute_id = 0x7f0a0637;
        public static final int brilano_myoffer_button_group = 0x7f0a0638;
        public static final int brilano_myoffer_center_line1 = 0x7f0a0639;
        public static final int brilano_myoffer_center_line2 = 0x7f0a063a;
        public static final int brilano_myoffer_count_down_view_id = 0x7f0a063b;
        public static final int brilano_myoffer_feedback_ll_id = 0x7f0a063c;
        public static final int brilano_myoffer_fl_invalid_btn = 0x7f0a063d;
        public static final int brilano_myoffer_four_element_container = 0x7f0a063e;
        public static final int brilano_myoffer_four_element_container_subinfo = 0x7f0a063f;
        public static final int brilano_myoffer_function_manage = 0x7f0a0640;
        public static final int brilano_myoffer_guide2click_container = 0x7f0a0641;
        public static final int brilano_myoffer_guide2click_mask = 0x7f0a0642;
        public static final int brilano_myoffer_guide_to_click_finger = 0x7f0a0643;
        public static final int brilano_myoffer_include_4_element = 0x7f0a0644;
        public static final int brilano_myoffer_invalid_btn = 0x7f0a0645;
        public static final int brilano_myoffer_iv_banner_icon = 0x7f0a0646;
        public static final int brilano_myoffer_ll_ad_mute = 0x7f0a0647;
        public static final int brilano_myoffer_ll_title_desc_container = 0x7f0a0648;
        public static final int brilano_myoffer_ll_top_content = 0x7f0a0649;
        public static final int brilano_myoffer_main_resouce_container = 0x7f0a064a;
        public static final int brilano_myoffer_media_ad_bg_blur = 0x7f0a064b;
        public static final int brilano_myoffer_media_ad_container = 0x7f0a064c;
        public static final int brilano_myoffer_media_ad_cta = 0x7f0a064d;
        public static final int brilano_myoffer_media_ad_cta_container = 0x7f0a064e;
        public static final int brilano_myoffer_media_ad_icon = 0x7f0a064f;
        public static final int brilano_myoffer_media_ad_main_image = 0x7f0a0650;
        public static final int brilano_myoffer_media_ad_main_image_container = 0x7f0a0651;
        public static final int brilano_myoffer_panel_cta_layout = 0x7f0a0652;
        public static final int brilano_myoffer_panel_view_blank = 0x7f0a0653;
        public static final int brilano_myoffer_permission_manage = 0x7f0a0654;
        public static final int brilano_myoffer_player_view_cover_icon_id = 0x7f0a0655;
        public static final int brilano_myoffer_player_view_cover_img_id = 0x7f0a0656;
        public static final int brilano_myoffer_player_view_id = 0x7f0a0657;
        public static final int brilano_myoffer_player_view_progress_bar_id = 0x7f0a0658;
        public static final int brilano_myoffer_privacy_agreement = 0x7f0a0659;
        public static final int brilano_myoffer_publisher_name = 0x7f0a065a;
        public static final int brilano_myoffer_rl = 0x7f0a065b;
        public static final int brilano_myoffer_rl_root = 0x7f0a065c;
        public static final int brilano_myoffer_rl_title = 0x7f0a065d;
        public static final int brilano_myoffer_splash_ad_bottom_container = 0x7f0a065e;
        public static final int brilano_myoffer_splash_ad_content_image_area = 0x7f0a065f;
        public static final int brilano_myoffer_splash_ad_cta_layout = 0x7f0a0660;
        public static final int brilano_myoffer_splash_ad_lable = 0x7f0a0661;
        public static final int brilano_myoffer_splash_ad_lable_area = 0x7f0a0662;
        public static final int brilano_myoffer_splash_ad_title = 0x7f0a0663;
        public static final int brilano_myoffer_splash_bg = 0x7f0a0664;
        public static final int brilano_myoffer_splash_desc = 0x7f0a0665;
        public static final int brilano_myoffer_splash_icon = 0x7f0a0666;
        public static final int brilano_myoffer_splash_skip = 0x7f0a0667;
        public static final int brilano_myoffer_splash_skip_area = 0x7f0a0668;
        public static final int brilano_myoffer_splash_skip_shade_area = 0x7f0a0669;
        public static final int brilano_myoffer_template_bg_desc = 0x7f0a066a;
        public static final int brilano_myoffer_title_desc = 0x7f0a066b;
        public static final int brilano_myoffer_tv_banner_desc = 0x7f0a066c;
        public static final int brilano_myoffer_tv_banner_title = 0x7f0a066d;
        public static final int brilano_myoffer_tv_reward_tip = 0x7f0a066e;
        public static final int brilano_myoffer_version_name = 0x7f0a066f;
        public static final int brilano_myoffer_wave_anim_image = 0x7f0a0670;
        public static final int brilano_myoffer_wave_anim_image2 = 0x7f0a0671;
        public static final int brilano_policy_agree_view = 0x7f0a0672;
        public static final int brilano_policy_content_view = 0x7f0a0673;
        public static final int brilano_policy_loading_view = 0x7f0a0674;
        public static final int brilano_policy_reject_view = 0x7f0a0675;
        public static final int brilano_policy_webview_area = 0x7f0a0676;
        public static final int brilano_tips = 0x7f0a0677;
        public static final int brilano_tips_area = 0x7f0a0678;
        public static final int brilano_web_load_fail_refresh = 0x7f0a0679;

        private id() {
        }
    }

    /**
     * Layout definition.
     */
    public static final class layout {
        public static final int brilano_base_myoffer_media_ad_view = 0x7f0d025b;
        public static final int brilano_interstitial_loading_layout = 0x7f0d025c;
        public static final int brilano_myoffer_banner_ad_layout_template = 0x7f0d025d;
        public static final int brilano_myoffer_banner_native_ad_layout_300x250 = 0x7f0d025e;
        public static final int brilano_myoffer_banner_native_ad_layout_320x50 = 0x7f0d025f;
        public static final int brilano_myoffer_banner_native_ad_layout_320x90 = 0x7f0d0260;
        public static final int brilano_myoffer_banner_native_ad_layout_728x90 = 0x7f0d0261;
        public static final int brilano_myoffer_banner_native_ad_layout_no_main_res_320x90 = 0x7f0d0262;
        public static final int brilano_myoffer_feedback_button = 0x7f0d0263;
        public static final int brilano_myoffer_half_screen_empty_info = 0x7f0d0264;
        public static final int brilano_myoffer_half_screen_horizontal = 0x7f0d0265;
        public static final int brilano_myoffer_half_screen_vertical = 0x7f0d0266;
        public static final int brilano_myoffer_include_4_element = 0x7f0d0267;
        public static final int brilano_myoffer_include_4_element_banner = 0x7f0d0268;
        public static final int brilano_myoffer_include_4_element_with_feedback = 0x7f0d0269;
        public static final int brilano_myoffer_include_guide2click_container = 0x7f0d026a;
        public static final int brilano_myoffer_include_guide2click_mask = 0x7f0d026b;
        public static final int brilano_myoffer_include_invalid_button = 0x7f0d026c;
        public static final int brilano_myoffer_include_splash_ad_layout_ad_label = 0x7f0d026d;
        public static final int brilano_myoffer_include_splash_ad_layout_skip_area = 0x7f0d026e;
        public static final int brilano_myoffer_media_ad_view = 0x7f0d026f;
        public static final int brilano_myoffer_panel_view_bottom_banner = 0x7f0d0270;
        public static final int brilano_myoffer_panel_view_bottom_banner_without_icon = 0x7f0d0271;
        public static final int brilano_myoffer_panel_view_empty_info = 0x7f0d0272;
        public static final int brilano_myoffer_panel_view_endcard_horizontal_portrait = 0x7f0d0273;
        public static final int brilano_myoffer_panel_view_endcard_landscape = 0x7f0d0274;
        public static final int brilano_myoffer_panel_view_endcard_landscape_without_icon = 0x7f0d0275;
        public static final int brilano_myoffer_panel_view_endcard_portrait_without_icon = 0x7f0d0276;
        public static final int brilano_myoffer_panel_view_endcard_vertical_portrait = 0x7f0d0277;
        public static final int brilano_myoffer_panel_view_full_screen_empty_info = 0x7f0d0278;
        public static final int brilano_myoffer_panel_view_horizontal = 0x7f0d0279;
        public static final int brilano_myoffer_panel_view_horizontal_without_icon = 0x7f0d027a;
        public static final int brilano_myoffer_panel_view_letter = 0x7f0d027b;
        public static final int brilano_myoffer_panel_view_vertical = 0x7f0d027c;
        public static final int brilano_myoffer_panel_view_vertical_without_icon = 0x7f0d027d;
        public static final int brilano_myoffer_simple_guide_to_click_cta = 0x7f0d027e;
        public static final int brilano_myoffer_splash_ad_layout_asseblem_vertical_land = 0x7f0d027f;
        public static final int brilano_myoffer_splash_ad_layout_asseblem_vertical_port = 0x7f0d0280;
        public static final int brilano_myoffer_template_left_image = 0x7f0d0281;
        public static final int brilano_myoffer_template_left_text = 0x7f0d0282;
        public static final int brilano_myoffer_template_text_float = 0x7f0d0283;
        public static final int brilano_myoffer_template_top_image = 0x7f0d0284;
        public static final int brilano_myoffer_template_top_text = 0x7f0d0285;
        public static final int brilano_myoffer_thirdparty_full_screen = 0x7f0d0286;
        public static final int brilano_privace_policy_layout = 0x7f0d0287;
        public static final int brilano_web_load_fail_refresh = 0x7f0d0288;

        private layout() {
        }
    }

    /**
     * String definition.
     */
    public static final class string {

        public static final int brilano_adx_sdk_check_tips_confirm = 0x7f1202c2;
        public static final int brilano_adx_sdk_check_tips_miss_adapter = 0x7f1202c3;
        public static final int brilano_adx_sdk_check_tips_miss_sdk = 0x7f1202c4;
        public static final int brilano_adx_sdk_check_tips_title = 0x7f1202c5;
        public static final int brilano_basead_ad_text = 0x7f1202c6;
        public static final int brilano_click_to_get_reward = 0x7f1202c7;
        public static final int brilano_interstitial_text_loading_default = 0x7f1202c8;
        public static final int brilano_interstitial_text_next_play = 0x7f1202c9;
        public static final int brilano_location_allow = 0x7f1202ca;
        public static final int brilano_location_ask_title = 0x7f1202cb;
        public static final int brilano_location_deny = 0x7f1202cc;
        public static final int brilano_myoffer_cta_install_now = 0x7f1202cd;
        public static final int brilano_myoffer_cta_learn_more = 0x7f1202ce;
        public static final int brilano_myoffer_panel_funtion = 0x7f1202cf;
        public static final int brilano_myoffer_panel_permission = 0x7f1202d0;
        public static final int brilano_myoffer_panel_privacy = 0x7f1202d1;
        public static final int brilano_myoffer_panel_version = 0x7f1202d2;
        public static final int brilano_myoffer_shake_full_title = 0x7f1202d3;
        public static final int brilano_myoffer_shake_full_title_download_type = 0x7f1202d4;
        public static final int brilano_myoffer_splash_skip_text = 0x7f1202d5;
        public static final int brilano_reward_in_close = 0x7f1202d6;
        public static final int brilano_reward_none_for_click = 0x7f1202d7;
        public static final int brilano_splash_ad_container_error = 0x7f1202d8;
        public static final int brilano_splash_mix_inter_will_close = 0x7f1202d9;
        public static final int brilano_web_download_file_cancel = 0x7f1202da;
        public static final int brilano_web_download_file_confirm = 0x7f1202db;
        public static final int brilano_web_download_file_confirm_title = 0x7f1202dc;
        public static final int brilano_web_land_page_dialog_stay = 0x7f1202dd;
        public static final int brilano_web_land_page_dialog_title = 0x7f1202de;
        public static final int brilano_web_land_page_dialog_yes = 0x7f1202df;
        public static final int brilano_web_load_fail_hint = 0x7f1202e0;
        public static final int brilano_web_load_fail_refresh = 0x7f1202e1;

        private string() {
        }
    }

    /**
     * Style definition.
     */
    public static final class style {

        public static final int brilano_myoffer_banner_privacy_text_style = 0x7f130390;
        public static final int brilano_myoffer_half_screen = 0x7f130391;
        public static final int brilano_myoffer_half_screen_fit_by_o = 0x7f130392;
        public static final int brilano_myoffer_single_line = 0x7f130393;
        public static final int brilano_myoffer_single_line_nofontpadding = 0x7f130394;
        public static final int brilano_style_full_screen_translucent_dialog = 0x7f130395;
        public static final int brilano_system_dialog = 0x7f130396;

        private style() {
        }
    }
}
