package sk.syronor.karperis;

public final class R {
    private R() {
    }

    public static final class color {
        public static int colorAccent = 0x7f05002b;
        public static int colorPrimary = 0x7f05002c;
        public static int colorPrimaryDark = 0x7f05002d;
        public static int ic_launcher_background = 0x7f050043;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070075;
        public static int ic_launcher_foreground = 0x7f070076;
        public static int splash = 0x7f070085;

        private drawable() {
        }
    }

    public static final class id {
        public static int widget_best_time = 0x7f0800c8;
        public static int widget_date = 0x7f0800c9;
        public static int widget_pressure = 0x7f0800ca;
        public static int widget_root = 0x7f0800cb;
        public static int widget_solunar_stars = 0x7f0800cc;
        public static int widget_temp = 0x7f0800cd;
        public static int widget_title = 0x7f0800ce;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int karperis_widget = 0x7f0b0022;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0e001c;
        public static int custom_url_scheme = 0x7f0e0036;
        public static int package_name = 0x7f0e0039;
        public static int title_activity_main = 0x7f0e003c;
        public static int widget_description = 0x7f0e003d;
        public static int widget_label = 0x7f0e003e;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0f0005;
        public static int AppTheme_NoActionBar = 0x7f0f0006;
        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 0x7f110000;
        public static int file_paths = 0x7f110001;
        public static int karperis_widget_info = 0x7f110002;

        private xml() {
        }
    }
}
