/*
 * Stand-in for the ad service's ad listener, which is not rebuilt here. The stand-in ad never
 * loads, so nothing calls it.
 */
package unnamed;

public class AdListener {

    public void onAdClosed() {
    }
}
