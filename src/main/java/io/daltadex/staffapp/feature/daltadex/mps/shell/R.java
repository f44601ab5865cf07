package io.daltadex.staffapp.feature.daltadex.mps.shell;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int shell_launcher_background = 2130968656;
    }

    public static final class drawable {
        private drawable() {}

        public static int shell_launcher = 2131099761;

        public static int shell_launcher_foreground = 2131099762;
    }

    public static final class plurals {
        private plurals() {}

        public static int shell_places = 2131492864;
    }

    public static final class raw {
        private raw() {}

        public static int daltadex_splash = 2131558400;
    }

    public static final class string {
        private string() {}

        public static int shell_app_name = 2131624042;

        public static int shell_article = 2131624043;

        public static int shell_assembly_order = 2131624044;

        public static int shell_assembly_sheet = 2131624045;

        public static int shell_back = 2131624046;

        public static int shell_blocked = 2131624047;

        public static int shell_brand = 2131624048;

        public static int shell_clear_selection = 2131624049;

        public static int shell_disband_tab = 2131624050;

        public static int shell_engine = 2131624051;

        public static int shell_engine_fake = 2131624052;

        public static int shell_engine_fake_hint = 2131624053;

        public static int shell_engine_on_device = 2131624054;

        public static int shell_feature_enabled = 2131624055;

        public static int shell_filter_all = 2131624056;

        public static int shell_filter_sector = 2131624057;

        public static int shell_filter_urgent = 2131624058;

        public static int shell_find = 2131624059;

        public static int shell_found_count = 2131624060;

        public static int shell_found_done = 2131624061;

        public static int shell_found_pick = 2131624062;

        public static int shell_found_title = 2131624063;

        public static int shell_group_bags = 2131624064;

        public static int shell_group_data = 2131624065;

        public static int shell_group_dev = 2131624066;

        public static int shell_group_display = 2131624067;

        public static int shell_group_search = 2131624068;

        public static int shell_group_shoes = 2131624069;

        public static int shell_home_context = 2131624070;

        public static int shell_home_greeting = 2131624071;

        public static int shell_home_title = 2131624072;

        public static int shell_inventory_control = 2131624073;

        public static int shell_inventory_interim = 2131624074;

        public static int shell_inventory_pick = 2131624075;

        public static int shell_nav_search = 2131624076;

        public static int shell_nav_settings = 2131624077;

        public static int shell_order_card = 2131624078;

        public static int shell_order_cell = 2131624079;

        public static int shell_order_number_placeholder = 2131624080;

        public static int shell_order_products = 2131624081;

        public static int shell_order_search_hint = 2131624082;

        public static int shell_orders_empty = 2131624083;

        public static int shell_orders_placeholder = 2131624084;

        public static int shell_orders_title = 2131624085;

        public static int shell_path_from_order = 2131624086;

        public static int shell_path_from_section = 2131624087;

        public static int shell_process_assembly = 2131624088;

        public static int shell_process_disband = 2131624089;

        public static int shell_process_inventory = 2131624090;

        public static int shell_process_order_search = 2131624091;

        public static int shell_process_product = 2131624092;

        public static int shell_process_revaluation = 2131624093;

        public static int shell_product_code_placeholder = 2131624094;

        public static int shell_product_in_work = 2131624095;

        public static int shell_product_other = 2131624096;

        public static int shell_product_section_hint = 2131624097;

        public static int shell_product_shoes = 2131624098;

        public static int shell_profile_name = 2131624099;

        public static int shell_profile_store = 2131624100;

        public static int shell_regular_hint = 2131624101;

        public static int shell_results_by_cell = 2131624102;

        public static int shell_results_by_number = 2131624103;

        public static int shell_returned = 2131624104;

        public static int shell_revaluation_pick = 2131624105;

        public static int shell_scan_barcode = 2131624106;

        public static int shell_scan_cell = 2131624107;

        public static int shell_scenarios = 2131624108;

        public static int shell_scenarios_hint = 2131624109;

        public static int shell_screen_disband_order_info = 2131624110;

        public static int shell_screen_found = 2131624111;

        public static int shell_screen_order_info = 2131624112;

        public static int shell_screen_order_results = 2131624113;

        public static int shell_screen_product_info = 2131624114;

        public static int shell_screen_registry = 2131624115;

        public static int shell_screen_regular = 2131624116;

        public static int shell_search_camera = 2131624117;

        public static int shell_search_pick = 2131624118;

        public static int shell_search_unavailable = 2131624119;

        public static int shell_sector = 2131624120;

        public static int shell_sector_action = 2131624121;

        public static int shell_sector_hint = 2131624122;

        public static int shell_sector_orders = 2131624123;

        public static int shell_sector_title = 2131624124;

        public static int shell_select_all = 2131624125;

        public static int shell_selected = 2131624126;

        public static int shell_server_config = 2131624127;

        public static int shell_settings_tab_title = 2131624128;

        public static int shell_settings_title = 2131624129;

        public static int shell_shoes_action = 2131624130;

        public static int shell_shoes_hint = 2131624131;

        public static int shell_shoes_meta = 2131624132;

        public static int shell_shoes_title = 2131624133;

        public static int shell_simulate_stale = 2131624134;

        public static int shell_sort_by_sectors = 2131624135;

        public static int shell_sort_by_time = 2131624136;

        public static int shell_sound = 2131624137;

        public static int shell_sound_hint = 2131624138;

        public static int shell_stage_orders = 2131624139;

        public static int shell_stage_shoes = 2131624140;

        public static int shell_status_ready = 2131624141;

        public static int shell_sync_status = 2131624268;

        public static int shell_syncing = 2131624269;

        public static int shell_take_product = 2131624142;

        public static int shell_take_zone = 2131624143;

        public static int shell_text_size = 2131624144;

        public static int shell_text_size_hint = 2131624145;

        public static int shell_tile_assembly = 2131624146;

        public static int shell_tile_assembly_hint = 2131624147;

        public static int shell_tile_disband = 2131624148;

        public static int shell_tile_disband_hint = 2131624149;

        public static int shell_tile_inventory = 2131624150;

        public static int shell_tile_inventory_hint = 2131624151;

        public static int shell_tile_orders = 2131624152;

        public static int shell_tile_orders_hint = 2131624153;

        public static int shell_tile_revaluation = 2131624154;

        public static int shell_tile_revaluation_hint = 2131624155;

        public static int shell_tile_sector = 2131624156;

        public static int shell_tile_sector_hint = 2131624157;

        public static int shell_toast_error = 2131624158;

        public static int shell_toast_found = 2131624159;

        public static int shell_toast_not_found = 2131624160;

        public static int shell_toast_taken = 2131624161;

        public static int shell_toast_taken_shoes = 2131624162;

        public static int shell_urgent = 2131624163;

        public static int shell_zone = 2131624164;

        public static int shell_zone_in_work = 2131624165;
    }

    public static final class xml {
        private xml() {}

        public static int shell_network_security = 2131820544;
    }
}
