/*
 * Callback contract for JSON data events: six methods each receive the JSON object for one kind of
 * event, and onComplete takes no data.
 */
package com.apptimize;

import org.json.JSONObject;

public interface JsonListener {

  void onDataReceived(JSONObject data);

  void onDataFailed(JSONObject data);

  void onDataLoaded(JSONObject data);

  void onDataCleared(JSONObject data);

  void onDataUpdated(JSONObject data);

  void onDataSaved(JSONObject data);

  void onComplete();
}
