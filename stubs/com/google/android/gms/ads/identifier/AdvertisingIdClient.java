// Stand-in for Google Play services' advertising id client, which the Moat availability check
// loads; no advertising id is handed out here.
package com.google.android.gms.ads.identifier;

public class AdvertisingIdClient {
}
