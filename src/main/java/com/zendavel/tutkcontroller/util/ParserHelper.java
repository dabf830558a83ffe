package com.zendavel.tutkcontroller.util;

import com.zendavel.tutkcontroller.definevalue.CloudDeviceInfo;
import com.zendavel.tutkcontroller.definevalue.organization.OrganizationInfo;
import com.zendavel.tutkcontroller.definevalue.organization.OrganizationUser;
import com.lanmetro.debugtools.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Turns the entries of the cloud service's replies into their data classes.
 */
public class ParserHelper {

    /** One device entry of a device list; null when the text is not a JSON object. */
    public static CloudDeviceInfo cloudDeviceInfoParser(String deviceJson) {
        try {
            return new CloudDeviceInfo(new JSONObject(deviceJson));
        } catch (JSONException e) {
            DebugLog.log(e);
            return null;
        }
    }

    /**
     * One organization entry. Its members are listed in usersById under the organization's id,
     * which the callers share across the entries of one reply.
     */
    public static OrganizationInfo organizationResultParser(JSONObject organization, HashMap<String, ArrayList<OrganizationUser>> usersById) {
        String id = organization.optString("id");
        ArrayList<OrganizationUser> users = usersById.get(id);
        if (users == null) {
            users = new ArrayList<>();
            usersById.put(id, users);
        }
        JSONArray userArray = organization.optJSONArray("users");
        for (int i = 0; userArray != null && i < userArray.length(); i++) {
            JSONObject user = userArray.optJSONObject(i);
            if (user != null) {
                users.add(new OrganizationUser(user.optString("user_id")));
            }
        }
        return new OrganizationInfo(id, organization.optString("name"), users);
    }
}
