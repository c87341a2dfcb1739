// Stand-in for MoPub's consent manager: whether GDPR applies and whether the user consented.
package com.mopub.common;

public class PersonalInfoManager {

    private boolean gdprApplies;
    private boolean consentGranted;

    public boolean gdprApplies() {
        return gdprApplies;
    }

    public void setGdprApplies(boolean gdprApplies) {
        this.gdprApplies = gdprApplies;
    }

    public boolean isConsentGranted() {
        return consentGranted;
    }

    public void setConsentGranted(boolean consentGranted) {
        this.consentGranted = consentGranted;
    }
}
