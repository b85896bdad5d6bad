package com.fenberio.installer;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int color_common_white = 2130771968;
        public static final int color_line = 2130771969;
        public static final int common_translucence_light_10 = 2130771970;
        public static final int text_color_333333 = 2130771971;
        public static final int text_color_666666 = 2130771972;
        public static final int text_color_999999 = 2130771973;

        private color() {
        }
    }

    public static final class dimen {
        public static final int common_input_47 = 2130837504;
        public static final int common_input_big = 2130837505;
        public static final int common_line = 2130837506;
        public static final int common_line_large = 2130837507;
        public static final int common_margin = 2130837508;
        public static final int common_margin_10 = 2130837509;
        public static final int common_margin_15 = 2130837510;
        public static final int common_margin_20 = 2130837511;
        public static final int common_margin_5 = 2130837512;
        public static final int common_spacing = 2130837513;
        public static final int common_text_10 = 2130837514;
        public static final int common_text_11 = 2130837515;
        public static final int common_text_12 = 2130837516;
        public static final int common_text_13 = 2130837517;
        public static final int common_text_14 = 2130837518;
        public static final int common_text_15 = 2130837519;
        public static final int common_text_16 = 2130837520;
        public static final int common_text_17 = 2130837521;
        public static final int common_text_18 = 2130837522;
        public static final int common_text_19 = 2130837523;
        public static final int common_text_21 = 2130837524;
        public static final int common_text_22 = 2130837525;
        public static final int common_text_24 = 2130837526;
        public static final int common_text_9 = 2130837527;
        public static final int dimens_btn_height = 2130837528;
        public static final int dimens_dlg_install_loading_width = 2130837529;
        public static final int dimens_install_height = 2130837530;
        public static final int dimens_qq_height = 2130837531;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int drawable_selector_transparent_bottom_8 = 2130903040;
        public static final int drawable_selector_transparent_left_bottom_8 = 2130903041;
        public static final int drawable_selector_transparent_right_bottom_8 = 2130903042;
        public static final int icon_circle_border = 2130903043;
        public static final int icon_copy = 2130903044;
        public static final int icon_copy_gray = 2130903045;
        public static final int icon_google = 2130903046;
        public static final int icon_header = 2130903047;
        public static final int icon_install_fail = 2130903048;
        public static final int icon_install_success = 2130903049;
        public static final int icon_miui = 2130903050;
        public static final int icon_search_gray = 2130903051;
        public static final int shape_dlg_bg = 2130903052;
        public static final int shape_game_icon_ad = 2130903053;
        public static final int shape_layout_bg = 2130903054;
        public static final int shape_transparent_bottom_pre_8 = 2130903055;
        public static final int shape_transparent_left_bottom_pre_8 = 2130903056;
        public static final int shape_transparent_right_bottom_pre_8 = 2130903057;

        private drawable() {
        }
    }

    public static final class id {
        public static final int activity_installer_game_icon = 2130968576;
        public static final int activity_installer_layout = 2130968577;
        public static final int activity_installer_layout_game_name = 2130968578;
        public static final int activity_installer_layout_game_version = 2130968579;
        public static final int ad_apk_icon = 2130968580;
        public static final int ad_layout = 2130968581;
        public static final int ad_str_1 = 2130968582;
        public static final int ad_str_2 = 2130968583;
        public static final int card_btn_row = 2130968584;
        public static final int card_delete = 2130968585;
        public static final int card_header_row = 2130968586;
        public static final int card_icon = 2130968587;
        public static final int card_main = 2130968588;
        public static final int card_pb = 2130968589;
        public static final int card_size = 2130968590;
        public static final int card_sub = 2130968591;
        public static final int card_sub_btn = 2130968592;
        public static final int card_title = 2130968593;
        public static final int cards_empty = 2130968594;
        public static final int cards_root = 2130968595;
        public static final int copy_btn = 2130968596;
        public static final int dlg_channel_need_message = 2130968597;
        public static final int dlg_channel_need_title = 2130968598;
        public static final int dlg_install_ing_animation = 2130968599;
        public static final int dlg_install_ing_notice = 2130968600;
        public static final int dlg_install_success_notice = 2130968601;
        public static final int dlg_two_btn = 2130968602;
        public static final int dlg_two_btn_cancel = 2130968603;
        public static final int dlg_two_btn_sure = 2130968604;
        public static final int dlg_virtual_hint = 2130968605;
        public static final int dlg_virtual_message = 2130968606;
        public static final int dlg_virtual_path = 2130968607;
        public static final int dlg_virtual_title = 2130968608;
        public static final int netdisk_icon = 2130968609;
        public static final int netdisk_name = 2130968610;
        public static final int netdisk_open = 2130968611;
        public static final int tv_channel_detect = 2130968612;
        public static final int tv_tutorial = 2130968613;
        public static final int tv_tutorial_title = 2130968614;
        public static final int zip_delete = 2130968615;
        public static final int zip_dir = 2130968616;
        public static final int zip_extract = 2130968617;
        public static final int zip_icon = 2130968618;
        public static final int zip_main = 2130968619;
        public static final int zip_name = 2130968620;
        public static final int zip_open = 2130968621;
        public static final int zip_pb = 2130968622;
        public static final int zip_size = 2130968623;
        public static final int zip_sub_btn = 2130968624;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_installer = 2131034112;
        public static final int card_download = 2131034113;
        public static final int card_netdisk = 2131034114;
        public static final int card_zip = 2131034115;
        public static final int dlg_channel_need = 2131034116;
        public static final int dlg_install_ing = 2131034117;
        public static final int dlg_install_success = 2131034118;
        public static final int dlg_two_btn = 2131034119;
        public static final int dlg_virtual_install = 2131034120;
        public static final int layout_line = 2131034121;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131099648;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131165184;
        public static final int cards_empty = 2131165185;
        public static final int channel_cc_name = 2131165186;
        public static final int detect_installed = 2131165187;
        public static final int detect_not_installed = 2131165188;
        public static final int dlg_cancel = 2131165189;
        public static final int dlg_channel_need_message = 2131165190;
        public static final int dlg_delete_pkg_message = 2131165191;
        public static final int dlg_delete_zip_message = 2131165192;
        public static final int dlg_exists = 2131165193;
        public static final int dlg_go = 2131165194;
        public static final int dlg_got_it = 2131165195;
        public static final int dlg_install_fail = 2131165196;
        public static final int dlg_install_ing = 2131165197;
        public static final int dlg_install_notice = 2131165198;
        public static final int dlg_install_success = 2131165199;
        public static final int dlg_install_success_notice = 2131165200;
        public static final int dlg_invalid_pkg_message = 2131165201;
        public static final int dlg_miui_install_failed_confirm = 2131165202;
        public static final int dlg_miui_install_failed_enable_miui = 2131165203;
        public static final int dlg_miui_install_failed_enable_root = 2131165204;
        public static final int dlg_miui_install_failed_tip = 2131165205;
        public static final int dlg_miui_install_failed_title = 2131165206;
        public static final int dlg_sign_not_match_cancel = 2131165207;
        public static final int dlg_sign_not_match_notice = 2131165208;
        public static final int dlg_sign_not_match_sure = 2131165209;
        public static final int dlg_sure = 2131165210;
        public static final int dlg_tip_install_notice_1 = 2131165211;
        public static final int dlg_tip_install_notice_2 = 2131165212;
        public static final int dlg_version_low_cancel = 2131165213;
        public static final int dlg_version_low_notice = 2131165214;
        public static final int dlg_version_low_sure = 2131165215;
        public static final int dlg_virtual_hint = 2131165216;
        public static final int dlg_virtual_title = 2131165217;
        public static final int err_create_download_file = 2131165218;
        public static final int err_install_blocked = 2131165219;
        public static final int err_install_cancelled = 2131165220;
        public static final int err_install_conflict = 2131165221;
        public static final int err_install_failed = 2131165222;
        public static final int err_install_failed_code = 2131165223;
        public static final int err_install_incompatible = 2131165224;
        public static final int err_install_invalid = 2131165225;
        public static final int err_install_storage = 2131165226;
        public static final int err_no_apk_entry = 2131165227;
        public static final int err_stage_create_session = 2131165228;
        public static final int err_stage_open_session = 2131165229;
        public static final int err_stage_other = 2131165230;
        public static final int err_stage_write = 2131165231;
        public static final int err_virtual_env = 2131165232;
        public static final int err_write_download_file = 2131165233;
        public static final int notify_channel_name = 2131165234;
        public static final int notify_downloading_multi = 2131165235;
        public static final int notify_downloading_single = 2131165236;
        public static final int text_continue = 2131165237;
        public static final int text_copy = 2131165238;
        public static final int text_copy_path = 2131165239;
        public static final int text_delete = 2131165240;
        public static final int text_delete_package = 2131165241;
        public static final int text_download = 2131165242;
        public static final int text_downloaded = 2131165243;
        public static final int text_downloading = 2131165244;
        public static final int text_extract = 2131165245;
        public static final int text_extract_clear = 2131165246;
        public static final int text_extract_done = 2131165247;
        public static final int text_extract_failed = 2131165248;
        public static final int text_extract_to = 2131165249;
        public static final int text_extracting = 2131165250;
        public static final int text_install = 2131165251;
        public static final int text_launch = 2131165252;
        public static final int text_netdisk = 2131165253;
        public static final int text_open = 2131165254;
        public static final int text_pause = 2131165255;
        public static final int text_retrying = 2131165256;
        public static final int text_select = 2131165257;
        public static final int text_store_dir = 2131165258;
        public static final int text_tutorial = 2131165259;
        public static final int toast_copy_success = 2131165260;
        public static final int toast_delete_failed = 2131165261;
        public static final int toast_download_failed = 2131165262;
        public static final int toast_download_resume_hint = 2131165263;
        public static final int toast_jump_develop = 2131165264;
        public static final int toast_jump_error = 2131165265;
        public static final int toast_no_space = 2131165266;
        public static final int toast_open_failed = 2131165267;
        public static final int toast_system_install = 2131165268;
        public static final int toast_zip_not_found = 2131165269;

        private string() {
        }
    }

    public static final class style {
        public static final int dlg_style_notice = 2131230720;
        public static final int dlg_style_title = 2131230721;
        public static final int style_dlg_btn = 2131230722;
        public static final int style_padding = 2131230723;

        private style() {
        }
    }
}
