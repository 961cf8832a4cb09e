// Stand-in for Google Play services' CredentialPickerConfig: how the hint picker looks.
package com.google.android.gms.auth.api.credentials;

/** The stand-in picker has no look of its own, so the settings change nothing. */
public class CredentialPickerConfig {

    private CredentialPickerConfig() {
    }

    public static class Builder {

        public Builder() {
        }

        public Builder setShowCancelButton(boolean showCancelButton) {
            return this;
        }

        public CredentialPickerConfig build() {
            return new CredentialPickerConfig();
        }
    }
}
