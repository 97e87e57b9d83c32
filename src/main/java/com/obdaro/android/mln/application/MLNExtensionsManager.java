package com.obdaro.android.mln.application;

import android.content.Context;

import com.obdaro.android.common.Log;

import java.io.File;
import java.io.FilenameFilter;

import dalvik.system.DexClassLoader;

/**
 * Gives the class loader for optional extensions: the jar and apk files in the app's
 * "extensions" folder, with the app's own classes as parent. None ship with the app, so loading
 * an extension class fails and the caller goes on without it.
 */
public class MLNExtensionsManager {
    private static final String TAG = MLNExtensionsManager.class.getSimpleName();

    private DexClassLoader mClassLoader;

    public void initialize(MobileLocalNews application) {
        File extensionsDir = application.getDir("extensions", Context.MODE_PRIVATE);
        File optimizedDir = application.getDir("extensions_opt", Context.MODE_PRIVATE);
        StringBuilder dexPath = new StringBuilder();
        File[] files = extensionsDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".jar") || name.endsWith(".apk");
            }
        });
        if (files != null) {
            for (File file : files) {
                if (dexPath.length() > 0) {
                    dexPath.append(File.pathSeparator);
                }
                dexPath.append(file.getAbsolutePath());
            }
        }
        Log.d(TAG, "Extensions: [" + dexPath + "]");
        mClassLoader = new DexClassLoader(dexPath.toString(), optimizedDir.getAbsolutePath(), null,
                application.getClassLoader());
    }

    public DexClassLoader getClassLoader() {
        return mClassLoader;
    }
}
