package com.obdaro.android.mln.articles.web;

import android.app.Fragment;

/**
 * A full-screen ad page of the article pager. The pager only tests for this type; nothing in the
 * app supplies interstitial ads, so it holds no behaviour.
 */
public class InterstitialAdFragment extends Fragment {
}
