// Stand-in for Facebook sharing (facebook-common): instead of the Facebook share dialog, hands the
// quote and the link to the system share sheet (ACTION_SEND, text/plain, chooser).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(ShareContent content) {
        String text = String.valueOf(content.getContentUrl());
        if (content instanceof ShareLinkContent && ((ShareLinkContent) content).getQuote() != null) {
            text = ((ShareLinkContent) content).getQuote() + "\n" + text;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(send, null));
    }
}
