/*
 * Opens a store page for a sublink read from string resources. It chooses among an Amazon path, an
 * alternate store link, or market and web URIs, then hands the pair of links to MarketLinkOpener.
 */
package com.dalredor.mp3akustikindonesia;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1614936211_4484bc78e9 {

    public void runIntent(Context context) {
        Context appContext = context.getApplicationContext();
        // The application context is used only to read the resource; the caller's context is still
        // used to open links and show the toast.
        String sublink = appContext.getResources().getString(R.string.Googleplay_1614936211_4484bc78e9_sublink);
        if (MarketLinkOpener.isAmazonStore()) {
            String amazonPath = MarketLinkOpener.toAmazonPath(sublink);
            // An empty Amazon path cannot form a link, so a short toast is shown and nothing is
            // opened.
            if (amazonPath.length() > 0) {
                MarketLinkOpener.openLink(context, "amzn://apps/" + amazonPath, "http://www.amazon.com/gp/mas/dl/" + amazonPath);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLinkOpener.isAlternateStore()) {
            String link = MarketLinkOpener.getAlternateStoreLink(context, sublink);
            // A null or empty alternate link is skipped without any message to the user.
            if (link != null && !link.equals("")) {
                MarketLinkOpener.openLink(context, link, link);
            }
        } else {
            // Build market and web URIs
            String marketLinkRoot = "market://";
            String webLinkRoot;
            if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
                webLinkRoot = "http://play.google.com/store/apps/";
            } else if (sublink.startsWith("dev?"))
                webLinkRoot = "https://play.google.com/store/apps/";

            else webLinkRoot = "http://play.google.com/store/";
            String marketUri = marketLinkRoot + sublink;
            String webUri = webLinkRoot + sublink;
            MarketLinkOpener.openLink(context, marketUri, webUri);
        }
    }

}
