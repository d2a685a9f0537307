// Stand-in for the ad service's com.google.android.gms.ads.AdRequest: the builder that the app
// calls. No request is ever sent, so the test devices given to it are not kept.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";

    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
