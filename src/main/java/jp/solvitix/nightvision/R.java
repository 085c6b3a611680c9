package jp.solvitix.nightvision;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() {}
    }

    public static final class id {
        public static int root = 2131231059;
        public static int btnSettings = 2131230811;
        public static int btnTorch = 2131230813;
        public static int btnSwitch = 2131230812;
        public static int btnDim = 2131230810;
        public static int btnCapture = 2131230809;
        public static int status = 2131231115;
        public static int hud = 2131230915;
        public static int nightView = 2131231008;
        public static int settingsScroll = 2131231086;
        public static int settingsPanel = 2131231085;
        public static int modeBar = 2131230968;
        public static int bottomBar = 2131230807;
        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        private string() {}
    }

    public static final class drawable {
        public static int bg_status = 2131165305;
        private drawable() {}
    }

    public static final class style {
        public static int Theme_NightVision = 2131755638;
        public static int NvButton = 2131755318;
        public static int NvButton_Capture = 2131755319;
        private style() {}
    }

    public static final class color {
        public static int ic_bg = 2131034209;
        public static int ui_text = 2131034888;
        public static int hud = 2131034208;
        public static int accent = 2131034137;
        private color() {}
    }
}
