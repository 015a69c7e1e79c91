/*
 * Wraps a single activity handler kept in a static field, so every ArtInstance shares the handler
 * set by the last appDidLaunch. Each send or track method first checks that the handler exists,
 * logging an error if not. It forwards to the handler, and any NullPointerException thrown during
 * that call is caught and logged.
 */
package jp.co.d2c.sdk;

import android.content.Context;

import java.util.Map;

public class ArtInstance {

    private static ArtInstance defaultInstance;
    private static ARTActivityHandler activityHandler;

    /**
     * Returns false and logs an error when appDidLaunch has not yet created the handler.
     */
    private boolean checkActivityHandler() {
        boolean isEnabled = true;
        if (activityHandler == null) {
            getLogger().error("Please initialize Adjust by calling 'onCreate' before");
            isEnabled = false;
        }
        return isEnabled;
    }

    private static Logger getLogger() {
        return ARTAdFactory.getLogger();
    }

    /**
     * There is no handler check here, so calling this before appDidLaunch throws a
     * NullPointerException.
     */
    public Context getContext() {
        return activityHandler.getContext();
    }


    public void appDidLaunch(Context context) {
        // Each call replaces the shared handler for all instances.
        activityHandler = new ARTActivityHandler(context);
    }

    public void sendReferrer(String referrer) {
        try {
            if (checkActivityHandler() == true) activityHandler.sendReferrerConversion(referrer);
        }catch (java.lang.NullPointerException e){
            getLogger().error("No activity handler found");
        }
    }

    public void sendConversion(String startPage) {
        try {
            if (checkActivityHandler() == true) activityHandler.sendConversionWithStartPage(startPage);
        }catch (java.lang.NullPointerException e){
            getLogger().error("No activity handler found");
        }
    }

    public void trackEvent(String eventToken) {
        if (checkActivityHandler() == true) trackEvent(eventToken, null, null);
    }

    public void trackEvent(String eventToken, String customParam, Map data) {
        try {
            if (checkActivityHandler() == true) activityHandler.trackEvent(eventToken, customParam, data);
        }catch (java.lang.NullPointerException e){
            getLogger().error("No activity handler found");
        }
    }


}
