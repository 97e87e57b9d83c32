/*
 * A stateless RootMode whose stack always starts at FrontPageActivity. The private constructor
 * leaves getInstance as the only way to reach it, so every caller shares one instance.
 */
package com.obdaro.android.mln.application.roots;

import android.content.Context;
import android.content.Intent;

import com.obdaro.android.mln.frontpage.FrontPageActivity;

/**
 * The front page is the root of every stack.
 */
public final class FrontPageRootMode extends RootMode {
    /**
     * With no fields to vary, a single eagerly built instance serves every caller.
     */
    private static final FrontPageRootMode INSTANCE = new FrontPageRootMode();

    public static FrontPageRootMode getInstance() {
        return INSTANCE;
    }

    private FrontPageRootMode() {
    }

    @Override
    Intent createRootIntent(Context context) {
        return new Intent(context, FrontPageActivity.class);
    }
}
