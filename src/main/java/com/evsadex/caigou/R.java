package com.evsadex.caigou;

public final class R {

    private R() {}

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131296256;
    }

    public static final class style {
        private style() {}

        public static int Theme_EvsaDex = 2131427338;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131558400;
        public static int file_paths = 2131558401;
        public static int network_security_config = 2131558402;
    }
}
