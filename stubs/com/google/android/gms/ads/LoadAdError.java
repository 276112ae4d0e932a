// Stand-in for the Google Mobile Ads SDK load error.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
