package lt.ixtedor.gamyba;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int app_icon = 2130968576;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 2131427328;
    }
}
