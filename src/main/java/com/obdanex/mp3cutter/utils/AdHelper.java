package com.obdanex.mp3cutter.utils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;

/**
 * Loads ads into ad views.
 */
public class AdHelper {

    /**
     * Loads the app's ad request into the given view; the emulator and testDeviceId, when given,
     * get test ads.
     */
    public static void loadBannerAd(NativeExpressAdView adView, String testDeviceId) {
        // The emulator always gets test ads. A null testDeviceId adds no further device.
        AdRequest.Builder builder = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        if (testDeviceId != null)
            builder.addTestDevice(testDeviceId);
        adView.loadAd(builder.build());
    }
}
