// Stand-in for the Google Mobile Ads SDK request configuration (child-directed tag, content rating).
package com.google.android.gms.ads;

public class RequestConfiguration {
    /**
     * These are public fields here; the SDK exposes them only through getters such as
     * getTagForChildDirectedTreatment.
     */
    public final int tagForChildDirectedTreatment;
    public final String maxAdContentRating;

    RequestConfiguration(int tagForChildDirectedTreatment, String maxAdContentRating) {
        this.tagForChildDirectedTreatment = tagForChildDirectedTreatment;
        this.maxAdContentRating = maxAdContentRating;
    }

    public Builder toBuilder() {
        return new Builder().setTagForChildDirectedTreatment(tagForChildDirectedTreatment).setMaxAdContentRating(maxAdContentRating);
    }

    public static class Builder {
        // -1 and "" mean unspecified.
        private int tag = -1;
        private String rating = "";

        public Builder setTagForChildDirectedTreatment(int tag) {
            this.tag = tag;
            return this;
        }

        public Builder setMaxAdContentRating(String rating) {
            this.rating = rating;
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(tag, rating);
        }
    }
}
