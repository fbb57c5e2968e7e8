package com.apptimize;

import org.json.JSONObject;

/**
 * A JSON object with no entries.
 */
class EmptyJsonObject extends JSONObject {
}
