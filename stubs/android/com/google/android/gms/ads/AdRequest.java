/*
 * Stand-in for the Google Mobile Ads request. The local placeholder ads need no targeting, so the
 * test device ids are accepted and ignored.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
