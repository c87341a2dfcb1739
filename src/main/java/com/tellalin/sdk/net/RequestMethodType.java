/*
 * HTTP methods for ApiRequest; TrackerTask checks for GET.
 */
package com.tellalin.sdk.net;

public enum RequestMethodType {
    GET, POST, PUT
}
