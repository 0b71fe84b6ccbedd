/*
 * Wraps common Android intents used from a contact card: SMS, email, adding the person to the
 * system contacts, opening a link and placing a call. The single instance holds no state. Each
 * method only builds an intent from its arguments and starts an activity with the given context,
 * so the outcome is left to whichever app handles the intent.
 */
package com.huawei.it.w3m.im.contact.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class VcardHandler {
    /**
     * Created lazily on the first getInstance call and reused after that.
     */
    private static VcardHandler instance;

    private VcardHandler() {
    }

    public static VcardHandler getInstance() {
        if (instance == null) {
            instance = new VcardHandler();
        }
        return instance;
    }

    //Send short message
    public void sendMessage(Context context, String phone_num, String content) {
        // Opens the SMS app directly for the number, with the body in the sms_body extra; the
        // concatenation turns null content into the text "null".
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("smsto:" + phone_num));
        intent.putExtra("sms_body", "" + content);
        context.startActivity(intent);
    }

    // Send SMS
    public void sendSms(Context context, String tel_num, String content) {
        // Same SMS intent as sendMessage, but shown through a chooser titled "Sending ..."; here
        // null content stays null.
        Intent iIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + tel_num));
        iIntent.putExtra("sms_body", content);    // Message content
        context.startActivity(Intent.createChooser(iIntent, "Sending ..."));
    }

    //send Email
    public void sendEmail(Context context, String email, String _title, String content) {
        // The address is trimmed, so a null email throws before any intent is built; subject and
        // body go in the standard extras, and a chooser with an empty title is shown.
        Uri uri = Uri.parse("mailto: " + email.trim());
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, _title);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        context.startActivity(Intent.createChooser(intent, ""));
    }

    // Send Email (with Attachment support)
    public void sendEmailWithExtra(Context context, String email, String _title, String content) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        // Always attaches the same file, 1.png in the Screenshots folder under DCIM in external
        // storage, whether or not it exists. The recipient is passed as a one-element array, as
        // EXTRA_EMAIL expects.
        File file = new File(Environment.getExternalStorageDirectory().getPath() + File.separator
                + "DCIM" + File.separator + "Screenshots" + File.separator + "1.png");
        intent.setType("application/octet-stream");
        String[] email_recever = {email};
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, email_recever);   //Email Address
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, _title);     //Email Theme
        intent.putExtra(android.content.Intent.EXTRA_TEXT, content);     //Email Body
        intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
        context.startActivity(Intent.createChooser(intent, ""));
    }

    // Add Contacts 1
    public void addContacts(Context context, String _username, String _usertel, String _userlocation, String _useremail) {
        // The context is cast to Activity for startActivityForResult with request code 1, so a
        // non-Activity context throws ClassCastException; the result comes back in that activity's
        // onActivityResult.
        Intent i = new Intent("android.intent.action.INSERT");
        i.setType("vnd.android.cursor.dir/contact");
        i.putExtra("name", _username);                                    //Name
        i.putExtra("phone", _usertel);                                  //Telephone
        i.putExtra("phone_type", 3);        //Phone type
        i.putExtra("email", _useremail);                              //Email and email type
        i.putExtra("email_type", 2);
        i.putExtra("postal", _userlocation);                               //Address
        ((Activity) context).startActivityForResult(i, 1);
    }

    // Add Contacts 2
    public void addContacts(Context context, String _username, String[] _usertel, String _userlocation, String _useremail, String _company) {
        Intent i = new Intent("android.intent.action.INSERT");
        i.setType("vnd.android.cursor.dir/contact");
        i.putExtra("name", _username);                //Name
        // Up to three numbers map in order to the phone, secondary and tertiary extras, so an
        // array of four fills all three and drops the last; a null or empty array adds no phone
        // extra.
        if (_usertel != null && _usertel.length > 0) {
            if (_usertel.length >= 1) {
                i.putExtra("phone", _usertel[0]);              // Phone number
            }
            if (_usertel.length >= 2) {
                i.putExtra("secondary_phone", _usertel[1]);    // Other (optional)
            }
            if (_usertel.length >= 3) {
                i.putExtra("tertiary_phone", _usertel[2]);     // Other (optional)
            }
        }
        i.putExtra("email", _useremail);                    //Email
        i.putExtra("email_type", 2);   //Email type
        i.putExtra("postal", _userlocation);               //Address
        i.putExtra("company", _company);                  //Company
        ((Activity) context).startActivityForResult(i, 1);

    }

    //  Open URL page
    public void opeUrl(Context context, String url) {
        Uri uri = Uri.parse(url);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(it);
    }

    //call
    public void call(Context context, String num) {
        // ACTION_CALL dials at once instead of opening the dialer, which Android permits only when
        // the app holds the call-phone permission; a null num throws in concat.
        Intent in = new Intent();
        in.setAction(Intent.ACTION_CALL);
        in.setData(Uri.parse("tel:".concat(num)));
        context.startActivity(in);
    }
}
