package com.obdaro.android.mln.ads.adagogo;

import static com.obdaro.android.mln.TestSupport.app;
import static com.obdaro.android.mln.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.TestSupport;
import com.obdaro.android.mln.ads.adagogo.cta.AdagogoCallToActionType;
import com.obdaro.android.mln.ads.adagogo.cta.CallToActionHostActivity;
import com.obdaro.android.mln.ads.adagogo.cta.RemindMeCallToAction;
import com.obdaro.android.mln.ads.adagogo.web.AdagogoWebView;
import com.obdaro.android.mln.ads.adagogo.web.VideoEnabledWebView;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.frontpage.AppOpenAdActivity;
import com.obdaro.android.mln.frontpage.FrontPageActivity;
import com.obdaro.android.mln.session.MLNSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppOpenAdAndReminderTest {
    /**
     * The running server; its request log is cleared before each test, so assertions see only that
     * test's requests.
     */
    private StubServer mServer;

    @Before
    public void loadSettings() {
        // Settings and navigation are loaded first, and the log is cleared afterwards, so the
        // requests made during startup do not count.
        TestSupport.loadSettingsAndNavigation();
        mServer = TestSupport.server();
        mServer.clearRequests();
    }

    @Test
    public void frontPageShowsTheServedAppOpenAdOncePerSession() throws Exception {
        // A fresh session makes the app-open ad due; a second front page in the same session then
        // starts nothing.
        MLNSession.getNewInstance(app());
        FrontPageActivity front = Robolectric.buildActivity(FrontPageActivity.class).setup().get();
        Intent[] started = new Intent[1];
        // The front page starts the ad after background work, so the test polls for the started
        // intent; the one-element array lets the lambda store it.
        waitFor(() -> (started[0] = shadowOf(front).getNextStartedActivity()) != null, 20000);
        assertEquals(AppOpenAdActivity.class.getName(), started[0].getComponent().getClassName());
        // The ad is requested for placement appopen with category and subcategory 0.
        assertTrue(String.join("\n", mServer.requests()).contains("placement=appopen&cat=0&subcat=0"));
        FrontPageActivity again = Robolectric.buildActivity(FrontPageActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());

        AppOpenAdActivity ad = Robolectric.buildActivity(AppOpenAdActivity.class, started[0]).setup().get();
        AdagogoWebView web = ((VideoEnabledWebView) ad.findViewById(R.id.adFrame)).getContainedWebView();
        // The HTML loaded into the web view carries the REMINDER call-to-action link.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("adagogo://cta/REMINDER"));
        // Showing the ad must fire its impression request within 10 seconds.
        assertTrue(mServer.awaitRequest("/adagogo/impression?ad=adagogo-1001", 10000));

        // the page's links are opened by the app instead of the web view
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning true means the web view does not load the link itself; instead the app starts
        // an activity with the URL as its data.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://localhost:8642/adagogo/landing.html"));
        assertEquals("http://localhost:8642/adagogo/landing.html", shadowOf(ad).getNextStartedActivity().getDataString());
        client.shouldOverrideUrlLoading(web, "adagogo://cta/REMINDER");
        Intent cta = shadowOf(ad).getNextStartedActivity();
        assertEquals(CallToActionHostActivity.class.getName(), cta.getComponent().getClassName());
        assertEquals(AdagogoCallToActionType.REMINDER, cta.getSerializableExtra(CallToActionHostActivity.EXTRA_TYPE));

        // Closing gives RESULT_OK while going back gives RESULT_CANCELED, so the caller can tell
        // the two apart.
        ad.findViewById(R.id.close).performClick();
        assertTrue(ad.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ad).getResultCode());
        // A second activity is built from the same intent, because the first one is already
        // finishing.
        AppOpenAdActivity backed = Robolectric.buildActivity(AppOpenAdActivity.class, started[0]).setup().get();
        backed.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(backed).getResultCode());
    }

    /** Does the host's part: the reminder screen for the served ad, with a parent for its dialogs. */
    private RemindMeCallToAction reminder() throws Exception {
        // The request runs on the shared executor rather than the main thread; the first get waits
        // for the task and the second unwraps what request returns.
        HTMLAdagogoAd ad = app().getSharedExecutor().submit(() -> HTMLAdagogoAd.request(app(), "appopen", "0", "0")).get().get();
        Intent host = ad.getClickIntent(app(), "adagogo://cta/REMINDER");
        // Copies the host intent with its extras but targets the reminder activity directly.
        Intent child = new Intent(host).setClass(app(), RemindMeCallToAction.class);
        RemindMeCallToAction reminder = Robolectric.buildActivity(RemindMeCallToAction.class, child).setup().get();
        shadowOf(reminder).setParent(Robolectric.buildActivity(Activity.class).setup().get());
        return reminder;
    }

    private static void fill(RemindMeCallToAction reminder, String phone, String email) {
        // Clears earlier dialogs, so the latest dialog belongs to this submission.
        ShadowAlertDialog.reset();
        ((EditText) reminder.findViewById(R.id.email)).setText(phone);
        ((EditText) reminder.findViewById(R.id.reminderTerms)).setText(email);
        reminder.findViewById(R.id.reminderMsg).performClick();
    }

    private static String dialogMessage() {
        // Waits up to 10 seconds while running the main looper, because the dialog follows a
        // background request.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String submit(RemindMeCallToAction reminder, String phone, String email) {
        fill(reminder, phone, email);
        return dialogMessage();
    }

    @Test
    public void reminderIsSentForPhoneEmailOrBoth() throws Exception {
        RemindMeCallToAction reminder = reminder();
        // The text views show the ad's served title and time.
        assertEquals("Grand opening sale at Harbor Street Bakery",
                ((TextView) reminder.findViewById(R.id.reminderDate)).getText().toString());
        assertEquals("Saturday, 9 AM", ((TextView) reminder.findViewById(R.id.phoneNumber)).getText().toString());

        fill(reminder, "(555)123-4567", "");
        // the request is not sent on the main thread, so its dialog waits for the main looper
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The dialog appears only once the main looper runs.
        assertEquals("Refresh", dialogMessage());
        assertEquals("Release to refresh", submit(reminder, "", "first.last_1@mail.example.com"));
        assertEquals("Pull to refresh", submit(reminder, "555-1234", "reader@example.com"));
        // Values are form-encoded: ( and ) become %28 and %29, @ becomes %40, and an empty field
        // is still sent, as an empty value.
        assertTrue(mServer.requests().containsAll(Arrays.asList(
                "/reminder?ad=adagogo-1001&phone=%28555%29123-4567&email=",
                "/reminder?ad=adagogo-1001&phone=&email=first.last_1%40mail.example.com",
                "/reminder?ad=adagogo-1001&phone=555-1234&email=reader%40example.com")));
    }

    @Test
    public void invalidInputAndFailedSendingShowTheirDialogs() throws Exception {
        RemindMeCallToAction reminder = reminder();
        // Both fields empty is rejected before any request is made.
        assertEquals("Receive alerts for the news you follow", submit(reminder, "", ""));
        // A plus sign or a space makes the phone invalid; the phone doubles as the assertion
        // message, so a failure names its input.
        for (String phone : new String[] {"+15551234567", "555 1234"}) {
            assertEquals(phone, "Receive push notifications", submit(reminder, phone, "reader@example.com"));
        }
        // A valid phone with this email gets a different message from an invalid phone.
        assertEquals("Push Notifications", submit(reminder, "555-1234", "reader@example"));
        // When both fields are invalid the phone's message appears, so the phone is checked before
        // the email.
        assertEquals("Receive push notifications", submit(reminder, "+1", "reader@example"));
        // None of the rejected inputs reached the server.
        assertFalse(String.join("\n", mServer.requests()).contains("/reminder"));

        // Replaces setting 100056 with a template on a different path; commit writes
        // synchronously, so the next submission already reads it.
        MobileLocalNews.getSharedPreferences(app()).edit()
                .putString("100056", "http://localhost:8642/missing?ad=_AD_ID_&phone=_PHONE_NUMBER_").commit();
        assertEquals("Remind me", submit(reminder, "555-1234", ""));
    }
}
