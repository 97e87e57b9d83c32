package com.obdaro.android.mln.application;

import dalvik.system.DexClassLoader;

/**
 * Gives the class loader for optional extensions, with the app's own classes as parent. None ship
 * with the app, so loading an extension class fails and the caller goes on without it.
 */
public class MLNExtensionsManager {

    private DexClassLoader mClassLoader;

    public void initialize(MobileLocalNews application) {
        mClassLoader = new DexClassLoader("", null, null, application.getClassLoader());
    }

    public DexClassLoader getClassLoader() {
        return mClassLoader;
    }
}
