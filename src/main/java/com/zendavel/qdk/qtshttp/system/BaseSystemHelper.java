/*
 * Builds request URLs for the device's cgi-bin interface and handles two of its payloads: reading
 * a role-delegation XML reply and building indexed form fields. Each template starts at "://" with
 * no scheme, so the caller prepends one and fills host and port first through String.format, then
 * the remaining placeholders in order. getXmlObjectMapper supplies the lenient XML reader that
 * delegationParser relies on. The class keeps no mutable state, so every member can be called in
 * any order.
 */
package com.zendavel.qdk.qtshttp.system;

import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.lanmetro.base.wrapper.loginmanager.datastruct.qm_authlogin_role_delegation;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BaseSystemHelper {
    public static final String QTS_BASE = "://%s:%s/cgi-bin/";
    public static final String QTS_BASE_WEB_SERVER = QTS_BASE+"net/networkRequest.cgi?subfunc=web_srv&apply=1&sid=%s";

    /**
     * Int codes, while the check_online_version parameter of QTS_CHECK_FIRMWARE_UPDATE_WITH_TYPE
     * is a %d slot.
     */
    public static final int    CHECK_ONLINE_VERSION_NOTWORK = 0;
    public static final int    CHECK_ONLINE_VERSION_CONFIG = 1;
    public static final int    CHECK_ONLINE_VERSION_ALL = 2;
    public static final int    CHECK_ONLINE_VERSION_BY_FIRMWARE_TYPE = 3;
    public static final String QTS_CHECK_FIRMWARE_UPDATE_KEY_RESPONSE = "qts_check_firmware_update_response";
    public static final String QTS_GET_USER_LIST_BASE = QTS_BASE + "priv/privRequest.cgi?sid=%s&subfunc=user&getdata=1&sort=13";
    /**
     * After host and port, the placeholders are sid (%s), type (%d) and upper (%d); passing a
     * non-integer to a %d slot makes String.format throw IllegalFormatConversionException.
     */
    public static final String QTS_GET_GROUP_LIST = QTS_BASE + "priv/privRequest.cgi?sid=%s&subfunc=group&getdata=1&sort=13&lower=0&filter=&type=%d&upper=%d&refresh=1";
    /**
     * Starts with "&", so it can only be appended after a template that already has a query
     * string.
     */
    public static final String QTS_GET_LIST_WITH_ROLE_DELEGATION = "&role_delegation=1";
    /**
     * After host and port, the placeholders are sid, ver (%d) and check_online_version (%d).
     */
    public static final String QTS_CHECK_FIRMWARE_UPDATE_WITH_TYPE = QTS_BASE + "sys/sysRequest.cgi?subfunc=firm_update&sid=%s&ver=%d"
            + "&check_online_version=%d&liveupdate=1&skip_deployment=1";

    public static final int QTS_UPDATE_SYSTEM_TYPE_SECURITY = 0;
    public static final int QTS_UPDATE_SYSTEM_TYPE_QUALITY = 1;
    public static final int QTS_UPDATE_SYSTEM_TYPE_FEATURE = 2;
    public static final int QTS_UPDATE_SYSTEM_TYPE_BETA = 3;
    /**
     * Each tag begins with "&" so it can be appended after QTS_UPDATE_SYSTEM_WITH_TYPE, whose
     * query already ends with sid.
     */
    public static final String QTS_UPDATE_SYSTEM_WITH_TYPE_TAG_SECURITY = "&important_security=1";
    public static final String QTS_UPDATE_SYSTEM_WITH_TYPE_TAG_QUALITY = "&recommended=1";
    public static final String QTS_UPDATE_SYSTEM_WITH_TYPE_TAG_FEATURE = "&liveupdate=1";
    public static final String QTS_UPDATE_SYSTEM_WITH_TYPE_TAG_BETA = "&beta=1";
    public static final String QTS_UPDATE_SYSTEM_WITH_TYPE_TAG_NEXT_VERSION = "&next_version=1";
    public static final String QTS_UPDATE_SYSTEM_WITH_TYPE = QTS_BASE + "sys/sysRequest.cgi?subfunc=firm_update&apply=1&sid=%s";
    public static final String QTS_CHECK_FIRMWARE_UPDATE_WITH_TYPE_TAG_MAJOR = "&firmware_type=major";


    /**
     * Builds a new mapper on each call that skips unknown elements instead of failing, matches
     * property names regardless of case, and turns null String values into "" rather than null.
     */
    public static ObjectMapper getXmlObjectMapper(){
        XmlMapper mapper = new XmlMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        mapper.configOverride(String.class).setSetterInfo(JsonSetter.Value.forValueNulls(Nulls.AS_EMPTY));
        return mapper;
    }

    /**
     * Returns null when the text lacks "role_delegation", when parsing throws, or when readValue
     * yields null. A null argument throws inside the try at contains and is also caught, so that
     * case returns null too.
     */
    public static qm_authlogin_role_delegation delegationParser(String result) {
        try {
            // This substring test avoids building a mapper and parsing replies that cannot hold
            // the delegation element.
            if (result.contains("role_delegation")) {
                ObjectMapper objectMapper = getXmlObjectMapper();
                qm_authlogin_role_delegation user_role_delegation = objectMapper.readValue(result, qm_authlogin_role_delegation.class);
                if (user_role_delegation != null) {
                    return user_role_delegation;
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return null;
    }
    /**
     * Suffixes both field names with the index i, so several apps can share one POST body.
     * Example: i=2, app_name "x", privilege 1 gives app_name2=x and app_privilege2=1.
     */
    public static  List<NameValuePair> formatUserAppPrivilege(int i, String app_name, int privilege){
        List<NameValuePair> postdata = new ArrayList<>();
        try {
            postdata.add(new BasicNameValuePair("app_name" + String.valueOf(i), app_name));
            postdata.add(new BasicNameValuePair("app_privilege" + String.valueOf(i), String.valueOf(privilege)));
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return postdata;
    }
}
