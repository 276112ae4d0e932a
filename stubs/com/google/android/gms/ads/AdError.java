// Stand-in for the Google Mobile Ads SDK error.
package com.google.android.gms.ads;

public class AdError {
}
