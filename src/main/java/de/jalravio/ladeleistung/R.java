package de.jalravio.ladeleistung;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_bg = 0x7f040001;
        public static int ic_fg = 0x7f040008;
        public static int ic_shortcut = 0x7f040009;
        public static int ic_stat = 0x7f04000a;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0a0000;
    }
    public static final class xml {
        private xml() {}
        public static int device_admin = 0x7f0c0000;
        public static int dream_info = 0x7f0c0001;
    }
}
