/*
 * Stand-in for the ad service's full-screen ad, which is not rebuilt here. It never has an ad
 * loaded, so every caller goes straight on.
 */
package unnamed;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void setAdListener(AdListener listener) {
    }

    public void show() {
    }
}
