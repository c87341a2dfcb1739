/*
 * Logs page console output and, while allowJsDialogs is false, cancels each alert, confirm and
 * prompt without showing it. On Lollipop and later, a permission request naming camera or
 * microphone capture is denied. Other requests, and geolocation prompts, go to the default
 * WebChromeClient handling.
 */
package com.tellalin.sdk.userinterface.view.layout.webview;

import android.os.Build;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.tellalin.sdk.debugging.Logger;

/**
 * Use this to handle any web view chrome client callbacks
 */
public class TellalinWebChromeClient extends WebChromeClient
{
	/**
	 * Whether JS dialogs are passed on to the default handling; otherwise each is dismissed at once
	 */
    private boolean allowJsDialogs = false;
    

       
    
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage){
        String dependency = "Uncaught ReferenceError";
        if(consoleMessage != null && consoleMessage.message() != null){
            Logger.d("FROM JS Console :: "+consoleMessage.message());
            // Messages containing "Uncaught ReferenceError" get only the short log line above,
            // without source and line number.
            if(!consoleMessage.message().contains(dependency)){
                Logger.d("JS console " + consoleMessage.message() + ((consoleMessage.sourceId() == null) ? "" : " at " + consoleMessage.sourceId()) + ":" + consoleMessage.lineNumber());
               
            }
            // True marks the message handled; a null message returns false so the default handling
            // applies.
            return true;
        }
        return false;
    }

    @Override
	public void onGeolocationPermissionsShowPrompt(String origin,
			GeolocationPermissions.Callback callback) {
    	super.onGeolocationPermissionsShowPrompt(origin, callback);
	}
	
    
    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        Logger.d("JS alert" + message);
        if(this.allowJsDialogs)
        {
        	return super.onJsAlert(view, url, message, result);	
        }
        // Cancelling dismisses the alert for the page, and returning true stops the WebView from
        // showing a dialog of its own.
        result.cancel();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        Logger.d("JS confirm " + message);
        if(this.allowJsDialogs)
        {
        	return super.onJsConfirm(view, url, message, result);	
        }
        // A cancelled confirm makes the page's confirm() return false.
        result.cancel();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        Logger.d("JS prompt " + message);
        if(this.allowJsDialogs)
        {
        	return super.onJsPrompt(view, url, message, defaultValue, result);	
        }
        // A cancelled prompt makes the page's prompt() return null.
        result.cancel();
        return true;
    }

	@Override
	public void onPermissionRequest(PermissionRequest request) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				String[] resources = request.getResources();
				boolean requestFortestVideo = false;
				// One capture resource is enough to deny the whole request, even when other
				// resources are also asked for.
				for (String r : resources) {

					if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equalsIgnoreCase(r) || PermissionRequest.RESOURCE_AUDIO_CAPTURE.equalsIgnoreCase(r)) {
						requestFortestVideo = true;
						break;
					}
				}
				if (requestFortestVideo) {
					request.deny();
				} else {
					super.onPermissionRequest(request);

				}
			}else {
				super.onPermissionRequest(request);
			}

		}catch(Throwable tw){
			Logger.printStackTrace(tw);
			// Any error while checking falls back to the default handling.
			super.onPermissionRequest(request);
		}
	}
}
