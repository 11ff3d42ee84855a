/*
 * Stand-in for HMS Core IAP: a status code and message, with the activity to start as its
 * resolution.
 */
package com.huawei.hms.support.api.client;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class Status {

    private final int statusCode;
    private final String statusMessage;
    private final Class<? extends Activity> resolution;

    public Status(int statusCode, String statusMessage, Class<? extends Activity> resolution) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public boolean hasResolution() {
        return resolution != null;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution == null) {
            throw new IntentSender.SendIntentException("status has no resolution");
        }
        // Starts the activity class directly; an HMS Status sends its resolution PendingIntent
        // instead.
        activity.startActivityForResult(new Intent(activity, resolution), requestCode);
    }
}
