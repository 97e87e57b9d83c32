/*
 * Shows one HTML ad, passed in as a serialized intent extra, inside an embedded web view with a
 * close button. A missing ad or the close button ends the activity with RESULT_OK, while back ends
 * it with RESULT_CANCELED; each result carries the launching intent. Links the web view asks to
 * open become the ad's click intent, which is then started. The web view is made in onCreate and
 * torn down in onDestroy.
 */
package com.obdaro.android.mln.frontpage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.HTMLAdCreative;
import com.obdaro.android.mln.ads.adagogo.HTMLAdagogoAd;
import com.obdaro.android.mln.ads.adagogo.web.AdagogoWebView;
import com.obdaro.android.mln.ads.adagogo.web.VideoEnabledWebView;
import com.obdaro.android.mln.application.MLNSessionActivity;

public class AppOpenAdActivity extends MLNSessionActivity implements View.OnClickListener, AdagogoWebView.AdagogoInteractionListener {
    /**
     * Intent extra key for the ad; the cast in onCreate throws ClassCastException if the extra
     * holds another Serializable type.
     */
    public static final String EXTRA_AD = "EXTRA_AD";


    private HTMLAdagogoAd mAd = null;
    private AdagogoWebView mWebView = null;

    @Override
    public void onBackPressed() {
        // Back reports cancellation, so the caller can tell it apart from the close button's
        // RESULT_OK.
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_OK, getIntent());
                        finish();
                    }
                });
                break;
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAd = (HTMLAdagogoAd) getIntent().getSerializableExtra(EXTRA_AD);

        // With no ad there is nothing to show, so the activity finishes at once with the normal
        // close result and mWebView stays null.
        if (mAd == null) {
            setResult(RESULT_OK, getIntent());
            finish();
            return;
        }

        HTMLAdCreative creative = mAd.getCreative();

        setContentView(R.layout.adagogo_app_open);
        View closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(this);
        // The listener set below sends link opens from the ad content to shouldOpen.
        VideoEnabledWebView adagogoWebFrame = (VideoEnabledWebView) findViewById(R.id.adFrame);
        mWebView = adagogoWebFrame.getContainedWebView();
        mWebView.setBackgroundColor(0xFFE9E9E9);
        mWebView.setInteractionListener(this);
        // Loads the rendered creative as HTML with a fixed base URL for resolving relative
        // resources, and about:blank as the history URL.
        mWebView.loadDataWithBaseURL("http://www.newsapp.example", creative.getRenderedValue(), "text/html", "UTF-8", "about:blank");

        // The impression is reported only after the creative has been handed to the web view.
        mAd.shown(this);

    }

    @Override
    protected void onDestroy() {
        // The web view is null when onCreate finished early without an ad.
        if (mWebView != null) {
            mWebView.stopLoading(); //just in case
            mWebView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, not only on first creation.
        getSession().recordScreenChange("AppOpen Ad Screen");
    }

    @Override
    public void shouldOpen(String url) {
        // mAd is null only after the early finish in onCreate, and then link opens are ignored.
        if (mAd != null) {
            Intent intent = mAd.getClickIntent(this, url);
            startActivity(intent);
        }
    }
}
