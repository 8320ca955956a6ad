package online.belrilor.clever;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_google = 0x7f06001b;
        public static int ic_launcher = 0x7f06001c;
        public static int ic_telegram = 0x7f060020;
        public static int logo_app = 0x7f060021;
        public static int logo_clover = 0x7f060022;
    }

    public static final class font {
        private font() {}

        public static int inter_bold = 0x7f070000;
        public static int inter_medium = 0x7f070001;
        public static int inter_regular = 0x7f070002;
        public static int inter_semibold = 0x7f070003;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0b0000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0c0003;
    }

    public static final class style {
        private style() {}

        public static int Theme_CleverVpn = 0x7f0d000a;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f0f0000;
    }
}
