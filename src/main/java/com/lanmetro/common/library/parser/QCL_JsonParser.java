package com.lanmetro.common.library.parser;

import com.lanmetro.debugtools.DebugLog;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads the top-level values of a JSON object; text that does not parse has no values. */
public class QCL_JsonParser {
    private JSONObject mJson = new JSONObject();

    public QCL_JsonParser(String json) {
        try {
            mJson = new JSONObject(json);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    public boolean hasTagValue(String tag) {
        return mJson.has(tag) && !mJson.isNull(tag);
    }

    /** The value as text, or "" when it is missing. */
    public String getTagValue(String tag) {
        return hasTagValue(tag) ? mJson.optString(tag, "") : "";
    }

    /** The value as a number, or 0 when it is missing or not a number. */
    public int getTagIntegerValue(String tag) {
        return mJson.optInt(tag, 0);
    }

    public JSONArray getJsonArray(String tag) {
        JSONArray array = mJson.optJSONArray(tag);
        return array == null ? new JSONArray() : array;
    }
}
