package com.galmefen.hsbcallwave;

public final class R {
    private R() {}

    public static final class style {
        private style() {}
        public static int Theme_HSB = 0x7f0e010a;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }
}
