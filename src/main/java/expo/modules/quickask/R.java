package expo.modules.quickask;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static int quick_ask_interaction_service = 2132148232;
        public static int quick_ask_recognition_service = 2132148233;
    }
}
