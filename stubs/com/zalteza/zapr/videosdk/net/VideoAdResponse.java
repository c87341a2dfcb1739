// Stand-in for the Zapr SDK's ad response; adm is the ad markup.
package com.zalteza.zapr.videosdk.net;

public class VideoAdResponse {

    public String adm;

    public VideoAdResponse(String adm) {
        this.adm = adm;
    }
}
