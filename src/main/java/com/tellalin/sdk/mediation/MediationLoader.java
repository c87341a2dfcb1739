/*
 * Turns the mediation server's JSON reply into network descriptions, and then into live network
 * objects. parseMediationResponse applies the shared config and checks the status. It then reads
 * each ranked entry into an AdNetworkInfo and queues or stores the listed trackers. createNetworks
 * then builds one network per description. A failing status, an unreadable network list or a
 * missing network array throws a TellalinException, while a bad single entry is only logged and
 * skipped.
 */
package com.tellalin.sdk.mediation;

import android.content.Context;

import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.RequestQueue;
import com.tellalin.sdk.adnetworks.AdFormat;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.adnetworks.S2SAdNetwork;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.ErrorCode;
import com.tellalin.sdk.exceptions.TellalinException;
import com.tellalin.sdk.models.ApiRequest;
import com.tellalin.sdk.models.Store;
import com.tellalin.sdk.net.RequestMethodType;
import com.tellalin.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class will parse the Mediation Network Response
 *
 */
public final class MediationLoader {

	/**
	 * S2S entries get an S2SAdNetwork set up with the given context; the others are created by
	 * reflection and set up with the activity held by AdManager instead. Because every Throwable
	 * is caught, a failed lookup, creation, cast or initialisation returns null, as does a missing
	 * class name.
	 */
	static AdNetwork createNetwork(Context context, AdNetworkInfo network) {
		Logger.i("creating new network!");
		//If its integration type is s2s then return here
		if ("S2S".equals(network.getIntegrationType())) {
			AdNetwork s2sNetwork = new S2SAdNetwork();
			s2sNetwork.initNetwork(context, network);
			return s2sNetwork;
		}
		try {
			String className = "";
			// A "className" in the entry's custom data takes precedence over the class name at the
			// top level of the entry.
			if (null != network.getCustomData() && (network.getCustomData().containsKey("className"))) {
				className = network.getCustomData().get("className");
			}

			if (!StringHelper.isNotEmpty(className)) {
				className = network.getClassName();
			}

			if (StringHelper.isNotEmpty(className)) {
				AdNetwork obj = (AdNetwork) Class.forName(className).newInstance();
				obj.initNetwork(AdManager.getInstance().getAssignedActivity(), network);
				return obj;
			}
		} catch (Throwable err) {
			Logger.printStackTrace("Could not instantiate class", err);
		}

		return null;
	}

	public static List<AdNetworkInfo> parseMediationResponse(Context context, String netResponse) throws Exception {
		List<AdNetworkInfo> networks = new ArrayList<AdNetworkInfo>();
		Logger.i("Network response is " + netResponse);
		// An empty response yields an empty list without touching config, trackers or gesture
		// data.
		if (StringHelper.isNotEmpty(netResponse)) {
			JSONObject respInJson = new JSONObject(netResponse);
			String statusCode = respInJson.optString("status");
			String statusMsg = respInJson.optString("message");
			// The network list arrives as a string holding JSON, so it is parsed a second time
			// below, and that parse runs before the status check.
			String networkList = respInJson.optString("others");

			// Config is applied before the status is checked, so a reply with a failing status
			// still updates it.
			ConfigParser.parseConfig(context, respInJson, false);
			JSONObject jsonList = null;
			try {
				jsonList = new JSONObject(networkList);
			} catch (Exception err) {
				Logger.printStackTrace("Invalid Network Response." + statusMsg + " details " + networkList, err);
				throw new TellalinException(ErrorCode.ERROR_INVALID_DATA.toString() + statusMsg);
			}

			// Only status "1" counts as success; any other value, including a missing one, throws
			// with the server's message appended.
			if ("1".equalsIgnoreCase(statusCode)) {
				JSONArray networkArray = jsonList.optJSONArray("Networks");
				if (null != networkArray) {
					for (int i = 0; i < networkArray.length(); i++) {
						try {
							JSONObject obj;
							obj = networkArray.optJSONObject(i);
							if (null != obj) {
								Iterator<String> keys = obj.keys();
								// The first key of each element is taken as the network name, and
								// its value holds that network's settings. An empty element, or a
								// name without an inner object, throws on these reads and is
								// discarded by the catch below.
								final String networkName = keys.next();
								Logger.d("Network name " + networkName);
								JSONObject networkConfig = obj.optJSONObject(networkName);
								String classname = networkConfig.optString("className").trim();
								String intType = networkConfig.optString("integration_type").trim();
								String id = networkConfig.optString("id").trim();
								String customData = networkConfig.optString("custom_data").trim();
								String adFormat = networkConfig.optString("adFormat").trim();

								String cachingTimeOut = networkConfig.optString("timeout", "").trim();

								AdNetworkInfo adNetworkInfo = new AdNetworkInfo(networkName, classname, intType, id, customData);
								// A missing or non-numeric adFormat throws here, before the entry
								// is added, so the whole entry is dropped.
								adNetworkInfo.setAdFormat(Integer.parseInt(adFormat));
								adNetworkInfo.setNetworkType(networkConfig.optInt("network_type", 2));

								//Set comscore client id only for tellalin and if format is video
								if(adNetworkInfo.isTellalinNetwork() && adNetworkInfo.getAdFormat() == AdFormat.VIDEO.getValue()) {
									String comScoreClientId = networkConfig.optString("comscore_client_id");
									if(StringHelper.isNotEmpty(comScoreClientId)) {
										adNetworkInfo.setComScorePartnerId(comScoreClientId.trim());
									}
								}

								if (StringHelper.isNotEmpty(cachingTimeOut)) {
									// The timeout is given in seconds and kept in milliseconds, so
									// "30" becomes 30000.
									adNetworkInfo.setCachingTimeOut(Long.parseLong(cachingTimeOut) * 1000);
								}
								// The entry is added once its timeout has parsed; a bad "timeout"
								// value drops the whole entry.
								networks.add(adNetworkInfo);
								adNetworkInfo.setIsIncent(networkConfig.optInt("incent",0));
								adNetworkInfo.setIsNonIncent(networkConfig.optInt("non_incent",0));

								if(intType.equalsIgnoreCase("S2S")){
									// S2S entries overwrite the format parsed above, falling back
									// to 0 here, and also take a response format and a request
									// url.
									adNetworkInfo.setAdFormat(networkConfig.optInt("adFormat", 0));
									adNetworkInfo.setResponseFormat(networkConfig.optInt("responseFormat", 0));
									adNetworkInfo.setRequestUrl(networkConfig.optString("requestUrl","").trim());
								}


							} else {
								Logger.i("No Network At Priority" + i);
							}
						} catch (Exception err) {
							Logger.printStackTrace("Discarding network at " + i, err);
						}
					}

				} else {
					Logger.i("No Network In Mediation Response");
					throw new TellalinException(ErrorCode.ERROR_NO_ADNETWORK.toString());
				}
			} else {
				throw new TellalinException("Network Request Failed" + statusMsg);
			}
			// Trackers and gesture data are reached only when the status was "1" and a network
			// array was present, since every other path has thrown.
			String metrics = respInJson.optString("trackers").trim();
			if (StringHelper.isNotEmpty(metrics)) {
				sendTrackers(metrics,context);
			}

			//Parse Gesture Data
			String gestureData = respInJson.optString("gt_res_and");
			Store store=Store.getInstance(context);
			store.setGestureDataZipUrl(gestureData);

		}
		return networks;
	}

