package com.ixdalio;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_action_activity = 2131230841;
        public static int ic_action_alarm = 2131230842;
        public static int ic_action_bolt = 2131230843;
        public static int ic_action_calendar = 2131230844;
        public static int ic_action_camera = 2131230845;
        public static int ic_action_chart = 2131230846;
        public static int ic_action_check = 2131230847;
        public static int ic_action_clock = 2131230848;
        public static int ic_action_download = 2131230849;
        public static int ic_action_edit = 2131230850;
        public static int ic_action_eye = 2131230851;
        public static int ic_action_file = 2131230852;
        public static int ic_action_globe = 2131230853;
        public static int ic_action_help = 2131230854;
        public static int ic_action_layers = 2131230855;
        public static int ic_action_lock = 2131230856;
        public static int ic_action_message = 2131230857;
        public static int ic_action_mic = 2131230858;
        public static int ic_action_moon = 2131230859;
        public static int ic_action_phone = 2131230860;
        public static int ic_action_play = 2131230861;
        public static int ic_action_plus = 2131230862;
        public static int ic_action_refresh = 2131230863;
        public static int ic_action_return = 2131230864;
        public static int ic_action_share = 2131230865;
        public static int ic_action_shield = 2131230866;
        public static int ic_action_sliders = 2131230867;
        public static int ic_action_spark = 2131230868;
        public static int ic_action_stop = 2131230869;
        public static int ic_action_sun = 2131230870;
        public static int ic_action_target = 2131230871;
        public static int ic_action_trash = 2131230872;
        public static int ic_action_users = 2131230873;
        public static int ic_action_volume = 2131230874;
        public static int ic_action_x = 2131230875;
        public static int ic_alarm = 2131230876;
        public static int ic_bedtime_notification = 2131230877;
        public static int ic_launcher_background = 2131230884;
        public static int ic_launcher_foreground = 2131230885;
        public static int ic_launcher_monochrome = 2131230886;
        private drawable() {}
    }

    public static final class xml {
        public static int alarm_widget_info = 2131886080;
        private xml() {}
    }

    public static final class layout {
        public static int alarm_widget = 2131492893;
        private layout() {}
    }

    public static final class id {
        public static int widget_add = 2131296464;
        public static int widget_next = 2131296465;
        public static int widget_root = 2131296466;
        public static int widget_tools = 2131296467;
        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 2131755013;
        public static int AppThemeLight = 2131755014;
        private style() {}
    }

    public static final class raw {
        public static int bright = 2131623936;
        public static int calm = 2131623937;
        public static int rain = 2131623938;
        public static int rise = 2131623939;
        public static int waves = 2131623940;
        public static int wind = 2131623941;
        private raw() {}
    }
}
