package com.obdaro.android.mln.web;

public final class WebUtils {

    private WebUtils() {
    }

    /**
     * A javascript: URL that calls the page's function with one argument, which is written as
     * given: a JSON text or a number.
     */
    public static String buildJsCall(String function, String argument) {
        return "javascript:" + function + "(" + argument + ");";
    }
}
