/*
 * Opens the app-store link stored as a string resource in the store that fits the device: Amazon,
 * Samsung Apps, or Google Play otherwise. Each branch passes a store-scheme URL and a web fallback
 * to MarketLinkUtils.openUrl, then logs the URL and store to Analytics.
 */
package com.mivorio.dev628627.app683908;

import android.content.Context;
import android.widget.Toast;

public class Market142814 {
    public void runIntent(Context context){
		String sublink = context.getApplicationContext().getResources().getString(R.string.Market142814_sublink);
    	if (MarketLinkUtils.isAmazonDevice()) {
    		String amazonAppId = MarketLinkUtils.getAmazonAppId(sublink);
    		// An empty Amazon id shows a toast instead of opening anything.
    		if (amazonAppId.length() > 0){
	    		String marketUrl = "amzn://apps/" + amazonAppId;
	    		String webUrl = "http://www.amazon.com/gp/mas/dl/" + amazonAppId;
        		MarketLinkUtils.openUrl(context, marketUrl, webUrl);
        		Analytics.logEventUrl("Market", marketUrl, null);
        		Analytics.logEventProvider("Market", "Amazon", null);
        		Analytics.endEvent();
    		}
    		else
    			Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
    	}
    	else if (MarketLinkUtils.isSamsungDevice()) {
    		String samsungUrl = MarketLinkUtils.getSamsungAppsUrl(context, sublink);
    		// A null or empty Samsung URL is silently skipped, with no toast.
    		if (samsungUrl != null && !samsungUrl.equals("")) {
    			MarketLinkUtils.openUrl(context, samsungUrl, samsungUrl);
        		Analytics.logEventUrl("Market", samsungUrl, null);
        		Analytics.logEventProvider("Market", "Samsung Apps", null);
			Analytics.endEvent();
    		}
    	}
    	else {
	    	String marketUrl = "market://" + sublink;
	    	String webUrl;
	    	if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
	    		webUrl = "http://play.google.com/store/apps/" + sublink;
	    	else if (sublink.startsWith("dev?"))
	    		webUrl = "https://play.google.com/store/apps/" + sublink;
	    	else
	    		webUrl = "http://play.google.com/store/" + sublink;
    		MarketLinkUtils.openUrl(context, marketUrl, webUrl);
    		Analytics.logEventUrl("Market", marketUrl, null);
    		Analytics.logEventProvider("Market", "Google Play", null);
    		Analytics.endEvent();
    	}
		// Logged and dispatched on every path, even when nothing was opened.
		Analytics.logScreen("Market");
		Analytics.dispatch();
    }
}
