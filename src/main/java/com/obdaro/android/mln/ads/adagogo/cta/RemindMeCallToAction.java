/*
 * Shows a reminder call-to-action screen for an ad. It checks a phone number and an email typed by
 * the user, then sends them to a reminder URL. onCreateCallToAction fills the layout, wires the
 * button and records the ad id, and it must run before onClick because getReminderUrl puts that id
 * into the URL. onClick sorts each field into empty, invalid or valid, then either shows an error
 * dialog or starts a background request whose HTTP status picks the result dialog. Every message
 * goes through onCreateDialog by id, and sendReminderRequest turns any network failure into a
 * status of -1.
 */
package com.obdaro.android.mln.ads.adagogo.cta;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obdaro.android.common.ModifiableURL;
import com.obdaro.android.common.TaskUtils;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.CallToActionDefinition;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.tools.data.NetworkUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

public class RemindMeCallToAction extends BaseCTAActivity implements View.OnClickListener
{
    /**
     * Ids passed to showDialog and switched on in onCreateDialog; each value must stay distinct
     * and have a case there, otherwise onCreateDialog returns null for it.
     */
    private static final int DIALOG_NEED_INFO = 1;
    private static final int DIALOG_SENT_PHONE = 2;
    private static final int DIALOG_SENT_EMAIL = 3;
    private static final int DIALOG_SENT_BOTH = 4;
    private static final int DIALOG_INVALID_PHONE = 5;
    private static final int DIALOG_INVALID_EMAIL = 6;
    private static final int DIALOG_UNABLE_TO_SEND = 7;

    /**
     * Ad id set in onCreateCallToAction and read by getReminderUrl; it is null until that method
     * has run.
     */
    private String mAdUid;

    /**
     * Builds the request URL from a pattern stored in the app's shared preferences under a numeric
     * key, or from the built-in default when that key is unset. Each placeholder token is replaced
     * once with the ad id, phone or email, and a null phone or email becomes an empty string.
     * Returns null if the pattern cannot be parsed, because the exception is only printed.
     */
    public ModifiableURL getReminderUrl(String aPhone, String aEmail)
    {
        SharedPreferences preferences = MobileLocalNews.getSharedPreferences(this);
        String urlPattern = preferences.getString("100056", "http://adserver.example/reminder.php");

        ModifiableURL url = null;
        try
        {
            url = ModifiableURL.parse(urlPattern);
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }

        if (url != null)
        {
            url.replaceFirstMatchingValue("_AD_ID_", this.mAdUid);
            url.replaceFirstMatchingValue("_PHONE_NUMBER_", (aPhone == null) ? "" : aPhone);
            url.replaceFirstMatchingValue("_EMAIL_", (aEmail == null) ? "" : aEmail);
        }
        return url;
    }

    /**
     * Tells the base activity which call-to-action kind this screen handles.
     */
    @Override
    protected AdagogoCallToActionType getType()
    {
        return AdagogoCallToActionType.REMINDER;
    }

    @Override
    public void onClick(View aView)
    {
        // The phone and email fields are looked up by these ids, and the dialog handlers in
        // onCreateDialog use the same ids to refocus them, so a change must be made in both
        // places.
        EditText phoneText = (EditText) this.findViewById(R.id.email);
        EditText emailText = (EditText) this.findViewById(R.id.reminderTerms);

        String phone = phoneText.getText().toString();
        String email = emailText.getText().toString();

        // Tri-state result: null means the field was left empty, FALSE means it failed the
        // pattern, and TRUE means it passed.
        Boolean phoneValid = null;
        if (phone != null && phone.length() > 0)
        {
            phoneValid = Boolean.FALSE;
            // Only digits, hyphens and parentheses are accepted, so 555-0100 passes while (555)
            // 0100 fails because of the space.
            if (phone.matches("[0-9\\-\\(\\)]*"))
            {
                phoneValid = Boolean.TRUE;
            }
        }

        Boolean emailValid = null;
        if(email != null && email.length() > 0)
        {
            emailValid = Boolean.FALSE;
            if (email.matches("[\\w.]*@[\\w.]*\\.[\\w]*"))
            {
                emailValid = Boolean.TRUE;
            }
        }

        // Nothing was typed in either field, so the user is asked for at least one and nothing is
        // sent.
        if (phoneValid == null && emailValid == null)
        {
            showDialog(DIALOG_NEED_INFO);
            return;
        }

        // Phone is checked first, so when both fields are invalid only the phone error is shown.
        if (phoneValid != null && Boolean.FALSE.equals(phoneValid))
        {
            showDialog(DIALOG_INVALID_PHONE);
        }
        else
        {
            // An empty email leaves emailValid null, which is not FALSE, so a valid phone with no
            // email goes on to send.
            if(email != null && Boolean.FALSE.equals(emailValid))
            {
                showDialog(DIALOG_INVALID_EMAIL);
            }
            else
            {
                // At this point each field is either empty or valid, and at least one is valid.
                final ModifiableURL url = this.getReminderUrl(phone, email);
                final int sentDialog;
                // The result dialog is chosen before the request so the callback knows which
                // confirmation fits. For example, a valid phone with an empty email gives
                // DIALOG_SENT_PHONE, and an empty phone with a valid email falls through to
                // DIALOG_SENT_EMAIL.
                if (Boolean.TRUE.equals(phoneValid) && Boolean.TRUE.equals(emailValid))
                {
                    sentDialog = DIALOG_SENT_BOTH;
                }
                else if (Boolean.TRUE.equals(phoneValid))
                {
                    sentDialog = DIALOG_SENT_PHONE;
                }
                else
                {
                    sentDialog = DIALOG_SENT_EMAIL;
                }

                // The request runs on a background task; its dialog is shown back on the UI thread,
                // unless the screen was closed meanwhile.
                TaskUtils.execute(new AsyncTask<Void, Void, Integer>()
                {
                    @Override
                    protected Integer doInBackground(Void... params)
                    {
                        // Runs off the UI thread and yields the HTTP status, or -1.
                        return sendReminderRequest(url);
                    }

                    @Override
                    protected void onPostExecute(Integer responseCode)
                    {
                        if(isFinishing())
                        {
                            return;
                        }
                        // Only status 200 counts as sent; any other status, including -1 from a
                        // failed connection, shows the unable-to-send dialog.
                        if(HttpURLConnection.HTTP_OK == responseCode)
                        {
                            showDialog(sentDialog);
                        }
                        else
                        {
                            showDialog(DIALOG_UNABLE_TO_SEND);
                        }
                    }
                });
            }
        }
    }

