package com.obdaro.android.mln.web.signals;

/** Receives the signals a page sends to the app (see MLNSignalExtension). */
public interface SignalReceiver {

    /** The page's script has started. */
    void onReady();

    void onAppEvent(AppEventSignal signal);

    void onNavigationSignal(NavigationSignal signal);

    void onOpenSignal(OpenSignal signal);

    void onAdSignal(AdSignal signal);
}
