/*
 * Builds a SENDTO intent on a mailto URI with subject and body extras and starts whichever app
 * takes it. Any failure to start one becomes a long toast instead of a crash.
 */
package com.er.mo.apps.screenlock;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class EmailHelper {

    /**
     * Opens an e-mail app with the message filled in. Only a failure to start one, such as no app
     * taking mailto, shows the toast.
     */
    public static void sendEmail(Context context, String address, String subject, String body) {
        try {
            // The address is appended to the scheme exactly as given, with no encoding.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.no_email_app), Toast.LENGTH_LONG).show();
        }
    }
}
