// Stand-in for the MoPub SDK's entry point: the consent state that adapters read.
package com.mopub.common;

/**
 * The consent state MoPub holds for this process. Personal information may be collected where
 * GDPR does not apply, or where it applies and the user gave consent.
 */
public class MoPub {

    private static final PersonalInfoManager personalInfoManager = new PersonalInfoManager();

    public static PersonalInfoManager getPersonalInformationManager() {
        return personalInfoManager;
    }

    public static boolean canCollectPersonalInformation() {
        return !personalInfoManager.gdprApplies() || personalInfoManager.isConsentGranted();
    }
}
