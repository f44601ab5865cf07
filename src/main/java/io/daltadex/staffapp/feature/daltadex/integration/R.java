package io.daltadex.staffapp.feature.daltadex.integration;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int daltadex_smart_search = 2131624262;

        public static int daltadex_smart_search_order = 2131624263;

        public static int daltadex_smart_search_sector = 2131624264;

        public static int daltadex_smart_search_shoes = 2131624265;

        public static int daltadex_targets_updated = 2131624267;
    }
}
