package com.minetia.gblibrary;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=2130837698;
    }
    public static final class id {
        public static final int menu_settings=2131230861;
    }
    public static final class layout {
        public static final int activity_main=2130903040;
    }
    public static final class menu {
        public static final int activity_main=2131492864;
    }
    public static final class string {
        public static final int app_name=2131099648;
        public static final int better_version_available=2131099652;
        public static final int hello_world=2131099649;
        public static final int later=2131099653;
        public static final int menu_settings=2131099650;
        public static final int no_thanks=2131099657;
        public static final int ok=2131099656;
        public static final int quit=2131099655;
        public static final int rate_app=2131099659;
        public static final int remider_me_later=2131099658;
        public static final int server_unable=2131099651;
        public static final int update_now=2131099654;
    }
    public static final class style {
        public static final int AppBaseTheme=2131165184;
        public static final int AppTheme=2131165185;
    }
}
