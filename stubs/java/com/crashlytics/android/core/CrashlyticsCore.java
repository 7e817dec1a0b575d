// Stand-in for the Crashlytics core kit, which can't be had here: its builder only keeps the
// disabled switch.
package com.crashlytics.android.core;

public class CrashlyticsCore {

    final boolean disabled;

    CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
