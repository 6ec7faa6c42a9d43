package com.dalredor.mp3akustikindonesia;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens the app's pages on the store this build is for.
 */
final class MarketLinkOpener {

    static final String STORE_GOOGLE_PLAY = "googleplay";
    static final String STORE_AMAZON = "amazon";
    static final String STORE_ALTERNATE = "alternate";

    private static final String DETAILS = "details?id=";

    /** The store this build is for. */
    static String store = STORE_GOOGLE_PLAY;

    private MarketLinkOpener() {
    }

    static boolean isAmazonStore() {
        return STORE_AMAZON.equals(store);
    }

    static boolean isAlternateStore() {
        return STORE_ALTERNATE.equals(store);
    }

    /** The Amazon path of a "details?id=" sublink, or "" for any other sublink. */
    static String toAmazonPath(String sublink) {
        // "details?id=com.example" becomes "android?p=com.example".
        return sublink.startsWith(DETAILS) ? "android?p=" + sublink.substring(DETAILS.length()) : "";
    }

    /** The alternate store's link for a "details?id=" sublink; "" without an alternate store. */
    static String getAlternateStoreLink(Context context, String sublink) {
        String root = context.getString(R.string.alternate_store_root);
        // An empty alternate_store_root means this build has no alternate store, so the result is
        // "".
        return (root.length() > 0 && sublink.startsWith(DETAILS)) ? root + sublink.substring(DETAILS.length()) : "";
    }

    /** Opens uri, or fallbackUri where no app takes uri, or tells the user neither opens. */
    static void openLink(Context context, String uri, String fallbackUri) {
        for (String link : new String[] {uri, fallbackUri}) {
            try {
                // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (ActivityNotFoundException e) {
                // Try the next link.
            }
        }
        // Reached only when neither uri nor fallbackUri found an app; other exceptions from
        // startActivity are not caught.
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
    }
}
