package cn.hd.hd_ags2;

public final class R {

    private R() {}

    public static final class drawable {
        public static int launch_background = 0x7f0700b3;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {}
    }

    public static final class xml {

        public static int file_paths = 0x7f120000;

        private xml() {}
    }

    public static final class string {

        public static int appName = 0x7f0f001c;
        public static int switchDataSourceSuccessful = 0x7f0f00e8;

        private string() {}
    }

    public static final class style {

        public static int LaunchTheme = 0x7f100128;
        public static int NormalTheme = 0x7f10013d;

        private style() {}
    }
}
