package com.bytedance.common.plugin.wschannel;

public final class R {
    public static final class attr {
    }
    public static final class string {
        public static final int app_name=0x00020000;
    }
}
