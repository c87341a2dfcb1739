/*
 * Reports one mediation event of a network to the request registered in the RequestQueue under
 * "network_event_tracker", and silently does nothing when no such request is registered. The
 * request runs in the background with the Store's HTTP timeout.
 */
package com.tellalin.sdk.session;

import android.content.Context;

import com.tellalin.sdk.RequestQueue;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.models.ApiRequest;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.utils.UrlUtils;

/**
 * Reports mediation events of a network to the network event tracker, when one is registered.
 */
public class SessionTracker {

    public static void trackNetworkEvent(final Context context, final String networkId, final NetworkTrackerEvents event) {
        final ApiRequest request = RequestQueue.getInstance().getRequest("network_event_tracker");
        if (request == null) {
            return;
        }
        // The caller returns at once, and a failed send is only logged, so it never learns the
        // outcome.
        UrlUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // The body is a form query. For example, MEDIATION_NETWORK_DEFAULTED for
                    // network "ab c" gives network_id=ab%20c&event=1 or similar, with only the id
                    // URL-encoded.
                    request.execute("network_id=" + UrlUtils.encode(networkId) + "&event=" + event.getValue(),
                            null, Store.getInstance(context).getHttpTimeout());
                } catch (Exception e) {
                    Logger.printStackTrace("Could not track network event " + event, e);
                }
            }
        });
    }
}
