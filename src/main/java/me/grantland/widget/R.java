package me.grantland.widget;

public final class R {
    public static final class attr {

        public static final int minTextSize = 2130772141;
        public static final int precision = 2130772142;
        public static final int sizeToFit = 2130772143;
    }
    public static final class styleable {
        public static final int[] AutofitTextView = new int[]{
                2130772141,
                2130772142,
                2130772143
        };
        public static final int AutofitTextView_minTextSize = 0;
        public static final int AutofitTextView_precision = 1;
        public static final int AutofitTextView_sizeToFit = 2;
    }
}