	/**
	 * Keeps the order of infos, minus any entry createNetwork returned null for.
	 */
	public static List<AdNetwork> createNetworks(Context context, List<AdNetworkInfo> infos) {
		List<AdNetwork> networks = new ArrayList<AdNetwork>();
		for (int i = 0; i < infos.size(); i++) {
			AdNetwork net = createNetwork(context, infos.get(i));
			if (null != net) {
				networks.add(net);
			}
		}

		return networks;
	}

	/**
	 * Copies every top-level key of a JSON object with its value as a string. Empty input gives an
	 * empty map, and so does input that is not a JSON object, after logging a stack trace.
	 */
	public static Map<String, String> parseStringMap(String input) {
		Map<String, String> retval = new HashMap<String, String>();
		if (StringHelper.isNotEmpty(input)) {
			try {
				JSONObject jsonObject = new JSONObject(input);
				Iterator keysToCopyIterator = jsonObject.keys();
				while (keysToCopyIterator.hasNext()) {
					String key = keysToCopyIterator.next().toString();
					retval.put(key, jsonObject.optString(key, ""));
				}
			} catch (Exception err) {
				Logger.printStackTrace(err);
			}
		}
		return retval;
	}

	private static void sendTrackers(String trackers, Context context) {
		try {
			JSONObject obj = new JSONObject(trackers);

			// A key missing from the trackers object yields null, which sendTracker ignores, so
			// only the trackers that are listed are acted on.
			sendTracker("session_tracker", obj.optJSONObject("session_tracker"),context);
			sendTracker("iga_tracker", obj.optJSONObject("iga_tracker"),context);
			sendTracker("network_event_tracker", obj.optJSONObject("network_event_tracker"),context);
			sendTracker("failed_tracker", obj.optJSONObject("failed_tracker"),context);
			sendTracker("iap_tracker", obj.optJSONObject("iap_tracker"),context);
			sendTracker("submit_feedback", obj.optJSONObject("submit_feedback"),context);
			sendTracker("get_notification", obj.optJSONObject("get_notification"),context);
			sendTracker("notification_event_tracker", obj.optJSONObject("notification_event_tracker"),context);
			sendTracker("app_install_tracker", obj.optJSONObject("app_install_tracker"),context);
			sendTracker("gratification_tracker", obj.optJSONObject("gratification_tracker"),context);
			sendTracker("get_categories", obj.optJSONObject("get_categories"),context);
			sendTracker("post_categories_count", obj.optJSONObject("post_categories_count"),context);

		} catch (Exception e) {
			Logger.printStackTrace("Could not parse API list", e);
		}
	}

	/**
	 * Entries need both a type and a url; any type other than POST or PUT, ignoring case, is sent
	 * as GET.
	 */
	private static void sendTracker(String key, JSONObject obj,Context context) {
		if (null != obj) {
			String method = obj.optString("type");
			String url = obj.optString("url");
			String data = obj.optString("params");

			if (StringHelper.isNotEmpty(method) && StringHelper.isNotEmpty(url)) {
				RequestMethodType requestMethodType = RequestMethodType.GET;
				if("POST".equalsIgnoreCase(method)) {
					requestMethodType = RequestMethodType.POST;
				} else if("PUT".equalsIgnoreCase(method)) {
					requestMethodType = RequestMethodType.PUT;
				}
				// The two notification keys are not queued but kept in the Store as the url with
				// the params appended directly, so url "u" and params "p" give "up". Every other
				// key is queued under its own name.
				if("notification_event_tracker".equalsIgnoreCase(key)){
					Store pStorage=Store.getInstance(context);
					pStorage.setNotificationEventTracker(url+data);
				} else if("get_notification".equalsIgnoreCase(key)){
					Store pStorage=Store.getInstance(context);
					pStorage.setNotificationRequest(url+data);
				}else{
					RequestQueue.getInstance().addRequest(key, new ApiRequest(requestMethodType, url, data));
				}
			}
		}
	}


}
