package com.obdaro.android.mln.content;

/**
 * Loading or parsing subcategory content failed.
 */
public class ContentProcessorException extends Exception {
    private static final long serialVersionUID = 1L;

    public ContentProcessorException(String message) {
        super(message);
    }
}
