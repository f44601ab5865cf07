package io.daltadex.staffapp.feature.daltadex.search.ui;

public final class R {
    private R() {}

    public static final class font {
        private font() {}

        public static int daltadex_manrope_bold = 2131165184;

        public static int daltadex_manrope_extrabold = 2131165185;

        public static int daltadex_manrope_medium = 2131165186;

        public static int daltadex_manrope_semibold = 2131165187;

        public static int daltadex_unbounded_bold = 2131165188;

        public static int daltadex_unbounded_extrabold = 2131165189;

        public static int daltadex_unbounded_semibold = 2131165190;
    }

    public static final class string {
        private string() {}

        public static int daltadex_a11y_check_item = 2131624175;

        public static int daltadex_a11y_frame = 2131624176;

        public static int daltadex_a11y_frame_primary = 2131624177;

        public static int daltadex_a11y_frame_select = 2131624178;

        public static int daltadex_a11y_preview = 2131624179;

        public static int daltadex_a11y_torch_off = 2131624180;

        public static int daltadex_a11y_torch_on = 2131624181;

        public static int daltadex_action_allow = 2131624182;

        public static int daltadex_action_back = 2131624183;

        public static int daltadex_action_close = 2131624184;

        public static int daltadex_action_continue_search = 2131624185;

        public static int daltadex_action_done = 2131624186;

        public static int daltadex_action_finish = 2131624187;

        public static int daltadex_action_got_it = 2131624188;

        public static int daltadex_action_help = 2131624189;

        public static int daltadex_action_hide_list = 2131624190;

        public static int daltadex_action_next = 2131624191;

        public static int daltadex_action_open_settings = 2131624192;

        public static int daltadex_action_pause = 2131624193;

        public static int daltadex_action_regular_search = 2131624194;

        public static int daltadex_action_resume = 2131624195;

        public static int daltadex_action_retry = 2131624196;

        public static int daltadex_action_show_found = 2131624197;

        public static int daltadex_action_show_list = 2131624198;

        public static int daltadex_action_skip = 2131624199;

        public static int daltadex_action_take = 2131624200;

        public static int daltadex_action_torch_off = 2131624201;

        public static int daltadex_action_torch_on = 2131624202;

        public static int daltadex_action_wrong_object = 2131624203;

        public static int daltadex_article_code = 2131624204;

        public static int daltadex_cam_01 = 2131624205;

        public static int daltadex_cam_02 = 2131624206;

        public static int daltadex_cam_03 = 2131624207;

        public static int daltadex_cam_04 = 2131624208;

        public static int daltadex_cam_05 = 2131624209;

        public static int daltadex_cam_06 = 2131624210;

        public static int daltadex_check_angle = 2131624211;

        public static int daltadex_check_distance = 2131624212;

        public static int daltadex_check_lens = 2131624213;

        public static int daltadex_check_light = 2131624214;

        public static int daltadex_check_number_visible = 2131624215;

        public static int daltadex_counter = 2131624216;

        public static int daltadex_dev_01 = 2131624217;

        public static int daltadex_dev_02 = 2131624218;

        public static int daltadex_dev_03 = 2131624219;

        public static int daltadex_dev_04 = 2131624220;

        public static int daltadex_error_code = 2131624221;

        public static int daltadex_found_title = 2131624222;

        public static int daltadex_img_01 = 2131624223;

        public static int daltadex_img_02 = 2131624224;

        public static int daltadex_img_03 = 2131624225;

        public static int daltadex_img_04 = 2131624226;

        public static int daltadex_img_05 = 2131624227;

        public static int daltadex_init_camera = 2131624228;

        public static int daltadex_init_preparing = 2131624229;

        public static int daltadex_lic_01 = 2131624230;

        public static int daltadex_mdl_01 = 2131624231;

        public static int daltadex_mdl_03 = 2131624232;

        public static int daltadex_more = 2131624233;

        public static int daltadex_no_network = 2131624234;

        public static int daltadex_not_found_subtitle = 2131624235;

        public static int daltadex_not_found_title = 2131624236;

        public static int daltadex_onboarding_distance_text = 2131624237;

        public static int daltadex_onboarding_distance_title = 2131624238;

        public static int daltadex_onboarding_frames_text = 2131624239;

        public static int daltadex_onboarding_frames_title = 2131624240;

        public static int daltadex_onboarding_hold_text = 2131624241;

        public static int daltadex_onboarding_hold_title = 2131624242;

        public static int daltadex_onboarding_step = 2131624243;

        public static int daltadex_order_code = 2131624244;

        public static int daltadex_panel_empty_found = 2131624245;

        public static int daltadex_panel_found = 2131624246;

        public static int daltadex_panel_not_found = 2131624247;

        public static int daltadex_panel_taken = 2131624248;

        public static int daltadex_paused = 2131624249;

        public static int daltadex_paused_system = 2131624250;

        public static int daltadex_place_of = 2131624251;

        public static int daltadex_places_found = 2131624252;

        public static int daltadex_regular_search_offer = 2131624253;

        public static int daltadex_resumed = 2131624254;

        public static int daltadex_searching_order = 2131624255;

        public static int daltadex_searching_sector = 2131624256;

        public static int daltadex_searching_shoes = 2131624257;

        public static int daltadex_ses_01_orders = 2131624258;

        public static int daltadex_ses_01_shoes = 2131624259;

        public static int daltadex_ses_03 = 2131624260;

        public static int daltadex_similar_codes = 2131624261;

        public static int daltadex_sys_03 = 2131624266;
    }
}
