package com.blogspot.dordenix.underground.maps.losangeles;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher_subway=0x7f020000;
        public static final int los_angeles=0x7f020001;
    }
    public static final class string {
        public static final int app_desc=0x7f040000;
        public static final int app_label=0x7f040001;
    }
    public static final class xml {
        public static final int lost_angeles=0x7f030000;
    }
}
