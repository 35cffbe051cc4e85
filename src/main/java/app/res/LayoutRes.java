/*
 * Fixed layout resource ids, one per layout, numbered in sequence.
 */
package app.res;

/**
 * Every layout ID is 0x7F0Cxxxx. activity_applicationlist is 2131492864, which is 0x7F0C0000:
 * package 0x7F, type 0x0C, entry 0. res/values/public.xml pins these numbers.
 */
public final class LayoutRes {
    public static final int activity_applicationlist = 2131492864;
    public static final int activity_request_accessibility = 2131492865;
    public static final int activity_webview = 2131492866;
    public static final int layout_toast_view = 2131492867;
    public static final int progress = 2131492868;
    /**
     * Each id is the previous one plus one: recodedata is 2131492869, which is 0x7F0C0005, entry
     * 5.
     */
    public static final int recodedata = 2131492869;
}
