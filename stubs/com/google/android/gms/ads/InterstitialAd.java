// Stand-in for the Google ad service's full-screen ad: MainActivity only declares a field of it.
package com.google.android.gms.ads;

public class InterstitialAd {
}
