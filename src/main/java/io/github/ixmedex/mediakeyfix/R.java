package io.github.ixmedex.mediakeyfix;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_module = 0x7f010001;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f020000;
        public static int module_description = 0x7f020001;
        private string() {}
    }
}
