// Stand-in for Google Play services' HintRequest: what the hint picker is asked to offer.
package com.google.android.gms.auth.api.credentials;

/** The host answers the stand-in picker with whatever it chooses, so the settings change nothing. */
public class HintRequest {

    private HintRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        public Builder setHintPickerConfig(CredentialPickerConfig hintPickerConfig) {
            return this;
        }

        public Builder setPhoneNumberIdentifierSupported(boolean phoneNumberIdentifierSupported) {
            return this;
        }

        public Builder setEmailAddressIdentifierSupported(boolean emailAddressIdentifierSupported) {
            return this;
        }

        public HintRequest build() {
            return new HintRequest();
        }
    }
}
