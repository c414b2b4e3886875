// Stand-in for the Google User Messaging Platform (consent), which no registry here serves; written for this project.
package com.google.android.ump;

public class ConsentRequestParameters {

    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
