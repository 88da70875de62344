package africa.cloaf.sos;

/** Application-local resource IDs. */
public final class R {

    private R() {
    }

    public static final class drawable {

        private drawable() {
        }

        public static int ic_stat_sos = 0x7f040008;
        public static int ic_launcher_foreground = 0x7f040006;
        public static int ic_launcher_monochrome = 0x7f040007;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 0x7f080000;
    }

    public static final class string {

        private string() {
        }

        public static int app_name = 0x7f090001;
    }

    public static final class color {

        private color() {
        }

        public static int sos_bg = 0x7f020006;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_SOS = 0x7f0a000a;
    }

    public static final class xml {

        private xml() {
        }

        public static int file_paths = 0x7f0c0000;
    }
}