    /**
     * Called by the base activity with the ad and its action. Inflates the layout, makes this
     * activity the button's click listener, fills two text views from the action, and stores the
     * ad id for later URL building.
     */
    @Override
    protected void onCreateCallToAction(AdagogoAd anAgogoAd, CallToActionDefinition anAction)
    {
        this.setContentView(R.layout.cta_map);

        Button remindButton = (Button) this.findViewById(R.id.reminderMsg);
        remindButton.setOnClickListener(this);

        TextView reminderMsg = (TextView) this.findViewById(R.id.reminderDate);
        reminderMsg.setText(anAction.getValue());

        TextView reminderDateText = (TextView) this.findViewById(R.id.phoneNumber);
        reminderDateText.setText(anAction.getSimpleDisplayable());

        this.mAdUid = anAgogoAd.getId();
    }

    /**
     * Creates each dialog the first time its id is shown through showDialog, and the activity
     * framework then reuses that instance for later calls with the same id. Dialogs are built on
     * the parent activity's context, and every one is cancelable with a single positive button
     * that closes it.
     */
    @Override
    protected Dialog onCreateDialog(int anId)
    {
        Dialog dialog = null;
        Context context = getParent();
        AlertDialog.Builder builder = null;
        switch (anId)
        {
            case DIALOG_NEED_INFO:
                builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.receive_push_notifications_summary).setCancelable(true)
                        .setPositiveButton(R.string.no_thanks, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface aDialog, int anId)
                            {
                                aDialog.cancel();
                            }
                        });
                dialog = builder.create();
                break;

            case DIALOG_SENT_PHONE:
                builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.refresh).setCancelable(true)
                        .setPositiveButton(R.string.no_thanks, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface aDialog, int anId)
                            {
                                aDialog.cancel();
                            }
                        });
                dialog = builder.create();
                break;

            case DIALOG_SENT_EMAIL:
                builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.pull_to_refresh_release_label).setCancelable(true)
                        .setPositiveButton(R.string.no_thanks, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface aDialog, int anId)
                            {
                                aDialog.cancel();
                            }
                        });
                dialog = builder.create();
                break;

            case DIALOG_SENT_BOTH:
                builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.pull_to_refresh_pull_label).setCancelable(true)
                        .setPositiveButton(R.string.no_thanks, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface aDialog, int anId)
                            {
                                aDialog.cancel();
                            }
                        });
                dialog = builder.create();
                break;

            case DIALOG_INVALID_PHONE:
                builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.receive_push_notifications).setCancelable(true)
                        .setPositiveButton(R.string.no_thanks, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface aDialog, int anId)
                            {
                                // After an invalid phone, the field is focused and its text
                                // selected so the user can retype it, and then the dialog is
                                // closed.
                                RemindMeCallToAction.this.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        EditText phoneText = (EditText) RemindMeCallToAction.this.findViewById(R.id.email);
                                        phoneText.requestFocus();
                                        phoneText.selectAll();
                                    }
                                });
                                aDialog.cancel();
                            }
                        });
                dialog = builder.create();
                break;

            case DIALOG_INVALID_EMAIL:
                builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.push_notifications_category_title).setCancelable(true)
                        .setPositiveButton(R.string.no_thanks, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface aDialog, int anId)
                            {
                                // Same as for the phone field, applied to the email field.
                                RemindMeCallToAction.this.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        EditText emailText = (EditText) RemindMeCallToAction.this.findViewById(R.id.reminderTerms);
                                        emailText.requestFocus();
                                        emailText.selectAll();
                                    }
                                });
                                aDialog.cancel();
                            }
                        });
                dialog = builder.create();
                break;

            case DIALOG_UNABLE_TO_SEND:
                builder = new AlertDialog.Builder(context);
                builder.setMessage(this.getString(R.string.remind_me)).setCancelable(true)
                        .setPositiveButton(R.string.no_thanks, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface aDialog, int anId)
                            {
                                aDialog.cancel();
                            }
                        });
                dialog = builder.create();
                break;
        }
        return dialog;
    }

    /**
     * Opens a connection for the URL and reads its status code, blocking until the server answers,
     * so it must run off the UI thread as onClick arranges. Any IOException leaves the result at
     * -1, and the connection is closed in every case.
     */
    private int sendReminderRequest(ModifiableURL aUrl)
    {
        int responseCode = -1;
        HttpURLConnection urlConnection = null;
        try
        {
            urlConnection = NetworkUtils.getHttpConnection(aUrl);
            responseCode = urlConnection.getResponseCode();
        }
        catch (IOException e)
        {
            // swallow this exception, since we're returning a -1 error code
        }
        finally
        {
            NetworkUtils.closeHttpConnectionQuietly(urlConnection);
        }
        return responseCode;
    }
}
