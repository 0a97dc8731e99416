package com.syvevio.recomp;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_art = 0x7f010000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f020000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f030000;
    }
}
