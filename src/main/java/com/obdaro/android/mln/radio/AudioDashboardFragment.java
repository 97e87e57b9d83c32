package com.obdaro.android.mln.radio;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The audio dashboard that screens hold under the audio_dashboard tag. Nothing in the app plays
 * audio, so the dashboard stays hidden and never consumes back.
 */
public class AudioDashboardFragment extends Fragment {

    /** Told when the dashboard appears or goes away. */
    public interface DashboardVisibleListener {
        void onVisibilityChanged(boolean visible);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dashboard = new FrameLayout(inflater.getContext());
        dashboard.setVisibility(View.GONE);
        return dashboard;
    }

    /** The hidden dashboard never changes its visibility, so the listener is never called. */
    public void setVisibilityListener(DashboardVisibleListener listener) {
    }

    /** @return true when the dashboard consumed the back press; a hidden dashboard never does. */
    public boolean onBackPressed() {
        return false;
    }
}
