package com.obdaro.android.common;

public final class R {
    public static final class attr {
        /**
         * Used by AutoResizingTextView
         */
        public static final int minFontSize = 2130771971;
    }
    public static final class styleable {
        /**
         * Used by AutoResizingTextView
         */
        public static final int AutoResizingTextView_minFontSize = 0;

        /**
         * Used by EllipsizingTextView
         */
        public static final int EllipsizingTextView_android_maxLines = 0;
        public static final int EllipsizingTextView_android_lines     = 1;

        public static final int[] AutoResizingTextView = new int[] {
                R.attr.minFontSize
        };
        public static final int[] EllipsizingTextView = new int[] {
                android.R.attr.maxLines, android.R.attr.lines
        };
    }
    public static final class string {
        public static final int share = 0x7f0e0159;
        public static final int default_start_time 	= 0x7f0e006c;
        public static final int ok   				= 0x7f0e00b3;
        public static final int failure 			= 0x7f0e0087;
        public static final int app_name 			= 0x7f0e0016;
        public static final int temperature_format  = 0x7f0e0170;
        public static final int video_error   = 0x7f0e0183;
        public static final int video_error_sub   = 0x7f0e0184;
    }
}
