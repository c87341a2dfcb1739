/*
 * Filters a JSON array of notifications down to those meant for this device and user, and copies
 * each kept entry into a TellalinNotification. An entry is kept only when its platform, app
 * version and country pass, and when the days since the stored last-seen time pass the given
 * bounds. A rejected entry is only logged. A reply that is not a JSON array raises a
 * TellalinException, while elements that are not objects are skipped without a log.
 */
package com.tellalin.sdk.mediation;

import android.content.Context;

import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.exceptions.TellalinException;
import com.tellalin.sdk.notification.TellalinNotification;
import com.tellalin.sdk.utils.DeviceInfo;
import com.tellalin.sdk.models.Store;
import com.tellalin.util.StringHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationParser {

	public static List<TellalinNotification> parseNotifications(String jsonData, Context context) throws TellalinException {

		List<TellalinNotification> arrayList = new ArrayList<TellalinNotification>();

		try {

			JSONArray  jsonArray=new JSONArray(jsonData);;


			Store pStorage=Store.getInstance(context);
			// Days elapsed since the last-seen time kept in the Store, at 86400000 ms per day; it
			// is computed once and shared by every entry.
			final float days= (System.currentTimeMillis()-pStorage.getLastSeen())/86400000L;



			for (int i = 0; i < jsonArray.length(); i++) {

				JSONObject object = jsonArray.optJSONObject(i);
				if (null != object) {

					TellalinNotification data = new TellalinNotification();
					String platform = object.optString("platform");
					boolean valid=true;
					String errorMessage="";
					// A missing platform applies to all platforms; otherwise the platform must
					// read Android, ignoring case.
					if (!("Android".equalsIgnoreCase(platform)) && StringHelper.isNotEmpty(platform)) {
						errorMessage="This notification is not for android platform !";
						valid=false;
					}else{
						String appVersion=object.optString("app_version");
						// An absent app_version likewise matches every version, while a given one
						// must equal this app's version name, ignoring case.
						if(!(DeviceInfo.getAppVersionName(context).equalsIgnoreCase(appVersion)) && StringHelper.isNotEmpty(appVersion)){
							errorMessage="This notification is not for this application version !";
							valid=false;
						}else{
							// filter on country
							JSONArray jCountries=object.optJSONArray("country");
							// When a country array is present, it must contain the device's
							// country code, or the device code must be "Unknown", which accepts
							// any non-empty array. An empty array rejects the entry. The list only
							// records whether a match was found.
							if(jCountries!=null){

								ArrayList<String> lCountries=new ArrayList<String>();
								for(int iCount=0;iCount<jCountries.length();iCount++){
									if(DeviceInfo.getCountryCode(context).equalsIgnoreCase(jCountries.optString(iCount)) ||
											DeviceInfo.getCountryCode(context).equalsIgnoreCase("Unknown")){
										lCountries.add(jCountries.optString(iCount));
										break;
									}
								}
								if(lCountries.size()==0){
									errorMessage="This notification is not for this country !";
									valid=false;
								}
							}
							if(valid){
								// filter on last seen days
	                            String lastSeenLimit=object.optString("last_seen_min_days");
	                            // The min check runs first, and the max check runs only when the
	                            // min check passed. lastSeenLimit holds whichever bound was read
	                            // last, so the error message names the one that failed to parse.
	                            try {
								if(StringHelper.isNotEmpty(lastSeenLimit)){
	                                Logger.e("days : "+days+" lastSeenMin: "+lastSeenLimit);
	                                // The bounds are inclusive. A non-numeric bound makes the
	                                // notification invalid.
	                                if(days<Long.parseLong(lastSeenLimit)){
	                                	valid=false;
	                                    errorMessage="user has launched application before min range !";
	                                }
	                            }
	                            if(valid){
	                            	lastSeenLimit=object.optString("last_seen_max_days");
	                            	if(StringHelper.isNotEmpty(lastSeenLimit)){
	                            		Logger.e("days : "+days+" lastSeenMax: "+lastSeenLimit);
	                            		// With min "3" and max "7", days of 2 is rejected here by
	                            		// the min check, 3 and 7 pass, and 8 is rejected.
	                            		if(days>Long.parseLong(lastSeenLimit)){
	                            			valid=false;
	                            			errorMessage="user has launched application after max range !";
	                            		}
	                            	}
	                            }
	                            } catch (NumberFormatException e) {
	                            	valid=false;
	                            	errorMessage="last seen days are not a number : "+lastSeenLimit;
	                            }
	                            if(valid){
	                            	data.setId(object.optString("id"));
	                            	data.setAppId(object.optString("app_id"));
	                            	data.setHeader(object.optString("header"));
	                            	data.setBody(object.optString("body"));
	                            	data.setImage(object.optString("image"));
	                            	// The received time is the time of parsing, while the insert
	                            	// time comes from the reply.
	                            	data.setReceivedTime(Long.toString(System.currentTimeMillis()));
	                            	data.setAppUuid(pStorage.getAppUuid());
		    						data.setRepeatBy(object.optString("repeat_by"));//Repeate By :
		    						data.setFrequency(object.optString("frequency"));//Frequency:
		    						data.setDates(object.optString("dates"));//Dates (string)
		    						data.setHour(object.optString("hour"));//Hour (string)
		    						data.setDays(object.optString("days"));//Days (string)

		    						String insertTime=object.optString("insertdatetime");
		    						if(StringHelper.isNotEmpty(insertTime)){
		    							// The timestamp is read in the device's default time zone
		    							// and stored as epoch milliseconds.
		    							SimpleDateFormat simpleDateFormat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		    							try {
		    								data.setInsertTime(Long.toString(simpleDateFormat.parse(insertTime).getTime()));
		    							} catch (ParseException e) {
		    								Logger.e("Parsing of insertdatetime failed : "+insertTime);
		    								// A time that does not parse becomes the current time.
		    								data.setInsertTime(Long.toString(System.currentTimeMillis()));
		    							}
		    						}else{
		    							data.setInsertTime(Long.toString(System.currentTimeMillis()));
		    						}
	    							arrayList.add(data);
	                            }
							}

						}
					}
					if(!valid){
						Logger.e(errorMessage);
					}


				}
			}

		} catch (JSONException e) {
			// A JSONException here comes from parsing the top-level array, since the per-entry
			// reads use opt methods.
			Logger.printStackTrace(e);
			/* Throw an exception */
			throw new TellalinException("Failed To Parse Notification Response !");
		}

		return arrayList;
	}


}
