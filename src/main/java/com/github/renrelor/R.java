package com.github.renrelor;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static final int colorAccent = 2131099700;
        public static final int colorPrimary = 2131099701;
        public static final int colorPrimaryDark = 2131099702;
    }
    public static final class dimen {
        private dimen() {}
        public static final int activity_horizontal_margin = 2131165266;
        public static final int activity_vertical_margin = 2131165267;
    }
    public static final class drawable {
        private drawable() {}
        public static final int ic_pause = 2131230950;
        public static final int ic_play_arrow = 2131230951;
        public static final int ic_skip_next_off = 2131230952;
        public static final int ic_skip_next_on = 2131230953;
        public static final int ic_skip_prev_off = 2131230954;
        public static final int ic_skip_prev_on = 2131230955;
    }
    public static final class id {
        private id() {}
        public static final int button = 2131361917;
        public static final int progress = 2131362266;
    }
    public static final class layout {
        private layout() {}
        public static final int activity_main = 2131558430;
    }
    public static final class mipmap {
        private mipmap() {}
        public static final int ic_launcher = 2131623936;
    }
    public static final class string {
        private string() {}
        public static final int app_name = 2131820688;
    }
    public static final class style {
        private style() {}
        public static final int AppTheme = 2131886088;
    }
}
