// Stand-in for Remote Config's fetch information: the time of the last (local) fetch.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigInfo {

    long fetchTimeMillis;

    public long getFetchTimeMillis() {
        return fetchTimeMillis;
    }
}
