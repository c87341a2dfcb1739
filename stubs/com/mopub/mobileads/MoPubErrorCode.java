// Stand-in for MoPub's error codes, the ones adapters report.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL,
    NETWORK_NO_FILL,
    NETWORK_TIMEOUT,
    NETWORK_INVALID_STATE,
    SERVER_ERROR,
    INTERNAL_ERROR,
    ADAPTER_CONFIGURATION_ERROR,
    VIDEO_PLAYBACK_ERROR,
    UNSPECIFIED
}
