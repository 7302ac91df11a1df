package ar.com.quameto.almazen;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f050035;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f07005d;

        private drawable() {}
    }

    public static final class id {
        public static int webview = 0x7f0800b2;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;

        private string() {}
    }

    public static final class style {
        public static int Theme_AlmaZen = 0x7f0e00f4;

        private style() {}
    }
}
