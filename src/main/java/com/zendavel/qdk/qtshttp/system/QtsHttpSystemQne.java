/*
 * Implements the system-management calls inherited from QtsHttpSystem against a NAS, using its
 * qne, qulog, nc, service, qvs and container HTTP endpoints. The calls cover user accounts, logs,
 * resource usage, health, apps, firmware, the locate LED, push pairing, remote mounts, containers
 * and virtual machines. Each method builds its URL from mSession, sends it through a
 * QtsHttpConnection helper, and parses the body with the XML or JSON mapper from QneHelpUtils or
 * QtsNCHelper. Results come back either as a return value or through
 * ResultEventListener.executeFinished with a string-keyed map. loginContainerStation must run
 * before the other container calls, and getVirtualizationStationList before
 * controlVirtualizationStation, because each stores state that the later calls send.
 */
package com.zendavel.qdk.qtshttp.system;

import android.content.Context;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpConnection;
import com.zendavel.qdk.qtshttp.QtsHttpResponse;
import com.zendavel.qdk.qtshttp.QtsHttpResponseHasCookie;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.zendavel.qdk.qtshttp.backgroundextratask.ExtraTask;
import com.zendavel.qdk.qtshttp.backgroundextratask.ExtraTaskDatas;
import com.zendavel.qdk.qtshttp.system.containerstation.ContainerHelper;
import com.zendavel.qdk.qtshttp.system.dashboard.BandwidthInfo;
import com.zendavel.qdk.qtshttp.system.dashboard.HardwareInfo;
import com.zendavel.qdk.qtshttp.system.dashboard.SYSSystemUptime;
import com.zendavel.qdk.qtshttp.system.dashboard.SystemUsage;
import com.zendavel.qdk.qtshttp.system.notificationcenter.QtsNCHelper;
import com.zendavel.qdk.qtshttp.system.privilege.SYSXmlPrivilegeSettingUserListResult;
import com.zendavel.qdk.qtshttp.system.qne.QneHelpUtils;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.backgroundtask.qm_backgroundtask_extra;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.containerstation.qm_container_list_response;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.containerstation.qm_container_login_info;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.containerstation.qm_control_response;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.containerstation.qm_translation_response;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.ftp.v1.qm_configuration;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.ftp.v1.qm_configuration_enable_only;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.ftp.v1.qm_configuration_share_folder;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.hybridmount.qm_cloud_list;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.hybridmount.qm_cm_list_remote_mount;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.hybridmount.qm_resources_remote;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.nc.channel.qm_receiver;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.networkmanager.qm_ddns;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.notificationcenter.channel.cloud.qm_cloud_info;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.notificationcenter.channel.receiver.qm_notify;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.notificationcenter.channel.receiver.qm_notify_delete;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.notificationcenter.channel.receiver.qm_notify_response;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.qm_generalPostClass;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.qulog.v1.local.access.logs.qm_accesslog;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.qulog.v1.local.event.logs.qm_eventlog;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.qulog.v1.online.qm_oline_user;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.qulog.v1.online.qm_users;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.resource.storage.qm_usage;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.security.password.qm_info_password;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.storage.disk.qm_disk_list;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.storage.disk.qm_disk_smart_status;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.storage.qm_volume_usage;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.system.app.qm_all_app;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.system.app.qm_app_response;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.system.app.qm_install;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.system.app.qm_remove;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.system.app.qm_status;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.system.app.qm_stop;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.system.dpkg.install.qm_package;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.system.firmware.qm_check;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.system.firmware.qm_firmware_status;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.system.firmware.qm_liveupdate;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.system.power.qm_power;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.system.qm_dpkg;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.system.v1.host.qm_echo;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.system.v1.host.qm_echo_put;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.virtualization.qm_general_response;
import com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.virtualization.qm_response_overview_list;
import com.zendavel.qdk.qtshttp.system.v2.xmlTypeRef.privilege.user.qm_user;
import com.zendavel.qdk.qtshttp.system.v2.xmlTypeRef.privilege.user.qm_user_edit;
import com.zendavel.qdk.qtshttp.system.v2.xmlTypeRef.privilege.user.qm_user_password_edit;
import com.zendavel.qdk.qtshttp.system.v2.xmlTypeRef.qm_postResponse;
import com.zendavel.qdk.qtshttp.system.v2.xmlTypeRef.resource.qm_bandwidth;
import com.zendavel.qdk.qtshttp.system.v2.xmlTypeRef.resource.qm_process_data;
import com.zendavel.qdk.qtshttp.system.v2.xmlTypeRef.resource.qm_sysmonitor;
import com.zendavel.qdk.qtshttp.system.v2.xmlTypeRef.service.ssh.qm_tel_ssh;
import com.zendavel.qdk.qtshttp.system.v2.xmlTypeRef.system.appstore.app.qm_info;
import com.zendavel.qdk.qtshttp.system.v2.xmlTypeRef.system.qm_system_info;
import com.zendavel.qdk.qtshttp.system.virtualizationstation.VirtualizationHelper;
import com.zendavel.qdk.qtshttpapi.nassystem.HTTPRequestConfigDataStructure;
import com.zendavel.qdk.qtshttpapi.nassystem.PasswordEncode;
import com.zendavel.qdk.qtshttpapi.nassystem.ResultEventListener;
import com.zendavel.qdk.qtshttpapi.nassystem.SysHealthEntry;
import com.zendavel.qdk.qtshttpapi.nassystem.SysHealthInfo;
import com.zendavel.qdk.util.StringTranslator;
import com.lanmetro.common.library.util.QCL_CommonFunctions;
import com.lanmetro.debugtools.DebugLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each method picks its scheme and port from mSession in the same way. When isSecureConnection()
 * is true it uses https with getSSLPortNum(); otherwise it uses http with getPortNum(). Both
 * values are written into the URL as scheme, host and port, so switching the session's connection
 * type changes every URL built afterwards. Several methods also call
 * mSession.setTimeOutMilliseconds(120000), which is 120 seconds. Nothing here restores the old
 * value, so later requests on the same session keep the longer timeout.
 */
public class QtsHttpSystemQne extends QtsHttpSystem {
    private static final String TAG = "[QNAP-QNE]---";
    /**
     * Holds the cookies for the session host, taken from a getVirtualizationStationList response
     * whose status is 0. controlVirtualizationStation passes them to
     * VirtualizationHelper.generateRequestHeaderQne. Until such a list call succeeds, the field
     * keeps its Java default of null.
     */
    private List<Cookie> cookies;
    /**
     * All arguments go unchanged to the QtsHttpSystem constructor; this subclass adds no setup of
     * its own.
     */
    public QtsHttpSystemQne(QtsHttpServerInfo info, int portNum, int sslPortNum, String token,int duration,Context context){
        super(info, portNum, sslPortNum, token, duration, context);
    }

    // The session is only handed out for debuggable builds
    public QtsHttpSession getHttpSession(Context context){
        if (0 != (context.getApplicationInfo().flags & 2)){
            return mSession;
        }else{
            return null;
        }
    }

    @Override
    public SYSXmlPrivilegeSettingUserListResult getLocalUserList(QtsHttpCancelController cancelController) throws Exception {

        // Delegates with forAddPage false and admin 0. The result is whatever getPrivilegeUserList
        // parses from the user-list endpoint, including null when the response has no content.
        return getPrivilegeUserList(false,0,cancelController);
    }

    /**
     * Fetches the whole user list in one GET and converts it into the
     * SYSXmlPrivilegeSettingUserListResult type that callers of QtsHttpSystem expect. Any
     * exception from the request or from XML parsing leaves the method unchanged, because there is
     * no try block here.
     */
    @Override
    public SYSXmlPrivilegeSettingUserListResult getPrivilegeUserList(boolean forAddPage, int admin, QtsHttpCancelController cancelController) throws Exception {

        String String_Protocol="http";
        if(mSession.isSecureConnection()){
            String_Protocol="https";
        }

        int port = 0;
        if(mSession.isSecureConnection()){
            port = mSession.getSSLPortNum();
        }else{
            port = mSession.getPortNum();
        }

        // The query asks for rows starting at lower=0 with an upper bound of 9999, so a single
        // call covers any list up to that size. The port goes in as a string through %s, while
        // 9999 is formatted with %d.
        String destUrl=String_Protocol+ String.format("://%s:%s/qne/privilege/user?subfunc=user&count=0&getdata=1&type=0&refresh=0&filter=&lower=0&upper=%d&sort=13",mSession.getHostName(),String.valueOf(port), 9999);

        // setRequestByAuthorization sends the request with the session's authorization, and
        // getContent() gives the body as a string. That body may be null, which the next check
        // handles.
        QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession,destUrl, cancelController);

        String xmlstring = response.getContent();
        qm_user qmUser = null;
        SYSXmlPrivilegeSettingUserListResult userList = null;

        // A null body returns null without parsing. A non-null body is read with the XML mapper
        // into qm_user, and qm_user.convertOld() produces the returned result.
        if (xmlstring != null)
        {
            qmUser = QneHelpUtils.getXmlObjectMapper().readValue(xmlstring, qm_user.class);
            userList = qmUser.convertOld();
        }

        return userList;
    }

    /**
     * Reads the first page of shared-folder configuration and hands it to the listener instead of
     * returning it. The return value is true only after the listener has been called with code 1.
     * A null body or any exception yields false. Exceptions are printed and not rethrown, even
     * though the signature declares throws Exception.
     */
    @Override
    public boolean getShareFolderList(ResultEventListener resultEventListener, QtsHttpCancelController cancelController) throws Exception {
        boolean result = false;

        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            // The page size is fixed at count=200 starting from index=0, so folders beyond the
            // first 200 are not requested.
            String destUrl = String_Protocol + String.format("://%s:%s/qne/sharedfolder/v1/configuration?count=%s&index=%s", mSession.getHostName(), String.valueOf(port), 200, 0);

            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession, destUrl, cancelController);

            String jsonData = response.getContent();
            qm_configuration_share_folder qmConfigurationShareFolder = null;
            HashMap<String, Object> map = new HashMap<>();
            // The parsed data list is placed in the map under send_data_to_callback_general_key,
            // which is the key the listener reads. When the body is null, the listener is not
            // called at all.
            if (jsonData != null) {
                qmConfigurationShareFolder = QneHelpUtils.getJsonObjectMapper().readValue(jsonData, qm_configuration_share_folder.class);
                map.put("send_data_to_callback_general_key", qmConfigurationShareFolder.data);
                resultEventListener.executeFinished(1, map);
                result = true;
            }


        }catch (Exception e){
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the parsed qm_info_password, or null when the body is null or when anything throws.
     * Exceptions are printed and swallowed, so callers must treat null as the only failure signal.
     */
    @Override
    public Object getPasswordStrength(QtsHttpCancelController cancelController) throws Exception {
        qm_info_password qmInfoPassword = null;
        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            String destUrl = String_Protocol + String.format("://%s:%s/qne/security/password/info", mSession.getHostName(), String.valueOf(port));

            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession, destUrl, cancelController);


            String jsonData = response.getContent();

            if (jsonData != null) {

                qmInfoPassword = QneHelpUtils.getJsonObjectMapper().readValue(jsonData,qm_info_password.class);

            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return qmInfoPassword;
    }

    /**
     * Changes a user's password and reports the outcome through the listener. The user name is
     * URL-encoded with UTF-8 and then passed through StringTranslator.replaceBlank. If that
     * encoding step throws, the original name is used. Both passwords go through
     * PasswordEncode.ezEncode before they are placed in the query, while need_check is inserted as
     * given. A null body reports 6 with a null map and returns false. Any other exception is
     * rethrown to the caller.
     */
    @Override
    public boolean changeUserPassword(ResultEventListener resultEventListener, QtsHttpCancelController cancelController, String user,String password,String old_password,String need_check) throws Exception{
        try {
            user = URLEncoder.encode(user, "UTF-8");
            user = StringTranslator.replaceBlank(user);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }
            String destUrl = String_Protocol + String.format("://%s:%s/qne/privilege/user?wiz_func=user_password_edit&count=0&action=user_password_edit&username=%s&password=%s&old_password=%s&need_check=%s", mSession.getHostName(), String.valueOf(port), user, PasswordEncode.ezEncode(password),PasswordEncode.ezEncode(old_password),need_check);

            // The regex password=[^&]* also matches the tail of old_password=, so both values are
            // masked in the log. For example, old_password=abc&need_check=1 is logged as
            // old_password=***&need_check=1.
            DebugLog.log(TAG + "changeUserPassword destUrl:" + destUrl.replaceAll("password=[^&]*", "password=***"));

            String xmlstring = null;

            // The timeout is raised to 120 seconds on the shared session before this request. It
            // stays at that value for later calls.
            mSession.setTimeOutMilliseconds(120000);

            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession, destUrl, cancelController);

            xmlstring = response.getContent();

            DebugLog.log(TAG + "changeUserPassword xmlstring:" + xmlstring);

            qm_user_password_edit qmUserPasswordEdit = null;
            HashMap<String,Object> map=new HashMap<>();
            // The XML reply is read into qm_user_password_edit. authPassed is compared with "1"
            // directly, so a reply without authPassed throws a NullPointerException, and the outer
            // catch rethrows it.
            if(xmlstring!=null){

                qmUserPasswordEdit = QneHelpUtils.getXmlObjectMapper().readValue(xmlstring,qm_user_password_edit.class);

                String authPassed=qmUserPasswordEdit.authPassed;

                map.put("authPassed",authPassed);
                // When authPassed is "1", the map carries authPassed plus a nested
                // userPasswordEdit map holding the passwordCheck and passwordChange strings from
                // the reply.
                if(authPassed.equals("1")) {
                    Map<String, Object> map2 = new HashMap<>();
                    String passwordCheck = qmUserPasswordEdit.func.userPasswordEdit.passwordCheck;
                    String passwordChange = qmUserPasswordEdit.func.userPasswordEdit.passwordChange;
                    map2.put("passwordCheck", passwordCheck);
                    map2.put("passwordChange", passwordChange);
                    map.put("userPasswordEdit", map2);
                }else{
                    // For any other authPassed, the map is cleared so that only authPassed and
                    // errorValue reach the listener. No nested userPasswordEdit entry is sent in
                    // this case.
                    String errorValue=qmUserPasswordEdit.errorValue;
                    map.clear();
                    map.put("authPassed",authPassed);
                    map.put("errorValue",errorValue);
                }

                resultEventListener.executeFinished(1, map);

                DebugLog.log(TAG + "changeUserPassword hash = " + map);
            }else {
                // A null body is reported with code 6 and a null map. This is the only path in
                // this method that returns false.
                resultEventListener.executeFinished(6, null);
                DebugLog.log("changeUserPassword xmlstring is null");
                return false;
            }

        } catch (Exception e) {
            throw e;
        }

        return true;
    }

    /**
     * Fetches one user's profile with the user_edit query and reports the fields under the key
     * quotaInfo. The name is URL-encoded and passed through replaceBlank first, and the original
     * name is kept if encoding throws. A null body returns false without calling the listener. A
     * reply without userInfo, or any exception while reading it, reports 6 and returns false.
     * Parse errors from the mapper itself are rethrown.
     */
    @Override
    public boolean getUserAccountProfile(ResultEventListener resultEventListener, QtsHttpCancelController cancelController,String user) throws Exception{
        try {
            try {
                user = URLEncoder.encode(user, "UTF-8");
                user = StringTranslator.replaceBlank(user);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }
            String destUrl = String_Protocol + String.format("://%s:%s/qne/privilege/user?wiz_func=user_edit&userName=%s", mSession.getHostName(), String.valueOf(port), user);

            DebugLog.log(TAG + "getUserAccountProfile destUrl:" + destUrl);

            String xmlstring = null;

            mSession.setTimeOutMilliseconds(120000);


            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession, destUrl, cancelController);
            xmlstring = response.getContent();

            DebugLog.log(TAG + "getUserAccountProfile xmlstring:" + xmlstring);
            qm_user_edit qmUserEdit = null;
            HashMap<String,Object> map=new HashMap<>();
            // The reply is XML, read with the XML mapper into qm_user_edit even though the request
            // carries no JSON.
            if(xmlstring!=null){

                qmUserEdit = QneHelpUtils.getXmlObjectMapper().readValue(xmlstring,qm_user_edit.class);

                try{

                    qm_user_edit.UserInfo userInfo=qmUserEdit.userInfo;
                    // A missing userInfo element is treated as failure, before authPassed is even
                    // checked.
                    if(userInfo!=null){
                        String authPassed=qmUserEdit.authPassed;

                        map.put("authPassed",authPassed);
                        // When authPassed is "1", eleven userInfo strings are copied into a nested
                        // map under quotaInfo: email, description, tel, the disable flag,
                        // account-expire mode, year, month, day, the two second_sv values and
                        // force_change_pw. A null field is stored as a null value, because HashMap
                        // accepts null values.
                        if(authPassed.equals("1")) {
                            Map<String, Object> map2 = new HashMap<>();
                            String email = userInfo.email;
                            String description=userInfo.description;
                            String tel=userInfo.tel;
                            String chk_disable=userInfo.chk_disable;
                            String radio_account_expire=userInfo.radio_account_expire;
                            String year=userInfo.year;
                            String month=userInfo.month;
                            String day=userInfo.day;
                            String second_sv_support=userInfo.second_sv_support;
                            String second_sv_status=userInfo.second_sv_status;
                            String force_change_pw=userInfo.force_change_pw;
                            map2.put("email", email);
                            map2.put("description", description);
                            map2.put("tel", tel);
                            map2.put("chk_disable", chk_disable);
                            map2.put("radio_account_expire", radio_account_expire);
                            map2.put("year", year);
                            map2.put("month", month);
                            map2.put("day", day);
                            map2.put("second_sv_support", second_sv_support);
                            map2.put("second_sv_status", second_sv_status);
                            map2.put("force_change_pw", force_change_pw);

                            map.put("quotaInfo", map2);
                        }else{
                            // For any other authPassed, the map is cleared and rebuilt with only
                            // authPassed and errorValue, and the listener then receives it with
                            // code 1.
                            String errorValue=qmUserEdit.errorValue;
                            map.clear();
                            map.put("authPassed",authPassed);
                            map.put("errorValue",errorValue);
                        }

                    } else {
                        resultEventListener.executeFinished(6, null);
                        return false;
                    }

                }catch(Exception ee){
                    // A null authPassed makes equals throw inside this inner try. That case lands
                    // here and is reported as 6 rather than being rethrown.
                    resultEventListener.executeFinished(6, null);
                    return false;
                }

                resultEventListener.executeFinished(1, map);
                DebugLog.log(TAG + "getUserAccountProfile hash = " + map);
            }
            else {
                return false;
            }

        } catch (Exception e) {
            throw e;
        }

        return true;
    }

    /**
     * Edits a user's account fields through one GET with the user_edit and account_edit actions.
     * username and description are URL-encoded and passed through replaceBlank first. If that
     * encoding throws, the raw values are used. On success the listener gets code 1 with an empty
     * map and the method returns true. A null body returns false without calling the listener.
     */
    @Override
    public boolean setUserAccountProfile(ResultEventListener resultEventListener, QtsHttpCancelController cancelController,String username,String description,String email, int type, int groups_status, String telNum, int notifyValue, String a_expire, boolean action

            , String dataTime, int year, int month, int day, boolean isChangePassword, String passWord  ) throws Exception{
        try {
            username = URLEncoder.encode(username, "UTF-8");
            username = StringTranslator.replaceBlank(username);
            description = URLEncoder.encode(description, "UTF-8");
            description = StringTranslator.replaceBlank(description);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }
            // type, groups_status and notifyValue are ints printed through %s. email and telNum
            // are URL-encoded inline here; username and description were encoded above.
            String destUrl = String_Protocol + String.format("://%s:%s/qne/privilege/user?wiz_func=user_edit&action=account_edit&username=%s&a_description=%s&a_email=%s&setSize=%s&type=%s&a_tel=%s&a_enable=%s", mSession.getHostName(), String.valueOf(port), username,description,URLEncoder.encode(email, "UTF-8"),type,groups_status,URLEncoder.encode(telNum, "UTF-8"),notifyValue);
            try{
                // The expiry fields are appended only when action is true. dataTime goes in
                // through %s, while year, month and day go in through %d, so they appear as plain
                // integers.
                if(action){
                    destUrl+=String.format("&a_expire=%s&year=%d&month=%d&day=%d",dataTime,year,month,day);
                }
                if(isChangePassword){
                    // pw_change is added only when isChangePassword is true, with passWord
                    // URL-encoded.
                    destUrl+=String.format("&pw_change=%s",URLEncoder.encode(passWord, "UTF-8"));
                }
            }catch (Exception e){
                DebugLog.log(e);
            }

            // The pw_change value is masked in the log by the same regex approach used elsewhere,
            // replacing everything up to the next & with ***.
            DebugLog.log(TAG + "setUserAccountProfile destUrl:" + destUrl.replaceAll("pw_change=[^&]*", "pw_change=***"));

            String xmlstring = null;

            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession, destUrl, cancelController);


            xmlstring = response.getContent();

            DebugLog.log(TAG + "setUserAccountProfile xmlstring:" + xmlstring);

            qm_user_edit qmUserEdit = null;
            HashMap<String,Object> map=new HashMap<>();
            if(xmlstring!=null){

                qmUserEdit = QneHelpUtils.getXmlObjectMapper().readValue(xmlstring,qm_user_edit.class);

                try{
                    // A reply that parses to null, or whose authPassed is not "1", reports 6 and
                    // returns false. A null authPassed throws inside this try and takes the same
                    // path through the catch below.
                    if(qmUserEdit==null || !qmUserEdit.authPassed.equals("1")){
                        resultEventListener.executeFinished(6, null);
                        return false;
                    }

                }catch(Exception ee){
                    resultEventListener.executeFinished(6, null);
                    return false;
                }

                // The map sent with code 1 is always empty, because nothing from the reply is
                // copied into it. The listener only learns that the edit was accepted.
                resultEventListener.executeFinished(1, map);
                DebugLog.log(TAG + "setUserAccountProfile hash = " + map);
            }else {
                return false;
            }

        } catch (Exception e) {
            throw e;
        }

        return true;
    }

    /**
     * Deletes exactly one user, with del_cnt=1 and user_list set to the encoded name.
     * delete_userhome is inserted into the query as given. Acceptance is judged only by authPassed
     * in the XML reply parsed as qm_user. A null body returns false without calling the listener.
     */
    @Override
    public boolean deleteUser(ResultEventListener resultEventListener, QtsHttpCancelController cancelController, String username,String delete_userhome) throws Exception {
        try {
            username = URLEncoder.encode(username, "UTF-8");
            username = StringTranslator.replaceBlank(username);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }
            // The name is URL-encoded and then passed through replaceBlank above, so a name
            // containing a space or an & does not break the query string.
            String destUrl = String_Protocol + String.format("://%s:%s/qne/privilege/user?subfunc=user&apply=1&del_cnt=1&user_list=%s&delete_userhome=%s", mSession.getHostName(), String.valueOf(port), username, delete_userhome);

            DebugLog.log(TAG + "deleteUser destUrl:" + destUrl);

            String xmlstring = null;

            mSession.setTimeOutMilliseconds(120000);

            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession, destUrl, cancelController);

            xmlstring = response.getContent();

            DebugLog.log(TAG + "deleteUser xmlstring:" + xmlstring);

            qm_user qmUser = null;
            HashMap<String,Object> map=new HashMap<>();
            if(xmlstring!=null){

                qmUser = QneHelpUtils.getXmlObjectMapper().readValue(xmlstring,qm_user.class);

                try{
                    // A null parse result or an authPassed other than "1" reports 6 and returns
                    // false. A missing authPassed throws inside this try and is reported the same
                    // way through the catch.
                    if(qmUser==null || !qmUser.authPassed.equals("1")){
                        resultEventListener.executeFinished(6, null);
                        return false;
                    }

                }catch(Exception ee){
                    resultEventListener.executeFinished(6, null);
                    return false;
                }

                resultEventListener.executeFinished(1, map);
                DebugLog.log(TAG + "deleteUser hash = " + map);
            }else {
                return false;
            }

        } catch (Exception e) {
            throw e;
        }

        return true;
    }

    /**
     * Creates a user with one form POST whose body is built in two parts. The first part is
     * indexed fields for groups and share permissions, built by hand. The second part is the
     * remaining fields, joined by getQuery. The indexed lists are read up to GroupCount,
     * NoShareCount, ReadOnlyShareFolderCount and ReadWriteShareFolderCount. A count larger than
     * its list throws IndexOutOfBoundsException before any request is sent, because the loops
     * catch only UnsupportedEncodingException.
     */
    @Override
    public boolean createUser(ResultEventListener resultEventListener, QtsHttpCancelController cancelController, HTTPRequestConfigDataStructure.CreateUserCTX createUserCTX) throws Exception{
        String GroupName = "";
        String tmpString = "";
        // Builds gp0=…&gp1=…& from the group names. For example, GroupCount 2 with names staff and
        // admin gives gp0=staff&gp1=admin&. If encoding a name throws, that entry is still emitted
        // with an empty value, such as gp1=&.
        for (int i = 0; i < createUserCTX.GroupCount; i++) {
            tmpString = "";
            try {
                tmpString = URLEncoder.encode(createUserCTX.GroupName.get(i), "UTF-8");
                tmpString = StringTranslator.replaceBlank(tmpString);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Each entry ends with & so that the next block can be concatenated directly. The
            // final block, postData, supplies the last field without a trailing separator.
            tmpString = String.format("gp%d=%s&", i, tmpString);
            GroupName = String.format("%s%s", GroupName, tmpString);
        }
        String HideSharedFolder = "";
        // Only the value 1 maps to yes; every other value of HideSharedFolder, including 0 and 2,
        // sends no.
        if (createUserCTX.HideSharedFolder == 1) {
            HideSharedFolder = "yes";
        } else {
            HideSharedFolder = "no";
        }

        String NoShareName = "";
        tmpString = "";
        // The no_share, rd_share and rw_share loops below follow the same pattern as the group
        // loop, each with its own prefix and count. A count of zero yields an empty string, so
        // that block simply drops out of the body.
        for (int i = 0; i < createUserCTX.NoShareCount; i++) {
            tmpString = "";
            try {
                tmpString = URLEncoder.encode(createUserCTX.NoShareName.get(i), "UTF-8");
                tmpString = StringTranslator.replaceBlank(tmpString);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            tmpString = String.format("no_share%d=%s&", i, tmpString);
            NoShareName = String.format("%s%s", NoShareName, tmpString);
        }

        String SetReadOnlyShareFolderName = "";
        tmpString = "";
        for (int i = 0; i < createUserCTX.ReadOnlyShareFolderCount; i++) {
            tmpString = "";
            try {
                tmpString = URLEncoder.encode(createUserCTX.ReadOnlyShareFolderName.get(i), "UTF-8");
                tmpString = StringTranslator.replaceBlank(tmpString);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            tmpString = String.format("rd_share%d=%s&", i, tmpString);
            SetReadOnlyShareFolderName = String.format("%s%s", SetReadOnlyShareFolderName, tmpString);
        }

        String SetReadWriteShareFolderName = "";
        tmpString = "";
        for (int i = 0; i < createUserCTX.ReadWriteShareFolderCount; i++) {
            tmpString = "";
            try {
                tmpString = URLEncoder.encode(createUserCTX.ReadWriteShareFolderName.get(i), "UTF-8");
                tmpString = StringTranslator.replaceBlank(tmpString);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            tmpString = String.format("rw_share%d=%s&", i, tmpString);
            SetReadWriteShareFolderName = String.format("%s%s", SetReadWriteShareFolderName, tmpString);
        }

        try {
            // The comment is overwritten inside the caller's createUserCTX with its encoded form.
            // Calling createUser twice with the same context therefore encodes the already encoded
            // text again.
            createUserCTX.Comment = URLEncoder.encode(createUserCTX.Comment, "UTF-8");
            createUserCTX.Comment = StringTranslator.replaceBlank(createUserCTX.Comment);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }
            // The target is the bare user endpoint. The wiz_func and action values travel in the
            // POST body rather than in the query string.
            String destUrl = String_Protocol + String.format("://%s:%s/qne/privilege/user", mSession.getHostName(), String.valueOf(port));


            String postData = "";
            try{
                List param = new ArrayList<>();
                BasicNameValuePair basicNameValuePair1 = null;
                // Form fields for the user_create POST. getQuery joins them into one body, and the
                // wiz_func and action prefix and the group and share fields are added below.
                basicNameValuePair1 = new BasicNameValuePair("set_application_privilege", String.valueOf(createUserCTX.SetApplicationPrivilege));
                param.add(basicNameValuePair1);
                basicNameValuePair1 = new BasicNameValuePair("hidden", HideSharedFolder);
                param.add(basicNameValuePair1);
                basicNameValuePair1 = new BasicNameValuePair("oplocks", String.valueOf(createUserCTX.OplocksSupport));
                param.add(basicNameValuePair1);
                basicNameValuePair1 = new BasicNameValuePair("create_priv", String.valueOf(createUserCTX.PrivSharedFolder));
                param.add(basicNameValuePair1);
                basicNameValuePair1 = new BasicNameValuePair("comment", createUserCTX.Comment);
                param.add(basicNameValuePair1);
                basicNameValuePair1 = new BasicNameValuePair("vol_no", String.valueOf(createUserCTX.ShareFolderDiskVolumeNum));
                param.add(basicNameValuePair1);

                basicNameValuePair1 = new BasicNameValuePair("a_username", createUserCTX.UserName);
                param.add(basicNameValuePair1);
                basicNameValuePair1 = new BasicNameValuePair("a_fullname", createUserCTX.FullName);
                param.add(basicNameValuePair1);
                // The password is sent as PasswordEncode.ezEncode(PWD). The log line below masks
                // a_passwd up to the next &.
                basicNameValuePair1 = new BasicNameValuePair("a_passwd", PasswordEncode.ezEncode(createUserCTX.PWD));
                param.add(basicNameValuePair1);
                basicNameValuePair1 = new BasicNameValuePair("a_tel", createUserCTX.UserTel);
                param.add(basicNameValuePair1);
                basicNameValuePair1 = new BasicNameValuePair("a_email", createUserCTX.UserEMail);
                param.add(basicNameValuePair1);
                basicNameValuePair1 = new BasicNameValuePair("a_description", createUserCTX.UserDescription);
                param.add(basicNameValuePair1);
                basicNameValuePair1 = new BasicNameValuePair("send_mail", String.valueOf(createUserCTX.SendMail));
                param.add(basicNameValuePair1);
                basicNameValuePair1 = new BasicNameValuePair("gp_len", String.valueOf(createUserCTX.GroupCount));
                param.add(basicNameValuePair1);
                basicNameValuePair1 = new BasicNameValuePair("recycle_bin", String.valueOf(createUserCTX.recycle_bin));
                param.add(basicNameValuePair1);
                basicNameValuePair1 = new BasicNameValuePair("recycle_bin_administrators_only", String.valueOf(createUserCTX.recycle_bin_administrators_only));
                param.add(basicNameValuePair1);
                postData = getQuery(param);
                // If anything in this block throws, the exception is only logged and postData
                // stays empty. The request is still sent, with just the prefix and the indexed
                // fields.
                DebugLog.log(TAG + "postData = " + postData.replaceAll("a_passwd=[^&]*", "a_passwd=***"));
            }catch (Exception e){
                DebugLog.log(e);
            }
            DebugLog.log(TAG + "createUser destUrl:" + destUrl);

            // The body looks like
            // "wiz_func=user_create&action=add_user&gp0=staff&rd_share0=Public&set_application_privilege=1&...". If
            // building postData failed, the body is only the prefix and those fields with a trailing '&'.
            String data = "wiz_func=user_create&action=add_user&"+ GroupName + NoShareName + SetReadOnlyShareFolderName + SetReadWriteShareFolderName + postData ;

            String xmlstring = null;

            mSession.setTimeOutMilliseconds(120000);

            // doPostQne sends the form body built above. The session timeout was raised to 120
            // seconds just before this call and is not restored afterwards.
            QtsHttpResponse response = QtsHttpConnection.doPostQne(mSession, destUrl,data,cancelController);

            xmlstring = response.getContent();

            DebugLog.log(TAG + "createUser xmlstring:" + xmlstring);


            qm_postResponse qmPostResponse = null;
            HashMap<String,Object> map=new HashMap<>();
            if(xmlstring!=null){

                qmPostResponse = QneHelpUtils.getXmlObjectMapper().readValue(xmlstring,qm_postResponse.class);

                try{
                    // The XML reply is read into qm_postResponse, and only authPassed equal to "1"
                    // counts as created. Any other value, a null result or a null authPassed
                    // reports 6 and returns false.
                    if(qmPostResponse==null || !qmPostResponse.authPassed.equals("1")){
                        resultEventListener.executeFinished(6, null);
                        return false;
                    }

                }catch(Exception ee){
                    resultEventListener.executeFinished(6, null);
                    return false;
                }

                // On success the listener receives code 1 with an empty map; no field of the reply
                // is passed on.
                resultEventListener.executeFinished(1, map);
                DebugLog.log(TAG + "createUser hash = " + map);
            }else {
                return false;
            }

        } catch (Exception e) {
            throw e;
        }

        return true;
    }

    /**
     * Gathers a dashboard snapshot from the sysinfo XML and delivers it to the listener as one
     * map. Model name, display name, firmware version and build come from the inherited
     * mSystemInfo, not from this reply. The other values come from the reply: typed fields through
     * qm_system_info, and numbered fields read by JSON pointer from a tree of the same XML. Disk
     * temperatures need one more request for the disk list and one request per disk. A null body
     * returns false. Other exceptions are logged and rethrown, except those in the
     * disk-temperature block, which are only logged.
     */
    @Override
    public boolean System_information(ResultEventListener resultEventListener, QtsHttpCancelController cancelController) throws Exception{
        HashMap<String, Object> infoHashMap = new HashMap<>();
        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }
            String destUrl = String_Protocol + String.format("://%s:%s/qne/system/info?subfunc=sysinfo&multi_cpu=1&timeFlag=5", mSession.getHostName(), String.valueOf(port));

            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession, destUrl, cancelController);

            String xmlstring = response.getContent();
            qm_system_info qmSystemInfo = null;
            if (xmlstring == null) {
                return false;
            }
            qmSystemInfo = QneHelpUtils.getXmlObjectMapper().readValue(xmlstring, qm_system_info.class);

            infoHashMap.put("authPassed", qmSystemInfo.authPassed);
            infoHashMap.put("modelName", mSystemInfo.getModelName());
            infoHashMap.put("displayModelName", mSystemInfo.getDisplayModelName());
            infoHashMap.put("version", mSystemInfo.getFirmwareVersion());
            infoHashMap.put("build", mSystemInfo.getFirmwareBuild());
            infoHashMap.put("cpu_usage", qmSystemInfo.func.ownContent.root.cpu_usage);
            infoHashMap.put("total_memory", String.valueOf(qmSystemInfo.func.ownContent.root.total_memory));
            infoHashMap.put("free_memory", String.valueOf(qmSystemInfo.func.ownContent.root.free_memory));
            infoHashMap.put("uptime_day", qmSystemInfo.func.ownContent.root.uptime_day);
            infoHashMap.put("uptime_hour", qmSystemInfo.func.ownContent.root.uptime_hour);
            infoHashMap.put("uptime_min", qmSystemInfo.func.ownContent.root.uptime_min);
            infoHashMap.put("cpu_tempc", qmSystemInfo.func.ownContent.root.cpu_tempc);
            infoHashMap.put("cpu_tempf", qmSystemInfo.func.ownContent.root.cpu_tempf);
            infoHashMap.put("sys_tempc", qmSystemInfo.func.ownContent.root.sys_tempc);
            infoHashMap.put("sys_tempf", qmSystemInfo.func.ownContent.root.sys_tempf);
            infoHashMap.put("serial_number", qmSystemInfo.func.ownContent.root.serial_number);
            infoHashMap.put("server_name", qmSystemInfo.func.ownContent.root.server_name);

            ObjectMapper objectMapper = QneHelpUtils.getXmlObjectMapper();
            // The same XML is parsed a second time as a tree, because repeated elements such as
            // dname1 and dname2 have no fixed field in qm_system_info. With Jackson, at() on a
            // missing path returns a missing node whose asText() is the empty string, so an absent
            // element reads as "".
            JsonNode actualObj = objectMapper.readTree(xmlstring);

            //eth
            String nic_cnt = qmSystemInfo.func.ownContent.root.nic_cnt;

            // nic_cnt is a string parsed with Integer.valueOf. A null or non-numeric value throws
            // NumberFormatException, which the outer catch logs and rethrows. A count of zero
            // yields an empty eth_info array.
            HashMap[] eth_info = new HashMap[Integer.valueOf(nic_cnt)];
            for (int i = 0; i < Integer.valueOf(nic_cnt); i++) {


                int index = i + 1;
                // Element names are 1-based while the array is 0-based. For example, with nic_cnt
                // "2", dname1 and eth_ip1 go into eth_info[0], and dname2 and eth_ip2 go into
                // eth_info[1].
                String dname = actualObj.at("/func/ownContent/root/dname" + index).asText();
                String rx_packet = actualObj.at("/func/ownContent/root/rx_packet" + index).asText();
                String tx_packet = actualObj.at("/func/ownContent/root/tx_packet" + index).asText();
                String err_packet = actualObj.at("/func/ownContent/root/err_packet" + index).asText();
                String eth_status = actualObj.at("/func/ownContent/root/eth_status" + index).asText();
                String eth_mac = actualObj.at("/func/ownContent/root/eth_mac" + index).asText();
                String eth_ip = actualObj.at("/func/ownContent/root/eth_ip" + index).asText();

                eth_info[i] = new HashMap<>();
                eth_info[i].put("dname", dname);
                eth_info[i].put("rx_packet", rx_packet);
                eth_info[i].put("tx_packet", tx_packet);
                eth_info[i].put("err_packet", err_packet);
                eth_info[i].put("eth_status", eth_status);
                eth_info[i].put("eth_mac", eth_mac);
                eth_info[i].put("eth_ip", eth_ip);

            }

            infoHashMap.put("nic_cnt", nic_cnt);
            infoHashMap.put("eth_info", eth_info);

            //hdtemp
            try {
                // getDiskList makes its own request. A failure here or in any per-disk call is
                // logged by the catch below, and the rest of the snapshot is still delivered.
                qm_disk_list mDiskList = getDiskList(cancelController);
                if (mDiskList != null && mDiskList.disks != null) {
                    if (mDiskList.disks.size() > 0) {
                        HashMap[] disk_temp = new HashMap[mDiskList.disks.size()];
                        qm_disk_smart_status disk_smart_status = null;
                        for (int i = 0; i < mDiskList.disks.size(); i++) {

                            disk_temp[i] = new HashMap<>();
                            // The alias is stored as hd_pd_alias only when it is non-empty, so a
                            // disk without an alias has no such key rather than an empty value.
                            if (!TextUtils.isEmpty(mDiskList.disks.get(i).hd_alias)) {
                                disk_temp[i].put("hd_pd_alias", mDiskList.disks.get(i).hd_alias);
                            }
                            // Each disk costs one SMART status request, keyed by its hd_no. tempc
                            // and tempf are added only when status and temperature are both
                            // present in the reply.
                            disk_smart_status = getDiskSmartStatus(mDiskList.disks.get(i).hd_no, cancelController);

                            if (disk_smart_status != null) {
                                if (disk_smart_status.status != null) {
                                    if (disk_smart_status.status.temperature != null) {
                                        disk_temp[i].put("tempc", disk_smart_status.status.temperature.c);
                                        disk_temp[i].put("tempf", disk_smart_status.status.temperature.f);
                                    }
                                }
                            }
                        }
                        infoHashMap.put("disk_temp", disk_temp);
                    }
                    // disk_num is set whenever the disk list exists, even with zero disks.
                    // disk_temp is added only when there is at least one disk.
                    infoHashMap.put("disk_num", String.valueOf(mDiskList.disks.size()));
                }
            }catch (Exception e){
                DebugLog.log(e);
            }
            //fan
            int z = 1;
            // Counts system fans by probing sysfan1, sysfan2 and so on until the first one that is
            // empty or missing. For example, if sysfan1 and sysfan2 exist and sysfan3 is missing,
            // z stops at 3 and sysfan_num is 2. A gap hides every fan after it.
            while (true) {
                String sysfan = actualObj.at("/func/ownContent/root/sysfan" + z).asText();
                if (sysfan.length() == 0) {
                    break;
                }
                z++;
            }

            int sysfan_num = z - 1;
            infoHashMap.put("sysfan_num", String.valueOf(sysfan_num));

            HashMap[] sysfan_list = null;
            // With no fans found, sysfan_list stays null and is still put into the map. Readers
            // therefore see the key with a null value, not a missing key.
            if (sysfan_num > 0) {
                sysfan_list = new HashMap[sysfan_num];
                for (int i = 0; i < sysfan_num; i++) {
                    String sysfan_name = "sysfan" + (i + 1);
                    String sysfan_value = actualObj.at("/func/ownContent/root/sysfan" + (i + 1)).asText();

                    HashMap dataHashMap = new HashMap();
                    dataHashMap.put("sysfan_name", sysfan_name);
                    dataHashMap.put("sysfan_value", sysfan_value);
                    sysfan_list[i] = dataHashMap;
                }
            }
            infoHashMap.put("sysfan_list", sysfan_list);

            //m2_disk
            ArrayList<String> m2_disk_tempc_list, m2_disk_tempf_list;
            // asInt() on a missing node gives 0, so a reply without m2_disk_num adds no M.2 lists
            // at all. Each index i reads m2_disk_tempc and m2_disk_tempf with the number i+1.
            int m2_disk_num = actualObj.at("/func/ownContent/root/m2_disk_num").asInt();
            if (m2_disk_num > 0) {
                m2_disk_tempc_list = new ArrayList<>();
                m2_disk_tempf_list = new ArrayList<>();
                for (int i = 0; i < m2_disk_num; i++) {
                    String m2_disk_tempc = actualObj.at("/func/ownContent/root/m2_disk_tempc" + (i + 1)).asText();
                    String m2_disk_tempf = actualObj.at("/func/ownContent/root/m2_disk_tempf" + (i + 1)).asText();

                    m2_disk_tempc_list.add(m2_disk_tempc);
                    m2_disk_tempf_list.add(m2_disk_tempf);
                }
                infoHashMap.put("m2_disk_tempc_list", m2_disk_tempc_list);
                infoHashMap.put("m2_disk_tempf_list", m2_disk_tempf_list);
            }

            //ssd
            ArrayList<String> ssd_tempc_list = new ArrayList<>(), ssd_tempf_list = new ArrayList<>();
            // The SSD lists are filled the same way, but they are created up front. They are added
            // to the map only when ssd_disk_num is positive.
            int ssd_disk_num = actualObj.at("/func/ownContent/root/ssd_disk_num").asInt();
            for (int i = 0; i < ssd_disk_num; i++) {
                String ssd_tempc = actualObj.at("/func/ownContent/root/ssd_tempc" + (i + 1)).asText();
                String ssd_tempf = actualObj.at("/func/ownContent/root/ssd_tempf" + (i + 1)).asText();

                ssd_tempc_list.add(ssd_tempc);
                ssd_tempf_list.add(ssd_tempf);
            }
            if (ssd_disk_num > 0) {
                infoHashMap.put("ssd_tempc_list", ssd_tempc_list);
                infoHashMap.put("ssd_tempf_list", ssd_tempf_list);
            }

            // for M.2 pcie enclosure
            String PCIe_enc_list = actualObj.at("/func/ownContent/root/PCIe_enc_list").asText();
            // PCIe_enc_list is a comma-separated list of enclosure numbers, and only its largest
            // value is reported. For example, "1,3,2" gives 3. A non-numeric entry ends the scan
            // at that point and keeps the maximum found so far, so "1,x,4" gives 1.
            if (PCIe_enc_list != null && !PCIe_enc_list.isEmpty()) {
                String[] ary = PCIe_enc_list.split(",");
                if (ary != null && ary.length > 0) {

                    int max_enc_idx = 0;
                    try {
                        for (int y = 0; y < ary.length; y++) {
                            if (Integer.parseInt(ary[y]) > max_enc_idx) { ///use 1,2,3,4 ... to show PCIe enclosure
                                max_enc_idx = Integer.parseInt(ary[y]);
                            }
                        }
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }

                    // The key is added only when a positive maximum was found. An empty list, or
                    // one that holds only zero or non-numeric values, leaves PCIe_enc_list out of
                    // the map.
                    if (max_enc_idx > 0) {
                        infoHashMap.put("PCIe_enc_list", max_enc_idx);
                    }
                }
            }

            // The whole map goes to the listener with code 1 and the method returns true. Every
            // earlier failure path either returned false or threw.
            resultEventListener.executeFinished(1, infoHashMap);
        }catch (Exception e) {
            DebugLog.log(TAG + e);
            throw e;
        }

        return true;
    }

    /**
     * Fetches up to 500 local event-log entries from the qulog endpoint, filtered by the level2s
     * string that QneHelpUtils.convertFilterTypeToLevel2s derives from event_type. Each entry is
     * converted into a map with the key names the listener expects. A null body returns false
     * without a callback. Exceptions are rethrown.
     */
    @Override
    public boolean getSystemEventLogList(ResultEventListener resultEventListener, QtsHttpCancelController cancelController, int event_type) throws Exception{
        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }

            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }
            // The filter string is concatenated into the format pattern itself, before
            // String.format fills in the host and port. The request always asks for page 1, offset
            // 0 and limit 500.
            String destUrl = String_Protocol +String.format("://%s:%s/qulog/v1/local/event/logs?id=local_event&date_begin=-0&date_end=-0&page=1&offset=0&limit=500&level2s=" + QneHelpUtils.convertFilterTypeToLevel2s(event_type),mSession.getHostName(),String.valueOf(port));

            DebugLog.log(TAG + "getSystemEventLogList destUrl:" + destUrl);

            String jsonData = null;

            mSession.setTimeOutMilliseconds(120000);
            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession, destUrl, cancelController);

            jsonData = response.getContent();

            DebugLog.log(TAG + "deleteUser jsonData:" + jsonData);

            qm_eventlog qmEventlog = null;
            HashMap<String,Object> map=new HashMap<>();
            if(jsonData!=null){

                qmEventlog = QneHelpUtils.getJsonObjectMapper().readValue(jsonData,qm_eventlog.class);

                // When data is null or empty, no eventlist key is added, but the listener is still
                // called with code 1 and the empty map.
                if(qmEventlog!=null && qmEventlog.data!=null){
                    List<qm_eventlog.EventLogInfo> qm_eventlog_data = qmEventlog.data;

                    int qm_eventlog_data_size= qm_eventlog_data.size();

                    if(qm_eventlog_data_size>0){
                        HashMap[] eventlist=new HashMap[qm_eventlog_data_size];

                        for(int i=0;i<qm_eventlog_data_size;i++){

                            qm_eventlog.EventLogInfo eventLogInfo=qm_eventlog_data.get(i);
                            eventlist[i]=new HashMap();
                            // The level is translated by QneHelpUtils.convertQNELogTypeToQTSType.
                            // comp is always the empty string, because this reply has no such
                            // field.
                            eventlist[i].put("type", QneHelpUtils.convertQNELogTypeToQTSType(eventLogInfo.getLevel()));
                            eventlist[i].put("date",eventLogInfo.getDate());
                            eventlist[i].put("time",eventLogInfo.getTime());
                            eventlist[i].put("user",eventLogInfo.getUser());
                            eventlist[i].put("ip",eventLogInfo.getIp());
                            eventlist[i].put("comp","");
                            eventlist[i].put("desc",eventLogInfo.getMessage());
                        }
                        map.put("eventlist",eventlist);
                    }
                }

                // Reaching this point returns true. The only false result is the null-body case
                // that falls through to the end of the method.
                resultEventListener.executeFinished(1, map);
                DebugLog.log(TAG + "deleteUser hash = " + map);
                return true;
            }
        } catch (Exception e) {
            throw e;
        }

        return false;
    }

    /**
     * Fetches up to 500 access (connection) log entries, filtered by the level2s string derived
     * from connection_type. Each entry becomes a map under the key connlist. A null body returns
     * false without a callback. An empty result still reports code 1 with an empty map.
     */
    @Override
    public boolean getSystemConnectionLogList(ResultEventListener resultEventListener, QtsHttpCancelController cancelController, int connection_type) throws Exception{
        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }
            // The same fixed paging applies here: page 1, offset 0, limit 500. The filter text is
            // concatenated into the format pattern before String.format fills in the host and
            // port.
            String destUrl = String_Protocol +String.format("://%s:%s/qulog/v1/local/access/logs?date_begin=-0&date_end=-0&page=1&offset=0&limit=500&level2s=" + QneHelpUtils.convertFilterTypeToLevel2s(connection_type),mSession.getHostName(),String.valueOf(port));

            DebugLog.log(TAG + "getSystemEventLogList destUrl:" + destUrl);

            String jsonData = null;

            mSession.setTimeOutMilliseconds(120000);

            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession, destUrl, cancelController);

            jsonData = response.getContent();

            DebugLog.log(TAG + "deleteUser jsonData:" + jsonData);

            qm_accesslog qmAccesslog = null;
            HashMap<String,Object> map=new HashMap<>();
            if(jsonData!=null){

                qmAccesslog = QneHelpUtils.getJsonObjectMapper().readValue(jsonData,qm_accesslog.class);

                if(qmAccesslog!=null && qmAccesslog.data!=null){
                    List<qm_accesslog.AccessLoginfo> accesslog_data = qmAccesslog.data;

                    int accessLogInfo_size=accesslog_data.size();
                    if(accessLogInfo_size>0){
                        HashMap[] connlist=new HashMap[accessLogInfo_size];
                        for(int i=0;i<accessLogInfo_size;i++){

                            qm_accesslog.AccessLoginfo accessLoginfo=accesslog_data.get(i);
                            connlist[i]=new HashMap();
                            connlist[i]=new HashMap();
                            connlist[i].put("type", QneHelpUtils.convertQNELogTypeToQTSType(accessLoginfo.getLevel()));
                            connlist[i].put("date",accessLoginfo.getDate());
                            connlist[i].put("time",accessLoginfo.getTime());
                            connlist[i].put("user",accessLoginfo.getUser());
                            connlist[i].put("ip",accessLoginfo.getIp());
                            connlist[i].put("comp","");
                            connlist[i].put("res",accessLoginfo.getResource());
                            // The service value is mapped to a display type by
                            // QneHelpUtils.getConnectionType and stored as serv. The resource is
                            // stored as res.
                            String type= QneHelpUtils.getConnectionType(accessLoginfo.getService());
                            connlist[i].put("serv",type);
                            // action is stored as a string through String.valueOf, so a primitive
                            // value such as 3 becomes "3" and a null object becomes "null".
                            connlist[i].put("action", String.valueOf(accessLoginfo.getAction()));
                        }

                        map.put("connlist",connlist);
                    }
                }

                resultEventListener.executeFinished(1, map);
                DebugLog.log(TAG + "deleteUser hash = " + map);
                return true;
            }
        } catch (Exception e) {
            throw e;
        }

        return false;
    }

    /**
     * Lists running processes from the sysmonitor XML, sorted by CPU use with the highest first,
     * and reports them under the key Iterm. A null body, a null parse result or an empty process
     * list returns false without calling the listener. Other exceptions are logged and rethrown.
     */
    @Override
    public boolean Process(ResultEventListener resultEventListener, QtsHttpCancelController cancelController) throws Exception {
        HashMap<String, Object> infoHashMap = new HashMap<>();
        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection())
            {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection())
            {
                port = mSession.getSSLPortNum();
            }
            else
            {
                port = mSession.getPortNum();
            }
            // processlist=1 asks the sysmonitor endpoint to include the process table that is read
            // below.
            String destUrl = String_Protocol + String.format("://%s:%s/qne/resource?subfunc=sysmonitor&processlist=1", mSession.getHostName(), String.valueOf(port));
            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession, destUrl, cancelController);
            String xmlstring = response.getContent();
            qm_process_data qmProcessData = null;
            if (xmlstring != null)
            {
                qmProcessData = QneHelpUtils.getXmlObjectMapper().readValue(xmlstring,qm_process_data.class);
            }
            else
            {
                return false;
            }
            if(qmProcessData==null){
                return false;
            }
            // This chain assumes that func, ownContent and processInfo are all present. A missing
            // level throws NullPointerException, which the catch logs and rethrows.
            List<qm_process_data.Iterm> IterrmList = qmProcessData.func.ownContent.processInfo.Iterm;
            if (IterrmList != null && IterrmList.size() > 0)
            {
                try{
                    // The comparator orders by cpu_us in descending order. If sorting throws, the
                    // exception is only logged, and the list is reported in the order the server
                    // sent it.
                    Collections.sort(IterrmList, new Comparator<qm_process_data.Iterm>() {
                        @Override
                        public int compare(qm_process_data.Iterm ltime1, qm_process_data.Iterm ltime2) {
                            return ltime1.cpu_us > ltime2.cpu_us ? -1 : 1; }
                    });
                }catch (Exception ee){
                    DebugLog.log(ee);
                }

                // cpu_us is numeric in the model and is turned into a string here. The other
                // fields are copied as they are.
                HashMap[] dataHashArray = new HashMap[IterrmList.size()];
                for (int i = 0; i < IterrmList.size(); i++)
                {
                    dataHashArray[i] = new HashMap();
                    dataHashArray[i].put("proc_name", IterrmList.get(i).proc_name);
                    dataHashArray[i].put("user", IterrmList.get(i).user);
                    dataHashArray[i].put("pid", IterrmList.get(i).pid);
                    dataHashArray[i].put("cpu_us", String.valueOf(IterrmList.get(i).cpu_us));
                    dataHashArray[i].put("mem_us", IterrmList.get(i).mem_us);
                }
                infoHashMap.put("Iterm", dataHashArray);
                resultEventListener.executeFinished(1, infoHashMap);
            }
            else
            {
                return false;
            }
        }catch (Exception e)
        {
            DebugLog.log(TAG + e);
            throw e;
        }
        return true;
    }

    /**
     * Reports per-core CPU usage from the sysinfo XML. The result map holds cpu_count and, when
     * that count is positive, an iterm array of cpuId and usage entries. A null body reports 6
     * with a null map. Other exceptions are logged and rethrown.
     */
    @Override
    public void Cpu_Usage(ResultEventListener resultEventListener, QtsHttpCancelController cancelController) throws Exception {
        HashMap<String, Object> infoHashMap = new HashMap<>();
        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection())
            {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection())
            {
                port = mSession.getSSLPortNum();
            }
            else
            {
                port = mSession.getPortNum();
            }
            String destUrl = String_Protocol + String.format("://%s:%s/qne/system/info?subfunc=sysinfo&multi_cpu=1&timeFlag=5",mSession.getHostName(), String.valueOf(port));
            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession,destUrl,cancelController);
            String xmlstring = response.getContent();
            qm_system_info qmsysinfo;
            if (xmlstring != null)
            {
                qmsysinfo = QneHelpUtils.getXmlObjectMapper().readValue(xmlstring, qm_system_info.class);
            }
            else
            {
                resultEventListener.executeFinished(6, null);
                return;
            }
            // core_count arrives as a string and is parsed with Integer.parseInt. A null or
            // non-numeric value throws NumberFormatException, which is rethrown after logging.
            String cpu_count = qmsysinfo.func.ownContent.root.cpu.core_count;
            infoHashMap.put("cpu_count", cpu_count);
            if (Integer.parseInt(cpu_count) > 0)
            {
                HashMap[] iterm = new HashMap[Integer.parseInt(cpu_count)];
                // The loop trusts core_count as the length of the core list. If the reply lists
                // fewer cores than it counts, get(i) throws IndexOutOfBoundsException and no
                // result is delivered.
                for (int i = 0; i < Integer.parseInt(cpu_count); i++)
                {
                    String coreId = qmsysinfo.func.ownContent.root.cpu.core.get(i).core_id;
                    String coreUsage = qmsysinfo.func.ownContent.root.cpu.core.get(i).core_usage;

                    iterm[i] = new HashMap();
                    iterm[i].put("cpuId", coreId);
                    iterm[i].put("usage", coreUsage);
                }
                infoHashMap.put("iterm", iterm);
            }
            resultEventListener.executeFinished(1, infoHashMap);
        }
        catch (Exception e)
        {
            DebugLog.log(TAG + e);
            throw e;
        }
    }

    /**
     * Reports memory and swap totals from the sysmonitor XML as strings under fixed keys. A null
     * body or a null parse result reports 6. The query also asks for CPU and process data, but
     * only sys_memory_info is read from the reply.
     */
    @Override
    public void Memory_Usage(ResultEventListener resultEventListener, QtsHttpCancelController cancelController) throws Exception{
        HashMap<String, Object> infoHashMap = new HashMap<>();
        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection())
            {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection())
            {
                port = mSession.getSSLPortNum();
            }
            else
            {
                port = mSession.getPortNum();
            }
            String destUrl = String_Protocol + String.format("://%s:%s/qne/resource?subfunc=sysmonitor&sys_cpu_use_v2=1&sys_memory_use=1&processlist=1",mSession.getHostName(), String.valueOf(port));
            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession,destUrl,cancelController);
            String xmlstring = response.getContent();
            qm_sysmonitor qmsysmonitor;
            if (xmlstring != null)
            {
                qmsysmonitor = QneHelpUtils.getXmlObjectMapper().readValue(xmlstring, qm_sysmonitor.class);
            }
            else
            {
                resultEventListener.executeFinished(6, null);
                return;
            }
            // This extra check covers a reply that the XML mapper turns into null, which would
            // otherwise fail on the field chain below.
            if(qmsysmonitor==null){
                resultEventListener.executeFinished(6, null);
                return;
            }

            // The values are read as long and turned into decimal strings, so a total of 8192 is
            // delivered as "8192". Swap values are handled the same way.
            long mem_total = qmsysmonitor.func.ownContent.sys_memory_info.mem_total;
            long mem_free = qmsysmonitor.func.ownContent.sys_memory_info.mem_free;
            long mem_used = qmsysmonitor.func.ownContent.sys_memory_info.mem_used;
            infoHashMap.put("mem_total", String.valueOf(mem_total));
            infoHashMap.put("mem_used", String.valueOf(mem_used));
            infoHashMap.put("mem_free", String.valueOf(mem_free));
            long swap_total = qmsysmonitor.func.ownContent.sys_memory_info.swap_total;
            long swap_used = qmsysmonitor.func.ownContent.sys_memory_info.swap_used;
            long swap_free = qmsysmonitor.func.ownContent.sys_memory_info.swap_free;
            infoHashMap.put("swap_total", String.valueOf(swap_total));
            infoHashMap.put("swap_used", String.valueOf(swap_used));
            infoHashMap.put("swap_free", String.valueOf(swap_free));
            resultEventListener.executeFinished(1, infoHashMap);
        }
        catch (Exception e)
        {
            DebugLog.log(TAG + e);
            throw e;
        }
    }

    /**
     * Fetches storage usage as JSON and hands the whole parsed qm_usage object to the listener
     * under diskinfo. It reports 1 only when parsing returns non-null, and 6 otherwise, including
     * for a null body. Exceptions are logged and rethrown.
     */
    @Override
    public void Disk_Info(ResultEventListener resultEventListener, QtsHttpCancelController cancelController) throws Exception
    {
        try
        {
            String String_Protocol = "http";
            if (mSession.isSecureConnection())
            {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection())
            {
                port = mSession.getSSLPortNum();
            }
            else
            {
                port = mSession.getPortNum();
            }

            String destUrl = String_Protocol +String.format("://%s:%s/qne/resource/storage/usage",mSession.getHostName(),String.valueOf(port));

            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession, destUrl, cancelController);
            String jsonstring = response.getContent();
            DebugLog.log(TAG + "Disk_Info jsonString:" + jsonstring);
            qm_usage mQm_usage = null;

            HashMap<String,Object> map=new HashMap<>();
            boolean isSuccess=false;
            if(jsonstring!=null){
                mQm_usage = QneHelpUtils.getJsonObjectMapper().readValue(jsonstring,qm_usage.class);
                if (mQm_usage!=null)
                {
                    map.put("diskinfo",mQm_usage);
                    isSuccess=true;
                }
            }

            if(isSuccess){
                resultEventListener.executeFinished(1, map);
            }else{
                resultEventListener.executeFinished(6, null);
            }

        }
        catch (Exception e)
        {
            DebugLog.log(e);
            throw e;
        }
    }

    /**
     * Reads per-interface bandwidth from the chart_func=bandwidth XML and converts each if_info
     * entry with its covertOld() method. Returns null when the body is null. Any parse error or
     * missing level in the field chain is rethrown.
     */
    @Override
    public ArrayList<BandwidthInfo> getBandwidthUsageQSM40(QtsHttpCancelController cancelController) throws Exception
    {
        try
        {
            String String_Protocol = "http";
            if (mSession.isSecureConnection())
            {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection())
            {
                port = mSession.getSSLPortNum();
            }
            else
            {
                port = mSession.getPortNum();
            }
            String destUrl = String_Protocol + String.format("://%s:%s/qne/resource?chart_func=bandwidth",mSession.getHostName(), String.valueOf(port));
            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession,destUrl,cancelController);
            String xmlstring = response.getContent();
            DebugLog.log(TAG + "getBandwidthUsageQSM40 xmlstring:" + xmlstring);
            qm_bandwidth qmBandwidth1 = null;
            if (xmlstring == null)
            {
                return null;
            }

            qmBandwidth1 = QneHelpUtils.getXmlObjectMapper().readValue(xmlstring, qm_bandwidth.class);
            ArrayList<BandwidthInfo> arrayList = new ArrayList<>();
            // The list comes from func.ownContent.bandwidth_info.if_info. Each entry's covertOld()
            // produces the BandwidthInfo objects collected in order, so the output keeps the
            // server's interface order.
            List<qm_bandwidth.If_info> if_infoList = qmBandwidth1.func.ownContent.bandwidth_info.if_info;
            for (int w = 0; w < if_infoList.size(); w++)
            {
                arrayList.add(if_infoList.get(w).covertOld());
            }
            DebugLog.log("arrayList = " + arrayList);
            return arrayList;

        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * Lists online users from the qulog endpoint and reports them under the key online. A null
     * body or a null parse result reports 6. An empty user list still reports 1, with no online
     * key. Exceptions are rethrown.
     */
    @Override
    public void Online_User_Info(ResultEventListener resultEventListener, QtsHttpCancelController cancelController) throws Exception {
        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection())
            {
                String_Protocol = "https";
            }

            int port = 0;
            if (mSession.isSecureConnection())
            {
                port = mSession.getSSLPortNum();
            }
            else
            {
                port = mSession.getPortNum();
            }
            // Only the first page is requested, with offset 0 and limit 100, so at most 100
            // sessions are reported.
            String destUrl = String_Protocol + String.format("://%s:%s/qulog/v1/online/users?page=1&offset=0&limit=100",mSession.getHostName(),String.valueOf(port));
            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession, destUrl, cancelController);
            String jsonString = response.getContent();
            DebugLog.log(TAG + "Online_User_Info jsonstring:" + jsonString);
            qm_users qmUsers = null;

            HashMap<String,Object> map=new HashMap<>();
            boolean isSuccess=false;
            if(jsonString!=null){
                qmUsers = QneHelpUtils.getJsonObjectMapper().readValue(jsonString,qm_users.class);
                if(qmUsers!=null){
                    HashMap[] iterm = null;
                    // data is read without a null check, so a reply without a data list throws
                    // NullPointerException here, and the outer catch rethrows it.
                    int userSize = qmUsers.data.size();

                    if (userSize > 0)
                    {
                        iterm = new HashMap[userSize];
                        qm_users.Data data = null;
                        String date = "";
                        String time = "";
                        String user = "";
                        String ip = "";
                        String type = "";
                        String pid = "";
                        String tid = "";
                        for (int i = 0; i < userSize; i++)
                        {
                            data = qmUsers.data.get(i);
                            date = data.date;
                            time = data.time;
                            user = data.user;
                            ip = data.ip;
                            pid = data.pid;
                            tid = data.tid;
                            // The service value is translated by QneHelpUtils.getConnectionType
                            // before it is stored as type. The other fields, including pid and
                            // tid, are copied as strings.
                            type = QneHelpUtils.getConnectionType(data.service);

                            iterm[i] = new HashMap();
                            iterm[i].put("date", date);
                            iterm[i].put("time", time);
                            iterm[i].put("user", user);
                            iterm[i].put("ip", ip);
                            iterm[i].put("type", type);
                            iterm[i].put("pid", pid);
                            iterm[i].put("tid", tid);
                        }
                        map.put("online", iterm);
                    }
                    // Success means only that the reply parsed, whether or not it listed any
                    // users.
                    isSuccess=true;
                }

            }
            if(isSuccess){
                resultEventListener.executeFinished(1, map);
            }else{
                resultEventListener.executeFinished(6, null);
            }

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Reads the FTP service configuration and reports ftpEnabled, ftpPort and ftpMaxinstances.
     * Unlike most methods here, it calls the listener with code 1 even when the body is null or
     * has no data, passing an empty map. It returns true unless an exception is thrown.
     */
    @Override
    public boolean getSystemService(ResultEventListener resultEventListener, QtsHttpCancelController cancelController) throws Exception {
        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            // The configuration is selected by the fixed id query parameter that is part of this
            // URL.
            String destUrl = String_Protocol +String.format("://%s:%s/qne/ftp/v1/configuration?id=extModel1630-1",mSession.getHostName(),String.valueOf(port));

            DebugLog.log(TAG + "getSystemService destUrl:" + destUrl);

            String jsonData = null;

            mSession.setTimeOutMilliseconds(120000);

            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession, destUrl, cancelController);

            jsonData = response.getContent();

            DebugLog.log(TAG + "getSystemService jsonData:" + jsonData);

            qm_configuration qmConfiguration = null;
            HashMap<String,Object> map=new HashMap<>();
            if(jsonData!=null){

                qmConfiguration = QneHelpUtils.getJsonObjectMapper().readValue(jsonData,qm_configuration.class);

                // The port and the maximum instance count are converted to strings. The enable
                // state is stored as whatever getEnable() returns.
                if(qmConfiguration!=null && qmConfiguration.data!=null){
                    map.put("ftpEnabled",qmConfiguration.data.getEnable());
                    map.put("ftpPort",String.valueOf(qmConfiguration.data.port));
                    map.put("ftpMaxinstances",String.valueOf(qmConfiguration.data.max_instance));
                }
            }

            // This call runs on every non-exception path, so an empty map is what the listener
            // sees when the server gave nothing usable.
            resultEventListener.executeFinished(1, map);
            DebugLog.log(TAG + "getSystemService hash = " + map);
        } catch (Exception e) {
            throw e;
        }

        return true;

    }

    /**
     * Reads the SSH service settings from the tel_ssh subfunction and reports authPassed,
     * sshEnabled and sshPort with code 1. The path has no /qne prefix, and the reply is parsed as
     * XML even though the variable is named jsonData. A null body still reports 1, with an empty
     * map.
     */
    @Override
    public boolean getSSHStatus(ResultEventListener resultEventListener, QtsHttpCancelController cancelController) throws Exception{
        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            String destUrl = String_Protocol +String.format("://%s:%s/service/ssh?subfunc=tel_ssh",mSession.getHostName(),String.valueOf(port));

            DebugLog.log(TAG + "getSSHStatus destUrl:" + destUrl);

            String jsonData = null;

            mSession.setTimeOutMilliseconds(120000);

            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession, destUrl, cancelController);

            jsonData = response.getContent();

            DebugLog.log(TAG + "getSSHStatus jsonData:" + jsonData);

            qm_tel_ssh qmTelSsh = null;
            HashMap<String,Object> map=new HashMap<>();
            if(jsonData!=null){

                // A parsed qm_tel_ssh without func or ownContent throws NullPointerException on
                // the next lines, and the catch rethrows it.
                qmTelSsh = QneHelpUtils.getXmlObjectMapper().readValue(jsonData,qm_tel_ssh.class);

                if(qmTelSsh!=null){
                    map.put("authPassed",qmTelSsh.authPassed);
                    map.put("sshEnabled",qmTelSsh.func.ownContent.sshEnabled);
                    map.put("sshPort",qmTelSsh.func.ownContent.sshPort);
                }
            }

            resultEventListener.executeFinished(1, map);
            DebugLog.log(TAG + "getSSHStatus hash = " + map);
        } catch (Exception e) {
            throw e;
        }

        return true;
    }

    /**
     * Turns the sysinfo XML into a SystemUsage holding CPU and memory percentages. Returns null
     * for a null body or for a body that lacks the QDocRoot marker. Other failures are rethrown.
     */
    @Override
    public SystemUsage getSystemUsage(QtsHttpCancelController cancelController) throws Exception {
        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            String destUrl = String_Protocol + String.format("://%s:%s/qne/system/info?subfunc=sysinfo&multi_cpu=1&timeFlag=5", mSession.getHostName(), String.valueOf(port));
            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession, destUrl, cancelController);
            String xmlstring = response.getContent();
            if (xmlstring == null)
            {
                return null;
            }

            // The QDocRoot marker is checked on the raw text before parsing, so a body without it
            // is rejected without any parse attempt.
            if (!xmlstring.contains("QDocRoot"))
            {
                return null;
            }
            qm_system_info qmSystemInfo1 = QneHelpUtils.getXmlObjectMapper().readValue(xmlstring, qm_system_info.class);
            SystemUsage systemUsage = new SystemUsage();
            String cpuUsageStr = qmSystemInfo1.func.ownContent.root.cpu_usage;
            String tmpStringArray[];
            // cpu_usage is a string whose first space-separated token is parsed as a float; for
            // example, "12.5 %" gives 12.5. If the token does not parse, the error is logged and
            // the CPU usage is never set on the SystemUsage.
            tmpStringArray = cpuUsageStr.split(" ");
            if (tmpStringArray != null && tmpStringArray.length > 0){
                try{
                    float aFloat = Float.parseFloat(tmpStringArray[0]);
                    systemUsage.setCpuUsage(aFloat);
                }catch (Exception e){
                    DebugLog.log(e);
                }
            }

            String mem_max_slots_string;
            float total_memory = qmSystemInfo1.func.ownContent.root.total_memory;
            float free_memory =qmSystemInfo1.func.ownContent.root.free_memory;

            if(free_memory>=total_memory){
                mem_max_slots_string = qmSystemInfo1.func.ownContent.root.mem_max_slots;
                if(mem_max_slots_string!=null && mem_max_slots_string.length()>0){
                    for(int i=0;i<qmSystemInfo1.func.ownContent.root.mem_slot_info.size();i++){
                        float mem_dimm_size = qmSystemInfo1.func.ownContent.root.mem_slot_info.get(i).mem_dimm_size;
                    }
                }

            }

            float totalMemory = total_memory ;
            float freeMemory = free_memory ;


            float memoryUsed = 0 ;
            if(totalMemory > 0 ){
                // Memory usage is the used share of the total, as a percentage. For example, total
                // 8000 and free 2000 give ((8000-2000)/8000)*100 = 75.0. When the total is zero or
                // negative, the usage stays 0.
                memoryUsed = (((totalMemory - freeMemory )/totalMemory)*100 );
            }

            systemUsage.setMemoryUsage(memoryUsed);
            return  systemUsage;
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * Fills one SysHealthInfo from three independent requests in order: hardware events, per-disk
     * SMART status, then volume usage. Each helper catches and logs its own exceptions. A failing
     * step therefore leaves its part empty and does not stop the later steps, and the object is
     * returned with whatever was collected.
     */
    @Override
    public SysHealthInfo getSystemHealth(QtsHttpCancelController cancelController) throws Exception {
        SysHealthInfo sysHealthInfo=new SysHealthInfo();
        try{

            // The helpers return String but always return null. Their real output is written into
            // the sysHealthInfo passed in, so calling them in any other order only changes the
            // order of the requests.
            getHardwareHealth(sysHealthInfo,cancelController);
            getDiskHealth(sysHealthInfo,cancelController);
            getVolumeHealth(sysHealthInfo,cancelController);

        }catch (Exception e){
            DebugLog.log(e);
            throw e;
        }

        return sysHealthInfo;
    }

    /**
     * Adds one SysHealthEntry per health_event_list item from the sysinfo XML, copying type and
     * eventID, plus fan, host, HDD and power numbers when a detail element is present. It returns
     * null in every case. A null body, a body without QDocRoot, or an exception simply adds
     * nothing.
     */
    public String getHardwareHealth(SysHealthInfo sysHealthInfo,QtsHttpCancelController cancelController){
        try{
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            // The hd=no flag is passed in this query, and the same sysinfo query is used by
            // getHardwareInfo and getSystemUptime.
            String destUrl = String_Protocol +String.format("://%s:%s/qne/system/info?subfunc=sysinfo&hd=no&multi_cpu=1",mSession.getHostName(),String.valueOf(port));
            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession,destUrl,cancelController);
            String xmlstring = response.getContent();

            DebugLog.log(TAG +"getSystemHealth xmlstring:"+xmlstring);

            if (xmlstring == null)
            {
                return null;
            }

            if (!xmlstring.contains("QDocRoot"))
            {
                return null;
            }
            qm_system_info qmSystemInfo1 = QneHelpUtils.getXmlObjectMapper().readValue(xmlstring, qm_system_info.class);
            // When health_event_list is absent, no entries are added and the health status is not
            // touched.
            if(qmSystemInfo1.func.ownContent.root.health_event_list!=null){

                List<qm_system_info.Item> items = qmSystemInfo1.func.ownContent.root.health_event_list.item;
                for(int i=0;i<items.size();i++){
                    SysHealthEntry sysHealthEntry=new SysHealthEntry();
                    sysHealthEntry.setType(items.get(i).type);
                    sysHealthEntry.setEventID(items.get(i).eventID);
                    qm_system_info.Detail detail=items.get(i).detail;
                    if(detail!=null){
                        sysHealthEntry.setFanNO(detail.fanNO);
                        sysHealthEntry.setHostNO(detail.hostNO);
                        sysHealthEntry.setHddNO(detail.hddNO);
                        sysHealthEntry.setPowerNO(detail.powerNO);
                    }
                    sysHealthInfo.addSysHealthEntry(sysHealthEntry);
                    // The status setter is called once per item, in list order, with that item's
                    // type, after the entry has been added.
                    sysHealthInfo.setSysHealthStatus(items.get(i).type);
                }
            }



        }catch (Exception e){
            DebugLog.log(e);
        }
        return null;
    }

    /**
     * Fetches the disk list and then one SMART status per disk, collecting the statuses into
     * sysHealthInfo.diskSmartStatusList. If the list request fails or the body is empty, nothing
     * is changed, including the existing diskSmartStatusList. It always returns null.
     */
    public String getDiskHealth(SysHealthInfo sysHealthInfo,QtsHttpCancelController cancelController){
        String String_Protocol = "http";
        int port = 0;
        if (mSession.isSecureConnection())
        {
            String_Protocol = "https";
        }
        if (mSession.isSecureConnection())
        {
            port = mSession.getSSLPortNum();
        }
        else
        {
            port = mSession.getPortNum();
        }
        qm_disk_list qmDiskList = null;
        try
        {
            // Any exception in this first request is only logged. qmDiskList then stays null, and
            // the SMART step below is skipped.
            String destUrl = String_Protocol + String.format("://%s:%s/qne/storage/disk",mSession.getHostName(),String.valueOf(port));
            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession,destUrl,cancelController);
            String getDiskIdListString = response.getContent();

            if (!TextUtils.isEmpty(getDiskIdListString))
            {
                qmDiskList = QneHelpUtils.getJsonObjectMapper().readValue(getDiskIdListString, qm_disk_list.class);
            }

            DebugLog.log(TAG + "getDiskHealth getDiskIdListString:" + getDiskIdListString);
        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }

        if (qmDiskList != null)
        {
            try{

                String getDiskNoStatus = "";
                qm_disk_smart_status mDiskSmartstatus = null;

                // The list is replaced with a new empty one before the loop, so statuses from an
                // earlier call do not survive.
                sysHealthInfo.diskSmartStatusList = new ArrayList<>();

                for (qm_disk_list.Disks disk : qmDiskList.disks)
                {
                    // The disk number is concatenated into the format pattern, which gives a path
                    // such as /qne/storage/disk/3/smart/status for hd_no 3.
                    getDiskNoStatus = String_Protocol + String.format("://%s:%s/qne/storage/disk/"+disk.hd_no+"/smart/status",mSession.getHostName(),String.valueOf(port));

                    DebugLog.log("getDiskNoStatus = " + getDiskNoStatus);
                    QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession,getDiskNoStatus,cancelController);

                    String statusData = response.getContent();

                    if (!TextUtils.isEmpty(statusData))
                    {
                        mDiskSmartstatus = QneHelpUtils.getJsonObjectMapper().readValue(statusData, qm_disk_smart_status.class);

                        if (mDiskSmartstatus != null)
                        {
                            // The alias comes from the disk-list entry and is copied onto the
                            // status object before it is stored, so each stored status carries its
                            // disk's alias.
                            mDiskSmartstatus.hd_alias = disk.hd_alias;
                            sysHealthInfo.diskSmartStatusList.add(mDiskSmartstatus);
                        }
                    }
                }
            }catch (Exception e){
                // An exception ends the loop at the failing disk. Statuses already added for
                // earlier disks stay in the list.
                DebugLog.log(e);
            }
        }

        return null;
    }

    /**
     * Stores the parsed volume usage in sysHealthInfo.volumeUsage. Unlike the other storage calls,
     * the path has no /qne prefix. An empty body, a null parse result or an exception leaves the
     * field as it was. It always returns null.
     */
    public String getVolumeHealth(SysHealthInfo sysHealthInfo,QtsHttpCancelController cancelController){

        String String_Protocol = "http";
        if (mSession.isSecureConnection())
        {
            String_Protocol = "https";
        }

        int port = 0;
        if (mSession.isSecureConnection())
        {
            port = mSession.getSSLPortNum();
        }
        else
        {
            port = mSession.getPortNum();
        }

        try{
            // The local variable reuses the method's name, but it holds the request URL for the
            // volume usage endpoint.
            String getVolumeHealth = String_Protocol + String.format("://%s:%s/storage/volume/usage",mSession.getHostName(),String.valueOf(port));

            DebugLog.log(TAG + "getVolumeHealth url :" + getVolumeHealth);
            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession,getVolumeHealth,cancelController);

            String jsonData = response.getContent();
            if (!TextUtils.isEmpty(jsonData))
            {
                qm_volume_usage mVolumeUsage = QneHelpUtils.getJsonObjectMapper().readValue(jsonData, qm_volume_usage.class);
                if (mVolumeUsage != null)
                {
                    sysHealthInfo.volumeUsage = mVolumeUsage;
                }
            }
        }catch (Exception e){
            DebugLog.log(e);
        }

        return null;
    }


    /**
     * Builds a HardwareInfo from the sysinfo XML: system and CPU temperatures with their warning
     * and error thresholds, plus fan readings. Returns null for a null body or for one without
     * QDocRoot. Any other failure is logged and rethrown.
     */
    @Override
    public HardwareInfo getHardwareInfo(QtsHttpCancelController cancelController) throws Exception {
        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }
            String destUrl = String_Protocol + String.format("://%s:%s/qne/system/info?subfunc=sysinfo&hd=no&multi_cpu=1", mSession.getHostName(), String.valueOf(port));
            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession, destUrl, cancelController);
            String xmlstring = response.getContent();


            DebugLog.log(TAG + "getHardwareInfo xmlstring:" + xmlstring);

            if (xmlstring == null)
            {
                return null;
            }
            if (!xmlstring.contains("QDocRoot"))
            {
                return null;
            }

            qm_system_info qmSystemInfo1 = QneHelpUtils.getXmlObjectMapper().readValue(xmlstring, qm_system_info.class);

            HardwareInfo hardwareInfo=new HardwareInfo();
            hardwareInfo.setSys_tempc(qmSystemInfo1.func.ownContent.root.sys_tempc);
            hardwareInfo.setSys_tempf(qmSystemInfo1.func.ownContent.root.sys_tempf);
            hardwareInfo.setSysTempErrT(qmSystemInfo1.func.ownContent.root.SysTempErrT);
            hardwareInfo.setSysTempWarnT(qmSystemInfo1.func.ownContent.root.SysTempWarnT);
            hardwareInfo.setCpu_tempc(qmSystemInfo1.func.ownContent.root.cpu_tempc);
            hardwareInfo.setCpu_tempf(qmSystemInfo1.func.ownContent.root.cpu_tempf);
            hardwareInfo.setCPUTempWarnT(qmSystemInfo1.func.ownContent.root.CPUTempWarnT);
            hardwareInfo.setCPUTempErrT(qmSystemInfo1.func.ownContent.root.CPUTempErrT);

            String cpuFan = null;
            String cpuFail = null;
            ArrayList<String> cpuFanList=new ArrayList<>();
            ArrayList<String> cpuFanFailList=new ArrayList<>();
            // The XML is parsed again as a tree, because fan values use numbered element names
            // that the typed model does not hold. Missing elements read as "" through asText().
            ObjectMapper objectMapper = QneHelpUtils.getXmlObjectMapper();
            JsonNode actualObj = objectMapper.readTree(xmlstring);
            // cpufan_count is read with asInt(), so a missing count gives 0 and the loop reads no
            // fans. For count 2 it reads cpufan1 and cpufan2 together with fan_fail1 and
            // fan_fail2.
            int cpufan_count = actualObj.at("/func/ownContent/root/cpufan_count").asInt();
            for (int i = 0; i < cpufan_count; i++)
            {
                cpuFan = actualObj.at("/func/ownContent/root/cpufan" + (i + 1)).asText();
                cpuFanList.add(cpuFan);

                cpuFail = actualObj.at("/func/ownContent/root/fan_fail" + (i + 1)).asText();
                cpuFanFailList.add(cpuFail);
            }
            hardwareInfo.setCpuFanCount(cpufan_count);
            hardwareInfo.setCpuFanList(cpuFanList);
            hardwareInfo.setCpuFanFailList(cpuFanFailList);
            String sysFan = null;
            String sysFailFan = null;
            String sysStatFan = null;
            ArrayList<String> sysFanList=new ArrayList<>();
            ArrayList<String> sysFanFailList=new ArrayList<>();
            ArrayList<String> sysFanStatList=new ArrayList<>();
            // For each system fan the loop reads three values by the same 1-based index: sysfan1,
            // sysfan_fail1 and sysfan1_stat for index 1. The three lists stay aligned by position.
            int sysfan_count = actualObj.at("/func/ownContent/root/sysfan_count").asInt();
            for (int i = 0; i < sysfan_count; i++)
            {
                int index = i + 1;
                sysFan = actualObj.at("/func/ownContent/root/sysfan" + index).asText();
                sysFanList.add(sysFan);

                sysFailFan = actualObj.at("/func/ownContent/root/sysfan_fail" + index).asText();
                sysFanFailList.add(sysFailFan);

                sysStatFan = actualObj.at("/func/ownContent/root/" + (String.format("sysfan%d_stat", index))).asText();
                sysFanStatList.add(sysStatFan);

            }
            // A negative count is stored as "0". The CPU fan count above is stored as the raw int.
            hardwareInfo.setSysfan_count(sysfan_count < 0 ? "0" : String.valueOf(sysfan_count));
            hardwareInfo.setSysFanList(sysFanList);
            hardwareInfo.setSysFanFailList(sysFanFailList);
            hardwareInfo.setSysFanStatList(sysFanStatList);

            return hardwareInfo;
        }catch (Exception e) {
            DebugLog.log( e);
            throw e;
        }
    }

    /**
     * Applies SSH settings by POSTing an empty body to the tel_ssh subfunction, with apply=1 and
     * any port parameters carried in the query. On a non-null reply it reports authPassed,
     * sshEnabled and sshPort with code 1 and returns true. A null body returns false without a
     * callback. Exceptions are logged and rethrown.
     */
    @Override
    public boolean enableOrDisableSSH(ResultEventListener resultEventListener, boolean isEnableTelnet, boolean isEnableSSH, boolean isEnableSFTPH, String telnetPort, String sshPort, QtsHttpCancelController cancelController) throws Exception {
        try {

            DebugLog.log("isEnableTelnet = " + isEnableTelnet);
            DebugLog.log("isEnableSSH = " + isEnableSSH);
            DebugLog.log("isEnableSFTPH = " + isEnableSFTPH);
            DebugLog.log("telnetPort = " + telnetPort);
            DebugLog.log("isEnableSFTPH = " + sshPort);
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            String destUrl = String_Protocol +String.format("://%s:%s/service/ssh?subfunc=tel_ssh&apply=1",mSession.getHostName(),String.valueOf(port));

            if(!isEnableSSH){
                //&chk_ssh=1&txt_ssh=22
                String tStr="&chk_ssh=1&txt_ssh="+sshPort;
                destUrl+=tStr;
            }

            DebugLog.log(TAG + "enableOrDisableSSH destUrl:" + destUrl);

            String jsonData = null;

            mSession.setTimeOutMilliseconds(120000);

            // doPostQne is given an empty body, so everything the server applies has to be in the
            // query string built above.
            QtsHttpResponse response = QtsHttpConnection.doPostQne(mSession,destUrl,"", cancelController);

            jsonData = response.getContent();

            DebugLog.log(TAG + "enableOrDisableSSH xmlstring:" + jsonData);

            qm_tel_ssh qmTelSsh = null;
            HashMap<String,Object> map=new HashMap<>();
            if(jsonData!=null){

                qmTelSsh = QneHelpUtils.getXmlObjectMapper().readValue(jsonData,qm_tel_ssh.class);

                // A null parse result still leads to the code-1 callback, with an empty map.
                if(qmTelSsh!=null){
                    map.put("authPassed",qmTelSsh.authPassed);
                    map.put("sshEnabled",qmTelSsh.func.ownContent.sshEnabled);
                    map.put("sshPort",qmTelSsh.func.ownContent.sshPort);
                }

                resultEventListener.executeFinished(1, map);
                DebugLog.log(TAG + "enableOrDisableSSH hash = " + map);
            }else{
                return false;
            }
        } catch (Exception e) {
            DebugLog.log(TAG + e);
            throw e;
        }

        return true;
    }

    /**
     * Returns the parsed dpkg list filtered by the Qne:* pattern, or null when the body is null or
     * empty. The listener is not called; results come only through the return value. Exceptions
     * are rethrown.
     */
    @Override
    public qm_dpkg getQneDpkgAllList(ResultEventListener resultEventListener, QtsHttpCancelController cancelController) throws Exception {
        String jsonData = "";
        qm_dpkg qmDpkg = null;
        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            String destUrl = String_Protocol +String.format("://%s:%s/qne/system/dpkg?type=all&filter=Qne:*",mSession.getHostName(),String.valueOf(port));

            DebugLog.log(TAG + "getQneDpkgAllList destUrl:" + destUrl);

            mSession.setTimeOutMilliseconds(120000);

            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession, destUrl, cancelController);

            jsonData = response.getContent();

            DebugLog.log(TAG + "getQneDpkgAllList jsonData:" + jsonData);

            // TextUtils.isEmpty treats both null and "" as empty, so either one yields a null
            // result without a parse attempt.
            if(!TextUtils.isEmpty(jsonData)){

                qmDpkg = QneHelpUtils.getJsonObjectMapper().readValue(jsonData,qm_dpkg.class);
            }
        } catch (Exception e) {
            throw e;
        }

        return qmDpkg;
    }

    /**
     * Returns the parsed installed-app list for the device, or null on an empty body, with
     * exceptions rethrown. The result goes out through the return value only.
     */
    @Override
    public qm_all_app getQneAppInstalledList(ResultEventListener resultEventListener, QtsHttpCancelController cancelController) throws Exception {
        String jsonData = "";
        qm_all_app qmAllApp=null;
        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            String destUrl = String_Protocol +String.format("://%s:%s/qne/system/app",mSession.getHostName(),String.valueOf(port));

            DebugLog.log(TAG + "getQneAppInstalledList destUrl:" + destUrl);

            mSession.setTimeOutMilliseconds(120000);

            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession, destUrl, cancelController);

            jsonData = response.getContent();

            DebugLog.log(TAG + "getQneAppInstalledList jsonData:" + jsonData);

            if(!TextUtils.isEmpty(jsonData)){

                qmAllApp = QneHelpUtils.getJsonObjectMapper().readValue(jsonData,qm_all_app.class);
                // firmwareVersion is not part of the reply; it is filled in from the inherited
                // mSystemInfo right after parsing.
                qmAllApp.firmwareVersion = mSystemInfo.getFirmwareVersion();
            }
        } catch (Exception e) {
            throw e;
        }

        return qmAllApp;
    }


    /**
     * Starts an app by POSTing a JSON body to /qne/system/app/start. The result is true only when
     * the reply parses and its code is 200. A null or empty packageName returns false without a
     * request. Exceptions are rethrown.
     */
    @Override
    public boolean enableQpkg(String packageName, QtsHttpCancelController cancelController) throws Exception {
        boolean isSuccess=false;
        if(packageName==null || packageName.isEmpty()){
            DebugLog.log("enableQpkg qname error:" + packageName);
            return isSuccess;
        }

        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            String destUrl = String_Protocol +String.format("://%s:%s/qne/system/app/start",mSession.getHostName(),String.valueOf(port));

            DebugLog.log(TAG + "enableQpkg destUrl:" + destUrl);

            // The pretty printer only adds whitespace to the JSON text; it does not change the
            // fields sent.
            ObjectWriter writer = new ObjectMapper().writer(new DefaultPrettyPrinter());

            // The start request is built from qm_stop, the same class the stop call uses. The type
            // is app and package1 is a two-element array: the package name followed by
            // qne-application.
            qm_stop mQmStop = new qm_stop();
            mQmStop.type = "app";
            String[] pname = {packageName, "qne-application"};
            mQmStop.package1 = pname;

            String dataInputString = writer.writeValueAsString(mQmStop);


            mSession.setTimeOutMilliseconds(120000);

            // doPostQneJson sends the serialized text as a JSON body. The session timeout was
            // raised to 120 seconds before this call.
            QtsHttpResponse response = QtsHttpConnection.doPostQneJson(mSession, destUrl, dataInputString, cancelController);

            String jsonData = response.getContent();

            DebugLog.log(TAG + "enableQpkg jsonData:" + jsonData);

            qm_app_response qmAppResponse = null;

            if(!TextUtils.isEmpty(jsonData)){
                qmAppResponse = QneHelpUtils.getJsonObjectMapper().readValue(jsonData,qm_app_response.class);
                // Only code 200 in the parsed reply counts as success. Any other code, a null
                // parse result or an empty body leaves isSuccess false.
                if (qmAppResponse!=null && qmAppResponse.code==200){
                    isSuccess=true;
                }
            }
        } catch (Exception e) {
            throw e;
        }

        return isSuccess;
    }

    /**
     * Stops an app with the same body shape as enableQpkg, posted to /qne/system/app/stop. It is
     * true only for a reply with code 200. A null or empty name returns false without a request,
     * and exceptions are rethrown.
     */
    @Override
    public boolean disableQpkg(String packageName, QtsHttpCancelController cancelController) throws Exception{
        boolean isSuccess=false;

        if(packageName==null || packageName.isEmpty()){
            DebugLog.log("disableQpkg qname error:" + packageName);
            return isSuccess;
        }

        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            String destUrl = String_Protocol +String.format("://%s:%s/qne/system/app/stop",mSession.getHostName(),String.valueOf(port));

            DebugLog.log(TAG + "disableQpkg destUrl:" + destUrl);

            ObjectWriter writer = new ObjectMapper().writer(new DefaultPrettyPrinter());

            qm_stop mQmStop = new qm_stop();
            mQmStop.type = "app";
            String[] pname = {packageName, "qne-application"};
            mQmStop.package1 = pname;

            String dataInputString = writer.writeValueAsString(mQmStop);

            mSession.setTimeOutMilliseconds(120000);

            QtsHttpResponse response = QtsHttpConnection.doPostQneJson(mSession, destUrl, dataInputString, cancelController);

            String jsonData = response.getContent();

            DebugLog.log(TAG + "disableQpkg jsonData:" + jsonData);

            qm_app_response qmAppResponse = null;

            if(!TextUtils.isEmpty(jsonData)){
                qmAppResponse = QneHelpUtils.getJsonObjectMapper().readValue(jsonData,qm_app_response.class);
                if (qmAppResponse!=null && qmAppResponse.code==200){
                    isSuccess=true;
                }
            }
        } catch (Exception e) {
            throw e;
        }

        return isSuccess;
    }

    /**
     * Installs an app by POSTing a qm_install body (type app, package1 holding the name and then
     * qne-application) to /qne/system/app/install. Unlike the start and stop calls, it catches
     * every exception, logs it, and returns false. The declared throws clause is never used on
     * this path.
     */
    public boolean qneInstallApp(String packageName, QtsHttpCancelController cancelController) throws Exception{
        boolean isSuccess=false;
        if(packageName==null || packageName.isEmpty()){
            DebugLog.log("installQpkg qname error:" + packageName);
            return isSuccess;
        }

        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            String destUrl = String_Protocol +String.format("://%s:%s/qne/system/app/install",mSession.getHostName(),String.valueOf(port));

            DebugLog.log(TAG + "installQpkg destUrl:" + destUrl);

            ObjectWriter writer = new ObjectMapper().writer(new DefaultPrettyPrinter());

            qm_install mQminstall = new qm_install();
            mQminstall.type = "app";
            String[] pname = {packageName, "qne-application"};
            mQminstall.package1 = pname;

            String dataInputString = writer.writeValueAsString(mQminstall);


            mSession.setTimeOutMilliseconds(120000);

            QtsHttpResponse response = QtsHttpConnection.doPostQneJson(mSession, destUrl, dataInputString, cancelController);

            String jsonData = response.getContent();

            DebugLog.log(TAG + "installQpkg jsonData:" + jsonData);

            qm_app_response qmAppResponse = null;

            if(!TextUtils.isEmpty(jsonData)){
                qmAppResponse = QneHelpUtils.getJsonObjectMapper().readValue(jsonData,qm_app_response.class);
                if (qmAppResponse!=null && qmAppResponse.code==200){
                    isSuccess=true;
                }
            }
        } catch (Exception e) {
            // Any failure ends here. isSuccess is still false, so the caller sees only false and
            // no exception.
            DebugLog.log(e);
        }

        return isSuccess;
    }

    /**
     * Removes an app by POSTing a qm_remove body of the same shape to /qne/system/app/remove. It
     * returns true only for code 200, and like qneInstallApp it logs exceptions and returns false
     * instead of throwing.
     */
    public boolean qneRemoveApp(String packageName, QtsHttpCancelController cancelController) throws Exception{
        boolean isSuccess=false;

        if(packageName==null || packageName.isEmpty()){
            DebugLog.log("removeQpkg qname error:" + packageName);
            return isSuccess;
        }

        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            String destUrl = String_Protocol +String.format("://%s:%s/qne/system/app/remove",mSession.getHostName(),String.valueOf(port));

            DebugLog.log(TAG + "disableQpkg destUrl:" + destUrl);

            ObjectWriter writer = new ObjectMapper().writer(new DefaultPrettyPrinter());

            qm_remove mQmRemove = new qm_remove();
            mQmRemove.type = "app";
            String[] pname = {packageName, "qne-application"};
            mQmRemove.package1 = pname;

            String dataInputString = writer.writeValueAsString(mQmRemove);

            mSession.setTimeOutMilliseconds(120000);

            QtsHttpResponse response = QtsHttpConnection.doPostQneJson(mSession, destUrl, dataInputString, cancelController);

            String jsonData = response.getContent();

            DebugLog.log(TAG + "removeQpkg jsonData:" + jsonData);

            qm_app_response qmAppResponse = null;

            if(!TextUtils.isEmpty(jsonData)){
                qmAppResponse = QneHelpUtils.getJsonObjectMapper().readValue(jsonData,qm_app_response.class);
                if (qmAppResponse!=null && qmAppResponse.code==200){
                    isSuccess=true;
                }
            }
        } catch (Exception e) {
            // Exceptions from serialization, the request or parsing all end here and yield false.
            DebugLog.log(e);
        }

        return isSuccess;
    }

    /**
     * Copies the second, minute, hour and day uptime fields from the sysinfo XML into a
     * SYSSystemUptime. It returns null when the body is null or lacks QDocRoot. Other failures are
     * logged and rethrown.
     */
    @Override
    public SYSSystemUptime getSystemUptime(QtsHttpCancelController cancelController) throws Exception {
        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            String destUrl = String_Protocol + String.format("://%s:%s/qne/system/info?subfunc=sysinfo&hd=no&multi_cpu=1", mSession.getHostName(), String.valueOf(port));
            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession, destUrl, cancelController);
            String xmlstring = response.getContent();


            DebugLog.log(TAG + "getSystemUptime xmlstring:" + xmlstring);

            if (xmlstring == null)
            {
             return null;
            }
            // The body is checked for the QDocRoot marker first, and only then parsed. The same
            // check guards getSystemUsage and getHardwareInfo.
            if (!xmlstring.contains("QDocRoot"))
            {
                return null;
            }
            qm_system_info qmSystemInfo1 = QneHelpUtils.getXmlObjectMapper().readValue(xmlstring, qm_system_info.class);
            SYSSystemUptime sysSystemUptime=new SYSSystemUptime();

            sysSystemUptime.setUptime_sec(qmSystemInfo1.func.ownContent.root.uptime_sec);
            sysSystemUptime.setUptime_min(qmSystemInfo1.func.ownContent.root.uptime_min);
            sysSystemUptime.setUptime_hour(qmSystemInfo1.func.ownContent.root.uptime_hour);
            sysSystemUptime.setUptime_day(qmSystemInfo1.func.ownContent.root.uptime_day);

            return sysSystemUptime;
        }catch (Exception e) {
            DebugLog.log( e);
            throw e;
        }
    }

    /**
     * Asks the device to power off with an empty POST to /qne/system/power/shutdown. It reports
     * code 1 with an empty map and returns true only when the JSON reply has code 200. Any other
     * code, or a null body, returns false without a callback. Exceptions are logged and rethrown.
     */
    @Override
    public boolean shutdownSystem(ResultEventListener resultEventListener, QtsHttpCancelController cancelController) throws Exception{
        boolean isSuccess=false;
        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            String destUrl = String_Protocol +String.format("://%s:%s/qne/system/power/shutdown",mSession.getHostName(),String.valueOf(port));

            DebugLog.log(TAG + "shutdownSystem = " + destUrl);

            // The request carries no body; the action is chosen by the path alone.
            QtsHttpResponse response = QtsHttpConnection.doPostQne(mSession,destUrl,"", cancelController);

            String jsonString = response.getContent();

            DebugLog.log(TAG + "shutdownSystem jsonString:" + jsonString);

            HashMap<String,Object> map=new HashMap<>();
            if(jsonString!=null){

                qm_power qm_power= QneHelpUtils.getJsonObjectMapper().readValue(jsonString,qm_power.class);

                // The parse result is used without a null check, so a body that parses to null
                // throws here, and the catch rethrows it.
                if(qm_power.code==200){

                    resultEventListener.executeFinished(1, map);

                    isSuccess=true;
                }

            }
        } catch (Exception e) {
            DebugLog.log(e);
            throw e;
        }
        return isSuccess;
    }

    /**
     * Asks the device to reboot with an empty POST to /qne/system/power/reboot. It follows the
     * same rules as shutdownSystem: code 200 reports 1 with an empty map and returns true, other
     * outcomes return false, and exceptions are rethrown.
     */
    @Override
    public boolean restartSystem(ResultEventListener resultEventListener, QtsHttpCancelController cancelController) throws Exception {
        boolean isSuccess=false;
        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            String destUrl = String_Protocol +String.format("://%s:%s/qne/system/power/reboot",mSession.getHostName(),String.valueOf(port));

            DebugLog.log(TAG + "restartSystem = " + destUrl);

            QtsHttpResponse response = QtsHttpConnection.doPostQne(mSession,destUrl,"", cancelController);

            String jsonString = response.getContent();

            DebugLog.log(TAG + "restartSystem jsonString:" + jsonString);
            HashMap<String,Object> map=new HashMap<>();
            if(jsonString!=null){

                qm_power qm_power= QneHelpUtils.getJsonObjectMapper().readValue(jsonString,qm_power.class);

                if(qm_power.code==200){

                resultEventListener.executeFinished(1, map);

                    isSuccess=true;
                }

            }

        } catch (Exception e) {
            DebugLog.log(e);
            throw e;
        }

        return isSuccess;
    }

    /**
     * Queries /qne/system/firmware/check and passes the whole parsed qm_check to the listener
     * under the key firmware. It returns true only when the reply parsed to non-null. A null body
     * returns false without a callback, and exceptions are logged and rethrown. The platform
     * argument does not appear in the request.
     */
    @Override
    public boolean getNewFirmwareVersion(ResultEventListener resultEventListener, QtsHttpCancelController cancelController, String platform) throws Exception {
        boolean isSuccess=false;

        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }
            String destUrl = String_Protocol + String.format("://%s:%s/qne/system/firmware/check", mSession.getHostName(), String.valueOf(port));

            DebugLog.log(TAG + "getNewFirmwareVersion = " + destUrl);

            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession,destUrl,cancelController);

            String jsonString = response.getContent();

            DebugLog.log(TAG + "getNewFirmwareVersion jsonString:" + jsonString);
            qm_check qmCheck = null;
            HashMap<String,Object> map=new HashMap<>();
            if(jsonString!=null){

                qmCheck= QneHelpUtils.getJsonObjectMapper().readValue(jsonString,qm_check.class);

                if(qmCheck!=null){
                    // The listener receives the model object itself, not a map of fields.
                    map.put("firmware",qmCheck);
                    resultEventListener.executeFinished(1, map);

                   isSuccess=true;
                }

            }
        } catch (Exception e) {
            DebugLog.log(e);
            throw e;
        }

        return isSuccess;
    }

    /**
     * Starts a live firmware update by POSTing an empty JSON body to
     * /qne/system/firmware/liveupdate. A reply with code 200 reports code 1 and returns true. Any
     * other reply returns false without a callback. The updateVersion argument does not appear in
     * the request.
     */
    @Override
    public boolean updateFirmwareVersion(ResultEventListener resultEventListener, QtsHttpCancelController cancelController,String updateVersion) throws Exception{
        boolean isSuccess=false;

        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            String destUrl = String_Protocol +String.format("://%s:%s/qne/system/firmware/liveupdate",mSession.getHostName(),String.valueOf(port));

            DebugLog.log(TAG + "updateFirmwareVersion = " + destUrl);

            // doPostQneJson is used here with an empty string as the body. The session's timeout
            // is not raised for this call.
            QtsHttpResponse response = QtsHttpConnection.doPostQneJson(mSession,destUrl,"", cancelController);

            String jsonString = response.getContent();

            DebugLog.log(TAG + "updateFirmwareVersion jsonString:" + jsonString);
            qm_liveupdate qm_liveupdate = null;
            HashMap<String,Object> map=new HashMap<>();
            if(jsonString!=null){

                qm_liveupdate= QneHelpUtils.getJsonObjectMapper().readValue(jsonString,qm_liveupdate.class);

                // authPassed "1" is set locally on success; it is not read from the reply.
                // Listeners that test authPassed therefore see "1" whenever the code was 200.
                if(qm_liveupdate!=null && qm_liveupdate.code==200){
                    map.put("authPassed","1");
                    resultEventListener.executeFinished(1, map);

                    isSuccess=true;
                }

            }
        } catch (Exception e) {
            DebugLog.log(e);
            throw e;
        }

        return isSuccess;
    }

    /**
     * Registers this device as a push-notification receiver by POSTing a qm_notify with one
     * Receiver to /nc/channel/receiver/notify. Each receiver field is copied from the matching
     * argument. The parsed qm_notify_response is returned, or null when the body is null.
     * Exceptions are logged and rethrown.
     */
    @Override
    public qm_notify_response addPushNotificationPair(String receiver_reg_id,String receiver_device_name,String receiver_os_type,String receiver_app_id,String receiver_app_version,String receiver_device_type,String receiver_os_version,String receiver_locale,boolean enabled,String receiver_user_id,String receiver_user_type,String receiver_app_name,String receiver_app_display_name,QtsHttpCancelController controller) throws Exception{
        qm_notify_response qmNotifyResponse=null;

        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            String destUrl = String_Protocol +String.format("://%s:%s/nc/channel/receiver/notify",mSession.getHostName(),String.valueOf(port));

            DebugLog.log(TAG + "createPair = " + destUrl);


            ObjectWriter writer = new ObjectMapper().writer(new DefaultPrettyPrinter());

            qm_notify mQmNotify = new qm_notify();

            qm_notify.Receiver reciever = new qm_notify.Receiver();
            reciever.receiver_app_id = receiver_app_id;
            reciever.receiver_reg_id = receiver_reg_id;
            reciever.receiver_app_version = receiver_app_version;
            reciever.receiver_device_type = receiver_device_type;
            reciever.receiver_device_name = receiver_device_name;
            reciever.receiver_os_type = receiver_os_type;
            reciever.receiver_os_version = receiver_os_version;
            reciever.receiver_locale = receiver_locale;
            reciever.enabled = true;
            reciever.receiver_user_id = receiver_user_id;
            reciever.receiver_user_type = receiver_user_type;
            reciever.receiver_app_name = receiver_app_name;
            reciever.receiver_app_display_name = receiver_app_display_name;
            mQmNotify.receiver = new ArrayList<>();
            mQmNotify.receiver.add(reciever);

            String dataInputString = "";

            // If serialization fails, the exception is printed and the request still goes out with
            // an empty body.
            try {
                dataInputString = writer.writeValueAsString(mQmNotify);
                DebugLog.log(TAG + "createPair postData:" + dataInputString);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }

            // The shared session's timeout at this moment applies, because this method does not
            // change it.
            QtsHttpResponse response = QtsHttpConnection.doPostQneJson(mSession,destUrl,dataInputString, controller);

            String jsonString = response.getContent();

            DebugLog.log(TAG + "createPair jsonString:" + jsonString);
            if(jsonString!=null){

                qmNotifyResponse= QneHelpUtils.getJsonObjectMapper().readValue(jsonString,qm_notify_response.class);

            }
        } catch (Exception e) {
            DebugLog.log(e);
            throw e;
        }

        return qmNotifyResponse;
    }

    /**
     * Asks whether the locate (echo) state is active with a GET to /system/v1/host/echo. It
     * returns true only when error_code is 0 and data.echo_status is true. Every exception,
     * including one from a missing data object, is printed and turned into false, so callers never
     * see an error from here.
     */
    private boolean isOnEcho(ResultEventListener resultEventListener, QtsHttpCancelController cancelController) {
        boolean result = false;

        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }
            String destUrl = String_Protocol + String.format("://%s:%s/system/v1/host/echo", mSession.getHostName(), String.valueOf(port));

            DebugLog.log(TAG + "getEcho = " + destUrl);

            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession,destUrl,cancelController);

            String jsonString = response.getContent();

            DebugLog.log(TAG + "getEcho jsonString:" + jsonString);
            qm_echo mQmEcho = null;
            if(jsonString!=null){

                mQmEcho= QneHelpUtils.getJsonObjectMapper().readValue(jsonString,qm_echo.class);

             // A reply with error_code 0 but echo_status false also yields false, which is the
             // same result as a failed request.
             if(mQmEcho.error_code==0 && mQmEcho.data.echo_status){
                 result=true;
             }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Sets the locate (echo) state with a PUT of qm_echo_put(flag, blink, duration) to the echo
     * endpoint. It returns true only when the reply parses with error_code 0. Failures are printed
     * or logged and turned into false. The listener argument is not used here.
     */
    private boolean setEcho(int flag, int blink, int duration, ResultEventListener resultEventListener, QtsHttpCancelController cancelController){
        boolean result=false;

        // Only durations from 0 to 3 inclusive are sent. For example, 4 or -1 is logged and
        // returns false before any URL is built.
        if(duration > 3 || duration < 0){
            DebugLog.log("setEcho duration type error:" + duration);
            return result;
        }

        String String_Protocol = "http";
        if (mSession.isSecureConnection()) {
            String_Protocol = "https";
        }
        int port = 0;
        if (mSession.isSecureConnection()) {
            port = mSession.getSSLPortNum();
        } else {
            port = mSession.getPortNum();
        }
        String destUrl = String_Protocol +String.format("://%s:%s/system/v1/host/echo",mSession.getHostName(),String.valueOf(port));

        ObjectWriter writer = new ObjectMapper().writer(new DefaultPrettyPrinter());

        // The three integers go into the body through the qm_echo_put constructor, in the order
        // flag, blink, duration.
        qm_echo_put mQmEchoPut = new qm_echo_put(flag,blink,duration);

        String dataInputString = "";
        try{
            dataInputString= writer.writeValueAsString(mQmEchoPut);
        }
        catch (JsonProcessingException e){
            e.printStackTrace();
        }

        // If the PUT throws, response stays null, so jsonString below becomes null and the method
        // returns false.
        QtsHttpResponse response = null;
        try {
            response = QtsHttpConnection.doPutQneJson(mSession,destUrl,dataInputString, cancelController);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String jsonString = response != null ? response.getContent() : null;

        DebugLog.log("jsonString:" + jsonString);
        if(jsonString!=null){

            try{
                // A reply that cannot be parsed throws IOException, which is printed, and the
                // result stays false.
                if(QneHelpUtils.getJsonObjectMapper().readValue(jsonString,qm_echo.class).error_code == 0){
                    result=true;
                }
            }catch (IOException e){
                e.printStackTrace();
            }

        }

        return result;
    }


    /**
     * Reports the locate state to the listener as locate_status "1" or "0" with code 1, and
     * returns the same state as a boolean. isOnEcho catches its own errors, so a failed query is
     * reported as "0" rather than as an error.
     */
    @Override
    public boolean locateNasGetStatus(ResultEventListener resultEventListener, QtsHttpCancelController cancelController) throws Exception {
        HashMap<String,Object> map=new HashMap<>();
        String locate_status="0";
        boolean isEcho = false;
        try{
            isEcho = isOnEcho(resultEventListener, cancelController);
            // The boolean is turned into the strings "1" and "0", because listeners read
            // locate_status as text.
            locate_status = (isEcho==true)?"1":"0";

            map.put("locate_status",locate_status);
            resultEventListener.executeFinished(1, map);
        }catch (Exception e){
            resultEventListener.executeFinished(6,null);
            e.printStackTrace();
        }

        return isEcho;
    }

    /**
     * Turns the locate state on through setEcho. isSetLocateLED becomes flag 1 or 0, and isLocate
     * becomes blink 1 or 0. On success the listener gets code 1 with an empty map; on failure it
     * gets code 3 with an empty map.
     */
    @Override
    public boolean locateNasStart(ResultEventListener resultEventListener, boolean isLocate, boolean isSetLocateLED,String timer, QtsHttpCancelController cancelController) throws Exception {
        boolean result = false;
        int flag = isSetLocateLED?1:0;
        int blink = isLocate?1:0;
        // timer must be a decimal integer. A non-numeric value throws NumberFormatException out of
        // the method before any request, and setEcho then rejects values outside 0 to 3.
        int duration = Integer.valueOf(timer);
        result=setEcho(flag,blink,duration,resultEventListener,cancelController);
        HashMap<String,Object> map=new HashMap<>();
        try{
            if(result==true){
                resultEventListener.executeFinished(1, map);
            }else{
                // A false result from setEcho, including a rejected duration, is reported as code
                // 3 and not as 6.
                resultEventListener.executeFinished(3,map);
            }
        }catch (Exception e){
            resultEventListener.executeFinished(6,null);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends flag 0 and blink 0 with duration 1 through setEcho. It then reports code 1 or code 3
     * with an empty map, depending on whether the echo endpoint answered with error_code 0.
     */
    @Override
    public boolean locateNasStop(ResultEventListener resultEventListener, QtsHttpCancelController cancelController) throws Exception {
        int flag = 0;
        int blink = 0;
        // Duration 1 falls inside the 0 to 3 range that setEcho accepts.
        int duration = 1;
        boolean result=setEcho(flag,blink,duration,resultEventListener,cancelController);
        HashMap<String,Object> map=new HashMap<>();
        try{
            if(result==true){
                resultEventListener.executeFinished(1, map);
            }else{
                resultEventListener.executeFinished(3,map);
            }
        }catch (Exception e){
            resultEventListener.executeFinished(6,null);
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns false without contacting the device.
     */
    @Override
    public boolean stopBackgroundTaskScrubbingPOOL(String poolName, QtsHttpCancelController cancelController) throws Exception{
        return false;
    }

    /**
     * Returns false without contacting the device.
     */
    @Override
    public boolean stopBackgroundTaskScrubbingRAID(String raidName, QtsHttpCancelController cancelController) throws Exception{
        boolean isSuccess=false;

        return isSuccess;
    }

    /**
     * Returns the parsed status of all apps from /qne/system/app/status, or null for an empty
     * body. The listener is not called. Exceptions are rethrown.
     */
    @Override
    public qm_status getQneAllAppStatus(ResultEventListener resultEventListener,QtsHttpCancelController cancelController) throws Exception{
        qm_status qmStatus=null;
        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            String destUrl = String_Protocol +String.format("://%s:%s/qne/system/app/status",mSession.getHostName(),String.valueOf(port));

            DebugLog.log(TAG + "getQneAllAppStatus destUrl:" + destUrl);

            mSession.setTimeOutMilliseconds(120000);

            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession, destUrl, cancelController);

            String jsonData = response.getContent();

            DebugLog.log(TAG + "getQneAllAppStatus jsonData:" + jsonData);

            if(!TextUtils.isEmpty(jsonData)){

                qmStatus= QneHelpUtils.getJsonObjectMapper().readValue(jsonData,qm_status.class);
            }
        } catch (Exception e) {
            throw e;
        }

        return qmStatus;
    }

    /**
     * Fetches app-store details for the language given by QneHelpUtils.getLanguageMapping() and
     * returns them parsed as qm_info, or null for an empty body. The listener is not called, and
     * exceptions are rethrown.
     */
    @Override
    public qm_info getQneAppStoreInfo(ResultEventListener resultEventListener,QtsHttpCancelController cancelController) throws Exception{
        String jsonData = "";
        qm_info qmInfo=null;
        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            String destUrl = String_Protocol +String.format("://%s:%s/qne/system/appstore/app/info?",mSession.getHostName(),String.valueOf(port));
            // The base URL already ends in ?, so appending language=… produces the only query
            // parameter.
            destUrl+="language="+ QneHelpUtils.getLanguageMapping();

            DebugLog.log(TAG + "getQneAppStoreInfo destUrl:" + destUrl);

            mSession.setTimeOutMilliseconds(120000);

            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession, destUrl, cancelController);

            jsonData = response.getContent();

            if(!TextUtils.isEmpty(jsonData)){

                // The reply is read with the XML mapper, not the JSON mapper, even though the
                // variable is named jsonData.
                qmInfo= QneHelpUtils.getXmlObjectMapper().readValue(jsonData,qm_info.class);
            }
        } catch (Exception e) {
            throw e;
        }

        return qmInfo;
    }

    /**
     * Reads background-task data from a path the caller supplies and returns it as ExtraTaskDatas,
     * with each task's type name translated. It returns null unless the reply has result above 0
     * and a non-null datas.tasks. Exceptions are logged and rethrown.
     */
    @Override
    public ExtraTaskDatas getBackgroundExtraTask(String pathAndFilename,QtsHttpCancelController cancelController) throws Exception{
        ExtraTaskDatas etds = null;

        try{
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }

            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            // pathAndFilename is concatenated into the format pattern and placed directly after
            // host and port. It therefore supplies the whole path and any query string.
            String destUrl = String_Protocol + String.format("://%s:%s/"+pathAndFilename, mSession.getHostName(), String.valueOf(port));

            DebugLog.log(TAG + "getBackgroundExtraTask = " + destUrl);

            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession, destUrl, cancelController);

            String jsonString = response.getContent();

            DebugLog.log(TAG + "getBackgroundExtraTask jsonString:" + jsonString);

            if(jsonString!=null){

                qm_backgroundtask_extra qmBackgroundtaskExtra = QneHelpUtils.getJsonObjectMapper().readValue(jsonString,qm_backgroundtask_extra.class);

                // All four conditions must hold before any ExtraTaskDatas is created. Otherwise
                // etds stays null and is returned as null.
                if (qmBackgroundtaskExtra != null &&
                        qmBackgroundtaskExtra.result > 0 &&
                        qmBackgroundtaskExtra.datas != null &&
                        qmBackgroundtaskExtra.datas.tasks!=null) {

                    etds=new ExtraTaskDatas();

                    etds.setResult(qmBackgroundtaskExtra.result);
                    etds.setMsg(qmBackgroundtaskExtra.msg);
                    DebugLog.log("getBackgroundExtraTask qmBackgroundtaskExtra.lang_js" + qmBackgroundtaskExtra.lang_js);
                    // The top-level lang_js is copied onto the result. Translation below uses
                    // datas.lang_js, which can be a different value.
                    etds.setLang_js(qmBackgroundtaskExtra.lang_js);
                    if (qmBackgroundtaskExtra.datas != null && qmBackgroundtaskExtra.datas.tasks!=null) {

                        String translationTable = "";
                        // The translation table is fetched only when datas.lang_js is non-empty.
                        // Otherwise the empty table is passed to every lookup.
                        if (!TextUtils.isEmpty(qmBackgroundtaskExtra.datas.lang_js)) {
                            translationTable = getQneExtraTaskTranslationTable(qmBackgroundtaskExtra.datas.lang_js,cancelController);
                        }

                        List<qm_backgroundtask_extra.Task> tasks = qmBackgroundtaskExtra.datas.tasks;
                        ArrayList<ExtraTask> extraTasks = new ArrayList<>();
                        if (tasks.size() > 0)
                        {
                            for (int i = 0; i < tasks.size(); i++)
                            {
                                ExtraTask extraTask = new ExtraTask();
                                extraTask.setStatus(tasks.get(i).status);
                                extraTask.setTask_name(tasks.get(i).task_name);
                                extraTask.setType_name(tasks.get(i).type_name);
                                extraTask.setTask_id(tasks.get(i).task_id);
                                extraTask.setProgress(tasks.get(i).progress);
                                extraTask.setAct_stop(tasks.get(i).act_stop);
                                extraTask.setIcon(tasks.get(i).icon);
                                // Each type_name is looked up in the downloaded table by
                                // QneHelpUtils.getTranslationByTag. All other task fields are
                                // copied as they are.
                                extraTask.typeNameTranslate = QneHelpUtils.getTranslationByTag(tasks.get(i).type_name, translationTable);

                                extraTasks.add(extraTask);
                            }
                        }

                        etds.setTasks(extraTasks);

                    }
                }
            }

        }catch(Exception e){
            DebugLog.log(e);
            throw e;
        }

        return etds;
    }

    /**
     * Downloads the translation file for background tasks as raw text. Any exception is logged and
     * turned into "". A request that succeeds but returns no content gives null, because
     * getContent() is passed through unchanged.
     */
    public String getQneExtraTaskTranslationTable(String lang_js, QtsHttpCancelController cancelController){
        String tableStr="";

        try{
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            // The URL is the base, then lang_js, then /lang_ with the mapped language code and
            // .json. For example, lang_js apps/t and code XX give the path /apps/t/lang_XX.json.
            String destUrl = String_Protocol + String.format("://%s:%s/"+lang_js+"/lang_" + QneHelpUtils.getBackgroundTaskTransLangMapping()+".json", mSession.getHostName(), String.valueOf(port));
            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession, destUrl, cancelController);

            tableStr = response.getContent();
        } catch (Exception e) {
            DebugLog.log(e);
            tableStr = "";
        }

        return tableStr;
    }

    /**
     * Returns one page of notification receivers, selected by offset and limit, from
     * /nc/channel/receiver with the fixed type filter. It returns null when the body is null or
     * anything throws. Exceptions are printed and never rethrown.
     */
    @Override
    public List<qm_receiver.receiverItem> getNotifyList(int offset,int limit,ResultEventListener resultEventListener,QtsHttpCancelController cancelController) {
        List<qm_receiver.receiverItem> receiverList=null;

        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            // offset and limit are concatenated as decimal text into the format pattern before
            // host and port are filled in.
            String destUrl = String_Protocol + String.format("://%s:%s/nc/channel/receiver?type=12&offset="+offset+"&limit="+limit, mSession.getHostName(), String.valueOf(port));

            DebugLog.log(TAG + "getEcho = " + destUrl);

            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession,destUrl,cancelController);

            String jsonString = response.getContent();

            DebugLog.log(TAG + "getEcho jsonString:" + jsonString);
            qm_receiver mQmRecevier = null;

            if(jsonString!=null){

                mQmRecevier= QneHelpUtils.getJsonObjectMapper().readValue(jsonString,qm_receiver.class);

                if(mQmRecevier!=null){
                    receiverList=mQmRecevier.data;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return receiverList;
    }

    /**
     * Returns the parsed dpkg install queue from /qne/system/dpkg/install, or null for an empty
     * body, after raising the session timeout to 120 seconds. Exceptions are rethrown.
     */
    @Override
    public qm_package getQneDpkgInstallQueue(QtsHttpCancelController cancelController) throws Exception {
        String jsonData = "";
        qm_package qmPackage = null;
        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            String destUrl = String_Protocol +String.format("://%s:%s/qne/system/dpkg/install",mSession.getHostName(),String.valueOf(port));

            DebugLog.log(TAG + "getQneDpkgInstallQueue destUrl:" + destUrl);

            mSession.setTimeOutMilliseconds(120000);

            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession, destUrl, cancelController);

            jsonData = response.getContent();

            DebugLog.log(TAG + "getQneDpkgInstallQueue jsonData:" + jsonData);

            if(!TextUtils.isEmpty(jsonData)){

                qmPackage = QneHelpUtils.getJsonObjectMapper().readValue(jsonData,qm_package.class);
            }
        } catch (Exception e) {
            throw e;
        }

        return qmPackage;

    }

    /**
     * Sends a background-task command by POSTing an empty body to a caller-supplied path, with an
     * optional delay. It returns true whenever any body comes back, without inspecting it.
     * Exceptions are logged and rethrown.
     */
    @Override
    public boolean commandBackgroundExtraTask(String pathAndFilename,QtsHttpCancelController cancelController, long delaySrvTimer) throws Exception{

        boolean isSuccess=false;

        try{
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }

            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            String destUrl = String_Protocol + String.format("://%s:%s/"+pathAndFilename, mSession.getHostName(), String.valueOf(port));

            // The delay is appended with &, so pathAndFilename must already contain a query
            // string. For example, path t.cgi?act=stop with delay 5 becomes
            // t.cgi?act=stop&ml_srv_delay=5. Zero or negative delays add nothing.
            if (delaySrvTimer > 0)
            {
                destUrl+="&ml_srv_delay=" + delaySrvTimer;
            }

            DebugLog.log(TAG + "commandBackgroundExtraTask = " + destUrl);

            QtsHttpResponse response = QtsHttpConnection.doPostQne(mSession,destUrl,"", cancelController);

            String jsonString = response.getContent();

            DebugLog.log(TAG + "commandBackgroundExtraTask jsonString:" + jsonString);

            // Any non-null content counts as success, including an error message from the server.
            if(jsonString!=null){
                isSuccess=true;
            }

        }catch(Exception e){
            DebugLog.log(e);
            throw e;
        }

        return isSuccess;
    }


    /**
     * Removes one push-notification pairing by sending a DELETE with a JSON body that lists the
     * single id. It returns the parsed qm_notify_response, or null for a null body. Exceptions are
     * logged and rethrown.
     */
    @Override
    public qm_notify_response deletePushNotificationPair(long id,QtsHttpCancelController cancelController) throws Exception {

        qm_notify_response qmNotifyResponse=null;

        try {

            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            String destUrl = String_Protocol + String.format("://%s:%s/nc/channel/receiver/notify", mSession.getHostName(), String.valueOf(port));

            DebugLog.log(TAG + "deletePair = " + destUrl);

            ObjectWriter writer = new ObjectMapper().writer(new DefaultPrettyPrinter());

            // The id is wrapped in a list of one, so the body has the same shape the endpoint uses
            // for deleting several ids.
            qm_notify_delete mQmNotifyDelete = new qm_notify_delete();
            mQmNotifyDelete.id = new ArrayList<>();
            mQmNotifyDelete.id.add(id);

            String dataInputString = "";

            try {
                dataInputString = writer.writeValueAsString(mQmNotifyDelete);
                DebugLog.log(TAG + "deletePair postData:" + dataInputString);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }

            // doDeleteQneJson carries a body with the DELETE. If serialization failed above, that
            // body is "".
            QtsHttpResponse response = QtsHttpConnection.doDeleteQneJson(mSession,destUrl,dataInputString, cancelController);

            String jsonString = response.getContent();

            DebugLog.log(TAG + "deletePair jsonString:" + jsonString);
            if(jsonString!=null){

                qmNotifyResponse= QneHelpUtils.getJsonObjectMapper().readValue(jsonString,qm_notify_response.class);

            }
        }catch (Exception e) {
            DebugLog.log(e);
            throw e;
        }

        return qmNotifyResponse;
    }

    /**
     * Updates one receiver by sending a PUT with a qm_receiver_post whose data list holds only qr,
     * to the same notify endpoint used for adding and deleting pairs. It returns the parsed reply
     * or null, and exceptions are logged and rethrown.
     */
    @Override
    public qm_notify_response updatePushNotificationPair(qm_receiver.receiverItem qr,QtsHttpCancelController cancelController) throws Exception {

        qm_notify_response qmNotifyResponse=null;

        try {

            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            String destUrl = String_Protocol + String.format("://%s:%s/nc/channel/receiver/notify", mSession.getHostName(), String.valueOf(port));

            DebugLog.log(TAG + "updatePair = " + destUrl);


            ObjectWriter writer = new ObjectMapper().writer(new DefaultPrettyPrinter());


            // The caller's receiver object is placed into the list directly and serialized as it
            // is.
            qm_generalPostClass.qm_receiver_post qmReceiverPost=new qm_generalPostClass.qm_receiver_post();
            qmReceiverPost.data = new ArrayList<>();
            qmReceiverPost.data.add(qr);


            String dataInputString = "";

            try {
                dataInputString = writer.writeValueAsString(qmReceiverPost);
                DebugLog.log(TAG + "updatePair postData:" + dataInputString);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }

            QtsHttpResponse response = QtsHttpConnection.doPutQneJson(mSession,destUrl,dataInputString, cancelController);

            String jsonString = response.getContent();

            DebugLog.log(TAG + "updatePair jsonString:" + jsonString);
            if(jsonString!=null){

                qmNotifyResponse= QneHelpUtils.getJsonObjectMapper().readValue(jsonString,qm_notify_response.class);

            }
        }catch (Exception e) {
            DebugLog.log(e);
            throw e;
        }

        return qmNotifyResponse;
    }

    /**
     * Fetches the cloud pairing details for an app name and OS type from /nc/channel/cloud/info.
     * It returns the parsed qm_cloud_info, or null for a null body. Exceptions are logged and
     * rethrown.
     */
    @Override
    public qm_cloud_info getPushPairBasicInfo(String appName,String osType,QtsHttpCancelController cancelController) throws Exception {

        qm_cloud_info qmCloudInfo=null;

        try {

            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            String destUrl = String_Protocol + String.format("://%s:%s/nc/channel/cloud/info", mSession.getHostName(), String.valueOf(port));

            // appName and osType are appended without URL encoding, so characters such as & or a
            // space inside them become part of the query syntax.
            destUrl+="?app_name="+appName+"&os_type="+osType;


            DebugLog.log(TAG + "getPushPairBasicInfo = " + destUrl);

            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession,destUrl,cancelController);

            String jsonString = response.getContent();

            DebugLog.log(TAG + "getPushPairBasicInfo jsonString:" + jsonString);
            if(jsonString!=null){

                qmCloudInfo= QneHelpUtils.getJsonObjectMapper().readValue(jsonString,qm_cloud_info.class);

            }
        }catch (Exception e) {
            DebugLog.log(e);
            throw e;
        }

        return qmCloudInfo;
    }

    /**
     * Builds an icon address without sending any request. It gives the scheme, host and port
     * followed by /icons/apps/scalable/, the app name and .svg. For example, app name t gives a
     * path ending in /icons/apps/scalable/t.svg.
     */
    public String getAppInstalledAppIconUrl(String appName) {
        String String_Protocol = "http";
        if (mSession.isSecureConnection())
        {
            String_Protocol = "https";
        }
        int port = 0;
        if (mSession.isSecureConnection())
        {
            port = mSession.getSSLPortNum();
        }
        else
        {
            port = mSession.getPortNum();
        }
        String appIconUrl = String_Protocol + String.format("://%s:%s/icons/apps/scalable/%s.svg", mSession.getHostName(), String.valueOf(port), appName);
        return appIconUrl;
    }

    /**
     * Sends the given FTP configuration data as a JSON PATCH to /qne/ftp/v1/configuration, with an
     * Authorization header, and returns the parsed reply. It returns null when the body is null.
     * Exceptions are logged and rethrown.
     */
    @Override
    public qm_configuration_enable_only updateFTPConfiguration(qm_configuration_enable_only.Data data,QtsHttpCancelController cancelController) throws Exception {
        try {

            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            String destUrl = String_Protocol + String.format("://%s:%s/qne/ftp/v1/configuration", mSession.getHostName(), String.valueOf(port));


            DebugLog.log(TAG + "updateFTPConfiguration = " + destUrl);


            ObjectWriter writer = new ObjectMapper().writer(new DefaultPrettyPrinter());

            HashMap<String,String> headers=new HashMap<String,String>();
            // The Authorization header value is the session's OAuth sid, set explicitly because
            // doPatch receives its headers from this map.
            headers.put("Authorization",mSession.getOauthSid());
            String dataInputString = "";

            try {
                dataInputString = writer.writeValueAsString(data);
                DebugLog.log(TAG + "updateFTPConfiguration postData:" + dataInputString);
            } catch (JsonProcessingException e) {
                DebugLog.log(e);
            }

            // doPatch gets the body, a null in the fifth position, the header map, the
            // application/json content type and the session's current timeout. A failed
            // serialization sends "".
            QtsHttpResponse response = QtsHttpConnection.doPatch(mSession,destUrl,dataInputString,null, headers,"application/json",mSession.getTimeOutMilliseconds(),cancelController);

            String jsonString = response.getContent();

            DebugLog.log(TAG + "updateFTPConfiguration jsonString:" + jsonString);
            qm_configuration_enable_only qmConfigurationEnableOnly = null;
            if(jsonString!=null){

                qmConfigurationEnableOnly= QneHelpUtils.getJsonObjectMapper().readValue(jsonString,qm_configuration_enable_only.class);

            }
            return qmConfigurationEnableOnly;
        }catch (Exception e) {
            DebugLog.log(e);
            throw e;
        }
    }

    /**
     * Returns the parsed disk list from /qne/storage/disk, or null when the body is null.
     * System_information uses it to find the disks whose SMART status it then requests. Exceptions
     * are logged and rethrown.
     */
    @Override
    public qm_disk_list getDiskList(QtsHttpCancelController cancelController) throws Exception {
        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            String destUrl = String_Protocol +String.format("://%s:%s/qne/storage/disk",mSession.getHostName(),String.valueOf(port));

            DebugLog.log(TAG + "getDiskList = " + destUrl);


            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession, destUrl, cancelController);

            String jsonString = response.getContent();

            DebugLog.log(TAG + "getDiskList jsonString:" + jsonString);
            qm_disk_list qmDiskList = null;
            if(jsonString!=null){

                qmDiskList= QneHelpUtils.getJsonObjectMapper().readValue(jsonString,qm_disk_list.class);

            }
            return qmDiskList;
        }catch (Exception e) {
            DebugLog.log(e);
            throw e;
        }
    }

    /**
     * Returns the parsed SMART status for one disk, or null for a null body. Exceptions are logged
     * and rethrown.
     */
    @Override
    public qm_disk_smart_status getDiskSmartStatus(int diskNO,QtsHttpCancelController cancelController) throws Exception {
        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            String destUrl = String_Protocol +String.format("://%s:%s/qne/storage/disk",mSession.getHostName(),String.valueOf(port));
            // The disk number is formatted with %d and followed by a trailing ?. For example,
            // diskNO 3 gives /qne/storage/disk/3/smart/status?.
            destUrl+=String.format("/%d/smart/status?",diskNO);

            DebugLog.log(TAG + "getDiskSmartStatus = " + destUrl);

            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession,destUrl,cancelController);

            String jsonString = response.getContent();

            DebugLog.log(TAG + "getDiskSmartStatus jsonString:" + jsonString);
            qm_disk_smart_status mSmartStatus = null;
            if(jsonString!=null){

                mSmartStatus = QneHelpUtils.getJsonObjectMapper().readValue(jsonString,qm_disk_smart_status.class);

            }
            return mSmartStatus;
        }catch (Exception e){
            DebugLog.log(TAG + e);
            throw e;
        }
    }

    /**
     * Disconnects online sessions by sending the given qm_oline_user as the JSON body of a DELETE
     * to the online-user endpoint, and returns the parsed reply. It returns null for a null body.
     * Exceptions are logged and rethrown.
     */
    @Override
    public qm_oline_user disconnectOnlineUser(qm_oline_user qos,QtsHttpCancelController cancelController) throws Exception {
        try {

            String dataInputString = "";
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            String destUrl = String_Protocol +String.format("://%s:%s/qulog/v1/online",mSession.getHostName(),String.valueOf(port));

            // The /user segment is appended after formatting, which gives the path
            // /qulog/v1/online/user.
            destUrl+= "/user";

            DebugLog.log(TAG + "disconnectOnlineUser = " + destUrl);

            ObjectWriter writer = new ObjectMapper().writer(new DefaultPrettyPrinter());

            try{
                dataInputString = writer.writeValueAsString(qos);
                DebugLog.log(TAG + "disconnectOnlineUser postData:" + dataInputString);
            } catch (JsonProcessingException e) {
                DebugLog.log(TAG + e);
            }


            // If serialization failed, the DELETE is still sent with an empty body.
            QtsHttpResponse response = QtsHttpConnection.doDeleteQneJson(mSession,destUrl,dataInputString,cancelController);

            String jsonString = response.getContent();

            DebugLog.log(TAG + "disconnectOnlineUser jsonString:" + jsonString);
            qm_oline_user qmOlineUser = null;
            if(jsonString!=null){

                qmOlineUser= QneHelpUtils.getJsonObjectMapper().readValue(jsonString,qm_oline_user.class);

            }
            return qmOlineUser;
        }catch (Exception e){
            DebugLog.log(TAG + e);
            throw e;
        }
    }

    /**
     * Returns the parsed DDNS settings from the network endpoint, whose path ends with a trailing
     * slash, or null for a null body. Exceptions are logged and rethrown.
     */
    @Override
    public qm_ddns getQneDdnsInfo(QtsHttpCancelController controller) throws Exception{
        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }

            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }
            String destUrl = String_Protocol + String.format("://%s:%s/qne-qs-network/v1/ddns/", mSession.getHostName(), String.valueOf(port));
            DebugLog.log(TAG + "getQneDdnsInfo = " + destUrl);
            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession,destUrl,controller);
            String jsonString = response.getContent();
            DebugLog.log(TAG + "getQneDdnsInfo jsonString:" + jsonString);
            qm_ddns qmDdns = null;
            if(jsonString!=null){
                qmDdns= QneHelpUtils.getJsonObjectMapper().readValue(jsonString,qm_ddns.class);
            }
            return qmDdns;
        }catch (Exception e){
            DebugLog.log(TAG + e);
            throw e;
        }
    }

    /**
     * Fetches the remote-mount resource description from remote.json and returns it with each
     * protocol icon turned into a full address. It returns null when the body is null or parses to
     * null. Exceptions are logged and rethrown.
     */
    @Override
    public qm_resources_remote getQneHybridmountResourcesRemote(QtsHttpCancelController controller) throws Exception{
        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }

            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }
            String destUrl = String_Protocol + String.format("://%s:%s/apps/hybridmount/resources/", mSession.getHostName(), String.valueOf(port));
            // The file name and a trailing ? are appended to the resources path after
            // String.format.
            destUrl+="remote.json?";

            DebugLog.log(TAG + "getQneHybridmountResourcesRemote = " + destUrl);
            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession,destUrl,controller);
            String jsonString = response.getContent();
            DebugLog.log(TAG + "getQneHybridmountResourcesRemote jsonString:" + jsonString);
            qm_resources_remote qmResourcesRemote = null;
            if(jsonString!=null){
                qmResourcesRemote= QneHelpUtils.getJsonObjectMapper().readValue(jsonString,qm_resources_remote.class);

                if(qmResourcesRemote!=null){
                    if(qmResourcesRemote.davfs!=null){
                        String davfs_icon_string = qmResourcesRemote.davfs.icon;
                        // Each icon value is a path on the device, so the scheme, host and port
                        // are prefixed. For example, /icons/d.png becomes the device base followed
                        // by /icons/d.png. The davfs, ftpfs, cifs and nfs groups are each handled
                        // only when present.
                        qmResourcesRemote.davfs.icon = String_Protocol + String.format("://%s:%s", mSession.getHostName(), String.valueOf(port))+davfs_icon_string;
                    }
                    if(qmResourcesRemote.ftpfs!=null){
                        String ftpfs_icon_string = qmResourcesRemote.ftpfs.icon;
                        qmResourcesRemote.ftpfs.icon = String_Protocol + String.format("://%s:%s", mSession.getHostName(), String.valueOf(port))+ftpfs_icon_string;
                    }
                    if(qmResourcesRemote.cifs!=null){
                        String cifs_icon_string = qmResourcesRemote.cifs.icon;
                        qmResourcesRemote.cifs.icon = String_Protocol + String.format("://%s:%s", mSession.getHostName(), String.valueOf(port))+cifs_icon_string;
                    }
                    if(qmResourcesRemote.nfs!=null){
                        String nfs_icon_string = qmResourcesRemote.nfs.icon;
                        qmResourcesRemote.nfs.icon = String_Protocol + String.format("://%s:%s", mSession.getHostName(), String.valueOf(port))+nfs_icon_string;
                    }

                    return qmResourcesRemote;
                }

            }
        }catch (Exception e){
            DebugLog.log(TAG + e);
            throw e;
        }

        return null;
    }

    /**
     * Fetches the cloud-provider list from the hybridmount endpoint with func=get_cloud_list, and
     * returns it with every provider's icon_50 turned into a full address. It returns null when
     * the body is null or when data is missing. Exceptions are logged and rethrown.
     */
    @Override
    public qm_cloud_list getQneHybridmountCloudList(QtsHttpCancelController controller) throws Exception{
        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }

            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }
            String destUrl = String_Protocol + String.format("://%s:%s/qne/hybridmount/v1?", mSession.getHostName(), String.valueOf(port));
            destUrl+="func=get_cloud_list";
            DebugLog.log(TAG + "getQneHybridmountCloudList = " + destUrl);
            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession,destUrl,controller);
            String jsonString = response.getContent();
            DebugLog.log(TAG + "getQneHybridmountCloudList jsonString:" + jsonString);
            qm_cloud_list qmCloudList = null;
            if(jsonString!=null){
                qmCloudList= QneHelpUtils.getJsonObjectMapper().readValue(jsonString,qm_cloud_list.class);

                if(qmCloudList!=null && qmCloudList.data!=null){
                    // baseUrl is the scheme, host and port with no trailing slash. Each icon_50 is
                    // a device path that already begins with /, so the two strings are simply
                    // joined.
                    String baseUrl = String_Protocol + String.format("://%s:%s", mSession.getHostName(), String.valueOf(port));

                    // Each provider entry is dereferenced before its icon_50 is checked, so every
                    // entry must be present in data. A missing entry throws NullPointerException,
                    // which the catch rethrows. Only icon_50 values that are null are left
                    // unchanged.
                    if (qmCloudList.data.alibabacloudoss.icon_50!=null)
                    {
                        String alibabacloudoss_icon_50_string = qmCloudList.data.alibabacloudoss.icon_50;
                        qmCloudList.data.alibabacloudoss.icon_50 = baseUrl+alibabacloudoss_icon_50_string;
                    }
                    if (qmCloudList.data.amazonclouddrive.icon_50!=null)
                    {
                        String amazonclouddrive_icon_50_string = qmCloudList.data.amazonclouddrive.icon_50;
                        qmCloudList.data.amazonclouddrive.icon_50 = baseUrl+amazonclouddrive_icon_50_string;
                    }
                    if (qmCloudList.data.amazons3.icon_50!=null)
                    {
                        String amazons3_icon_50_string = qmCloudList.data.amazons3.icon_50;
                        qmCloudList.data.amazons3.icon_50 = baseUrl+amazons3_icon_50_string;
                    }
                    if (qmCloudList.data.azure.icon_50!=null)
                    {
                        String azure_icon_50_string = qmCloudList.data.azure.icon_50;
                        qmCloudList.data.azure.icon_50 = baseUrl+azure_icon_50_string;
                    }
                    if (qmCloudList.data.backblaze.icon_50!=null)
                    {
                        String backblaze_icon_50_string = qmCloudList.data.backblaze.icon_50;
                        qmCloudList.data.backblaze.icon_50 = baseUrl+backblaze_icon_50_string;
                    }
                    if (qmCloudList.data.box.icon_50!=null)
                    {
                        String box_icon_50_string = qmCloudList.data.box.icon_50;
                        qmCloudList.data.box.icon_50 = baseUrl+box_icon_50_string;
                    }
                    if (qmCloudList.data.digitalocean.icon_50!=null)
                    {
                        String digitalocean_icon_50_string = qmCloudList.data.digitalocean.icon_50;
                        qmCloudList.data.digitalocean.icon_50 = baseUrl+digitalocean_icon_50_string;
                    }
                    if (qmCloudList.data.dropbox.icon_50!=null)
                    {
                        String dropbox_icon_50_string = qmCloudList.data.dropbox.icon_50;
                        qmCloudList.data.dropbox.icon_50 = baseUrl+dropbox_icon_50_string;
                    }
                    if (qmCloudList.data.googlecloudstorage.icon_50!=null)
                    {
                        String googlecloudstorage_icon_50_string = qmCloudList.data.googlecloudstorage.icon_50;
                        qmCloudList.data.googlecloudstorage.icon_50 = baseUrl+googlecloudstorage_icon_50_string;
                    }
                    if (qmCloudList.data.googledrive.icon_50!=null)
                    {
                        String googledrive_icon_50_string = qmCloudList.data.googledrive.icon_50;
                        qmCloudList.data.googledrive.icon_50 = baseUrl+googledrive_icon_50_string;
                    }
                    if (qmCloudList.data.hiclouds3.icon_50!=null)
                    {
                        String hiclouds3_icon_50_string = qmCloudList.data.hiclouds3.icon_50;
                        qmCloudList.data.hiclouds3.icon_50 = baseUrl+hiclouds3_icon_50_string;
                    }
                    if (qmCloudList.data.hidrive.icon_50!=null)
                    {
                        String hidrive_icon_50_string = qmCloudList.data.hidrive.icon_50;
                        qmCloudList.data.hidrive.icon_50 = baseUrl+hidrive_icon_50_string;
                    }
                    if (qmCloudList.data.hkt.icon_50!=null)
                    {
                        String hkt_icon_50_string = qmCloudList.data.hkt.icon_50;
                        qmCloudList.data.hkt.icon_50 = baseUrl+hkt_icon_50_string;
                    }
                    if (qmCloudList.data.huaweicloudobs.icon_50!=null)
                    {
                        String huaweicloudobs_icon_50_string = qmCloudList.data.huaweicloudobs.icon_50;
                        qmCloudList.data.huaweicloudobs.icon_50 = baseUrl+huaweicloudobs_icon_50_string;
                    }
                    if (qmCloudList.data.ibmcloud.icon_50!=null)
                    {
                        String ibmcloud_icon_50_string = qmCloudList.data.ibmcloud.icon_50;
                        qmCloudList.data.ibmcloud.icon_50 = baseUrl+ibmcloud_icon_50_string;
                    }
                    if (qmCloudList.data.onedrive.icon_50!=null)
                    {
                        String onedrive_icon_50_string = qmCloudList.data.onedrive.icon_50;
                        qmCloudList.data.onedrive.icon_50 = baseUrl+onedrive_icon_50_string;
                    }
                    if (qmCloudList.data.onedriveforbusiness.icon_50!=null)
                    {
                        String onedriveforbusiness_icon_50_string = qmCloudList.data.onedriveforbusiness.icon_50;
                        qmCloudList.data.onedriveforbusiness.icon_50 = baseUrl+onedriveforbusiness_icon_50_string;
                    }
                    if (qmCloudList.data.rackspace.icon_50!=null)
                    {
                        String rackspace_icon_50_string = qmCloudList.data.rackspace.icon_50;
                        qmCloudList.data.rackspace.icon_50 = baseUrl+rackspace_icon_50_string;
                    }
                    if (qmCloudList.data.sharefile.icon_50!=null)
                    {
                        String sharefile_icon_50_string = qmCloudList.data.sharefile.icon_50;
                        qmCloudList.data.sharefile.icon_50 = baseUrl+sharefile_icon_50_string;
                    }
                    if (qmCloudList.data.swift.icon_50!=null)
                    {
                        String swift_icon_50_string = qmCloudList.data.swift.icon_50;
                        qmCloudList.data.swift.icon_50 = baseUrl+swift_icon_50_string;
                    }
                    if (qmCloudList.data.wasabi.icon_50!=null)
                    {
                        String wasabi_icon_50_string = qmCloudList.data.wasabi.icon_50;
                        qmCloudList.data.wasabi.icon_50 = baseUrl+wasabi_icon_50_string;
                    }
                    if (qmCloudList.data.yandexdisk.icon_50!=null)
                    {
                        String yandexdisk_icon_50_string = qmCloudList.data.yandexdisk.icon_50;
                        qmCloudList.data.yandexdisk.icon_50 = baseUrl+yandexdisk_icon_50_string;
                    }

                    // The object is returned after all icons have been rewritten in place.
                    return qmCloudList;
                }
            }
        }catch (Exception e){
            DebugLog.log(TAG + e);
            throw e;
        }

        return null;
    }

    /**
     * Returns the parsed firmware status only when its code is 200. A different code, a null parse
     * result or a null body returns null. Exceptions are logged and rethrown.
     */
    @Override
    public qm_firmware_status getQneFirmwareStatus(QtsHttpCancelController controller) throws Exception{
        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }

            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }
            String destUrl = String_Protocol + String.format("://%s:%s/qne/system/firmware/status", mSession.getHostName(), String.valueOf(port));
            DebugLog.log(TAG + "getQneFirmwareStatus = " + destUrl);
            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession,destUrl,controller);
            String jsonString = response.getContent();
            DebugLog.log(TAG + "getQneFirmwareStatus jsonString:" + jsonString);
            qm_firmware_status qmFirmwareStatus = null;
            if(jsonString!=null){
                qmFirmwareStatus= QneHelpUtils.getJsonObjectMapper().readValue(jsonString,qm_firmware_status.class);

                if(qmFirmwareStatus!=null && qmFirmwareStatus.code==200){

                    return qmFirmwareStatus;
                }

            }
        }catch (Exception e){
            DebugLog.log(TAG + e);
            throw e;
        }

        return null;
    }

    /**
     * Returns the remote-mount share list from the hybridmount endpoint with func=get_share, or
     * null when the body is null or parses to null. Exceptions are logged and rethrown.
     */
    @Override
    public qm_cm_list_remote_mount getRemoteConnectionList(QtsHttpCancelController controller) throws Exception{
        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }

            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }
            String destUrl = String_Protocol + String.format("://%s:%s/qne/hybridmount/v1?", mSession.getHostName(), String.valueOf(port));
            destUrl+="func=get_share";
            DebugLog.log(TAG + "getRemoteConnectionList = " + destUrl);
            QtsHttpResponse response = QtsHttpConnection.setRequestByAuthorization(mSession,destUrl,controller);
            String jsonString = response.getContent();
            DebugLog.log(TAG + "getRemoteConnectionList jsonString:" + jsonString);
            qm_cm_list_remote_mount qmCmListRemoteMount = null;
            if(jsonString!=null){
                qmCmListRemoteMount= QneHelpUtils.getJsonObjectMapper().readValue(jsonString,qm_cm_list_remote_mount.class);
            }
            if(qmCmListRemoteMount!=null){
                return qmCmListRemoteMount;
            }

        }catch (Exception e){
            DebugLog.log(TAG + e);
            throw e;
        }

        return null;
    }


    /**
     * Logs in to the container service and remembers the result in containerLoginInfo. The apps,
     * list and control calls all send that login's cookies, so this method must succeed before
     * them. qpkgVersion is stored with the login, and controlContainer compares it with 3.0.0 to
     * pick the API version. It returns null when the body is null or parses to null.
     */
    @Override
    public qm_container_login_info loginContainerStation(String qpkgVersion,QtsHttpCancelController cancelController) throws Exception{
        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            // ContainerHelper.generateQNEUrl builds the login address from the device base and
            // /login?. The first argument is passed as "".
            String destUrl = ContainerHelper.generateQNEUrl("", String_Protocol +String.format("://%s:%s",mSession.getHostName(),String.valueOf(port)),"/login?");

            DebugLog.log(TAG + "loginContainerStation destUrl = " + destUrl);
            HashMap<String,String> header=new HashMap<String,String>();
            // The session's OAuth sid goes in a header named token, alongside the cookie-capable
            // request below.
            header.put("token",mSession.getOauthSid());

            // The JSON body sends the session's user name and password with type account.
            JSONObject postData = new JSONObject();
            postData.put("username",mSession.getUserName());
            postData.put("type","account");
            postData.put("password",mSession.getPassword());

            // doOkHttpByCookie returns a QtsHttpResponseHasCookie, whose getCookies() map is read
            // below. The request uses the session's current timeout.
            QtsHttpResponseHasCookie response = QtsHttpConnection.doOkHttpByCookie(mSession, destUrl, 1, postData.toString(), null, header, "application/json",true,mSession.getTimeOutMilliseconds(), cancelController);

            String jsonString = response.getContent();

            DebugLog.log(TAG + "loginContainerStation jsonString:" + jsonString);
            qm_container_login_info loginResponse = null;
            if(jsonString!=null){
                loginResponse= QtsNCHelper.getJsonObjectMapper().readValue(jsonString,qm_container_login_info.class);
                DebugLog.log("loginResponse = " + loginResponse);
                if(loginResponse!=null){
                    // Only the cookies stored under the session's host name are kept. These are
                    // the cookies later passed to ContainerHelper.generateRequestHeaderQne.
                    loginResponse.cookies = (List<Cookie>) response.getCookies().get(mSession.getHostName());
                    containerLoginInfo=loginResponse;
                    // The version is set on the shared containerLoginInfo after assignment, so the
                    // returned loginResponse, which is the same object, carries it too.
                    containerLoginInfo.qpkgVersion = qpkgVersion;
                    return loginResponse;
                }

            }
        }catch (Exception e){
            DebugLog.log(e);
            throw e;
        }

        return null;
    }

    /**
     * Downloads the container UI translation for ContainerHelper.getLanguage() from an external
     * translation service, over the scheme of the session. It returns the parsed
     * qm_translation_response, or null for a null body. Exceptions are logged and rethrown.
     */
    @Override
    public qm_translation_response getContainerTranslation(QtsHttpCancelController cancelController) throws Exception{
        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            // Only the scheme comes from the session; the host is fixed. The port computed above
            // is not part of this address.
            String destUrl = String_Protocol +"://i18n.vendor.example/api/v1/project/locales-data/json/container-station-ui/"+ContainerHelper.getLanguage();

            DebugLog.log(TAG + "getContainerTranslation destUrl = " + destUrl);

            // setRequest is used here instead of setRequestByAuthorization.
            QtsHttpResponse response = QtsHttpConnection.setRequest(mSession, destUrl, cancelController);
            String jsonString = response.getContent();

            DebugLog.log(TAG + "getContainerTranslation jsonString:" + jsonString);
            qm_translation_response translationResponse = null;
            if(jsonString!=null){
                translationResponse= QtsNCHelper.getJsonObjectMapper().readValue(jsonString,qm_translation_response.class);
                if(translationResponse!=null){
                    return translationResponse;
                }

            }
        }catch (Exception e){
            DebugLog.log(e);
            throw e;
        }

        return null;
    }

    /**
     * Returns the container app list as a generic map of the JSON object, or null for a null body.
     * It needs containerLoginInfo from loginContainerStation, because the login's cookies are read
     * from it. Exceptions are logged and rethrown.
     */
    @Override
    public HashMap<String, Object> getContainerAppList(QtsHttpCancelController cancelController) throws Exception{
        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            String destUrl = ContainerHelper.generateQNEUrl("", String_Protocol +String.format("://%s:%s",mSession.getHostName(),String.valueOf(port)),"/apps?");

            DebugLog.log(TAG + "getContainerAppList destUrl = " + destUrl);

            // The request headers come from ContainerHelper.generateRequestHeaderQne, built from
            // the stored login cookies and the session's OAuth sid.
            QtsHttpResponse response = QtsHttpConnection.setRequest(mSession,destUrl,ContainerHelper.generateRequestHeaderQne(containerLoginInfo.cookies,mSession.getOauthSid()), cancelController);

            String jsonString = response.getContent();

            if(jsonString!=null){
                TypeReference<Map<String,Object>> typeRef = new TypeReference<Map<String,Object>>() {};
                // Jackson reads an untyped Map as a LinkedHashMap, which is a subclass of HashMap,
                // so this cast holds and key order follows the JSON text.
                HashMap<String, Object> o = (HashMap<String, Object>) QtsNCHelper.getJsonObjectMapper().readValue(jsonString, typeRef);

                DebugLog.log("getContainerAppList applist " + o);

                return o;
            }


        }catch (Exception e){
            DebugLog.log(e);
            throw e;
        }

        return null;
    }

    /**
     * Fetches the containers as a JSON array and wraps them into a qm_container_list_response
     * whose list keeps the array order. It returns null when the body is null. The login's cookies
     * are sent, so loginContainerStation must run first. Exceptions are logged and rethrown.
     */
    @Override
    public qm_container_list_response getContainerList(QtsHttpCancelController cancelController) throws Exception{
        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            String destUrl = ContainerHelper.generateQNEUrl("", String_Protocol +String.format("://%s:%s",mSession.getHostName(),String.valueOf(port)),"/container?");

            DebugLog.log(TAG + "getContainerList destUrl = " + destUrl);

            QtsHttpResponse response = QtsHttpConnection.setRequest(mSession,destUrl,ContainerHelper.generateRequestHeaderQne(containerLoginInfo.cookies,mSession.getOauthSid()), cancelController);

            String jsonString = response.getContent();
            if(jsonString!=null){

                // The body is expected to be a top-level JSON array, so it is read straight into
                // Container[] rather than into a wrapper object.
                qm_container_list_response.Container[] containerList = QtsNCHelper.getJsonObjectMapper().readValue(jsonString, qm_container_list_response.Container[].class);

                if(containerList!=null){
                    qm_container_list_response qmContainerListResponse=new qm_container_list_response();
                    qmContainerListResponse.list=new ArrayList<>();
                    qmContainerListResponse.list.addAll(Arrays.asList(containerList));
                    return qmContainerListResponse;
                }

            }


        }catch (Exception e){
            DebugLog.log(e);
            throw e;
        }

        return null;
    }

    /**
     * Sends a container or app action, with action as the last path segment. The URL and body
     * depend on two choices. The first is whether type is apps. The second is whether the v3 API
     * is used, which requires ContainerHelper.useCSV3(action) and a stored qpkgVersion of at least
     * 3.0.0. All four forms send the stored login's cookies, so loginContainerStation must run
     * first.
     */
    @Override
    public qm_control_response controlContainer(String action, String type, String idOrName,QtsHttpCancelController cancelController) throws Exception{
        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            String destUrl="";

            boolean isApps = false;
            //check is containers or application
            isApps = (type.equalsIgnoreCase("apps")) ?true:false;

            boolean useCSv3=true;
            // compareVersion compares the version stored at login with 3.0.0. For example, 3.0.0
            // and above pass, while 2.9 does not, so both the action check and the version check
            // must pass.
            useCSv3=(ContainerHelper.useCSV3(action) && (QCL_CommonFunctions.compareVersion(containerLoginInfo.qpkgVersion,"3.0.0")>=0))?true:false;

            DebugLog.log(TAG + "controlContainer action = " + action);
            DebugLog.log(TAG + "controlContainer CS Version = " + containerLoginInfo.qpkgVersion);
            DebugLog.log(TAG + "controlContainer useV3 = " + useCSv3);

            String postData="";
            if(isApps){
                String baseUrl= String_Protocol+String.format("://%s:%s",mSession.getHostName(),String.valueOf(port));
                // In the v3 form for apps, the body is a JSON object keyed by the type value
                // itself, holding an array with idOrName. For example, apps with id a1 gives
                // {"apps":["a1"]}.
                if(useCSv3){
                    destUrl= baseUrl+String.format("/container-station/api/v3/%s/",type);

                    JSONArray array=new JSONArray();
                    array.put(idOrName);

                    JSONObject jsonData=new JSONObject();
                    jsonData.put(type,array);
                    postData=jsonData.toString();

                }else{
                    // In the v2 form for apps, the id is placed in the path and no body is sent.
                    destUrl= baseUrl+String.format("/containerstation/api/v2/%s/%s/",type,idOrName);

                }

            }else{
                String baseUrl= String_Protocol+String.format("://%s:%s",mSession.getHostName(),String.valueOf(port));

                // In the v3 form for containers, the path always ends in containers/ whatever the
                // type is. The type travels inside the body instead.
                if(useCSv3){
                    destUrl= baseUrl+String.format("/container-station/api/v3/%s/","containers");

                    JSONObject jsonData=new JSONObject();
                    // The body has the shape {"data":{"items":[{"cid":…,"ctype":…}]}} with one
                    // item. For example, id c1 and type t1 give cid c1 and ctype t1.
                    jsonData.put("data",new JSONObject().put("items",new JSONArray().put(new JSONObject().put("cid",idOrName).put("ctype",type))));
                    DebugLog.log(TAG + "controlContainer jsonData.toString() = " + jsonData.toString());
                    postData=jsonData.toString();

                }else{
                    // The non-v3 container address is built by ContainerHelper.generateQNEUrl from
                    // the base and /container/type/id/.
                    destUrl = ContainerHelper.generateQNEUrl("", baseUrl, String.format("/container/%s/%s/", type, idOrName));

                }

            }

            // Every form ends with a slash before this point, so the action becomes the last path
            // segment. For example, the v3 container form with action start ends in
            // containers/start.
            destUrl+=action;

            DebugLog.log(TAG + "controlContainer destUrl = " + destUrl);
            DebugLog.log(TAG + "controlContainer postData = " + postData);

            // The same doOkHttpByCookie call is used for all four forms. Only the address and
            // postData differ, and postData is "" in the non-v3 forms.
            QtsHttpResponseHasCookie response =  QtsHttpConnection.doOkHttpByCookie(mSession, destUrl, 2, postData, null, ContainerHelper.generateRequestHeaderQne(containerLoginInfo.cookies,mSession.getOauthSid()), "application/json",true,mSession.getTimeOutMilliseconds(), cancelController);

            String jsonString = response.getContent();

            DebugLog.log(TAG + "controlContainer jsonString:" + jsonString);
            qm_control_response controlResponse = null;
            if(jsonString!=null){
                // A body that contains the text "error" is parsed into qm_control_response and
                // returned from here; any other body gives a response with success set.
                if(jsonString.contains("error")){
                    controlResponse= QtsNCHelper.getJsonObjectMapper().readValue(jsonString,qm_control_response.class);
                    DebugLog.log("controlContainer controlResponse = " + controlResponse);

                    if(controlResponse!=null){
                        return controlResponse;
                    }

                }else{
                    controlResponse=new qm_control_response();
                    controlResponse.success=true;
                    return controlResponse;
                }
            }

        }catch (Exception e){
            DebugLog.log(e);
            throw e;
        }

        return null;
    }


    /**
     * Lists virtual machines from /qvs/vms and, when the parsed status is 0, stores the reply's
     * cookies for the host on both the returned list and the cookies field.
     * controlVirtualizationStation sends those stored cookies. Parse errors are logged and give
     * null. Request errors are logged and rethrown.
     */
    @Override
    public qm_response_overview_list getVirtualizationStationList(QtsHttpCancelController cancelController)throws Exception{
        qm_response_overview_list list=null;
        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            String destUrl = String_Protocol +String.format("://%s:%s/qvs/vms",mSession.getHostName(),String.valueOf(port));

            DebugLog.log(TAG + "[VirtualizationHelper]----getVirtualizationStationList destUrl = " + destUrl);

            // The headers here come from VirtualizationHelper.generateRequestHeaderQne(mSession),
            // without cookies, because this call is the one that obtains them.
            QtsHttpResponseHasCookie response =  QtsHttpConnection.doOkHttpByCookie(mSession, destUrl, 0, "", null, VirtualizationHelper.generateRequestHeaderQne(mSession), "application/json",true,mSession.getTimeOutMilliseconds(), cancelController);

            String jsonString=response.getContent();
            DebugLog.log(TAG + "[VirtualizationHelper]----getVirtualizationStationList jsonString = " + jsonString);

            if(jsonString!=null){
                try{
                    list = QtsNCHelper.getJsonObjectMapper().readValue(jsonString, qm_response_overview_list.class);

                    // A status other than 0 returns null and leaves the cookies field as it was.
                    if(list!=null && list.status==0){
                        list.cookies = (List<Cookie>) response.getCookies().get(mSession.getHostName());
                        cookies=(List<Cookie>) response.getCookies().get(mSession.getHostName());
                        DebugLog.log(TAG + "[VirtualizationHelper]----list.cookies = " + list.cookies);
                        return list;
                    }
                }catch (Exception e){
                    // Parse failures stay inside this inner catch, so a malformed body gives null
                    // rather than an exception.
                    DebugLog.log(TAG + "[VirtualizationHelper]----" + e);
                }

            }

        }catch (Exception e){
            DebugLog.log(TAG + "[VirtualizationHelper]----" + e);
            throw e;
        }

        return null;
    }

    /**
     * Sends a VM action to /qvs/vms/id/action with the cookies stored by the last successful
     * getVirtualizationStationList. It returns the parsed qm_general_response, or null for a null
     * body. Exceptions are logged and rethrown. The putData argument is not used in building the
     * request.
     */
    @Override
    public qm_general_response controlVirtualizationStation(String action, long id, String putData,boolean isSyncTimeSelected, QtsHttpCancelController cancelController)throws Exception{
        String destUrl = "";
        try {
            String String_Protocol = "http";
            if (mSession.isSecureConnection()) {
                String_Protocol = "https";
            }
            int port = 0;
            if (mSession.isSecureConnection()) {
                port = mSession.getSSLPortNum();
            } else {
                port = mSession.getPortNum();
            }

            destUrl = String_Protocol + String.format("://%s:%s/qvs/vms", mSession.getHostName(), String.valueOf(port));

            // id is appended as decimal text and action as the final segment. For example, id 7
            // and action resume give /qvs/vms/7/resume.
            destUrl+="/" + id + "/"+ action;

            DebugLog.log(TAG + "[VirtualizationHelper]----controlVirtualizationStation destUrl = " + destUrl);


            ObjectWriter writer = new ObjectMapper().writer(new DefaultPrettyPrinter());

            String dataInputString = "";

            try {
                // Only the resume action carries a body. Jackson writes the pair through its
                // getName and getValue getters, which gives a body like
                // {"name":"sync_time","value":"true"}. Every other action sends "".
                if(action.equalsIgnoreCase("resume")){
                    if(isSyncTimeSelected){
                        dataInputString = writer.writeValueAsString(new BasicNameValuePair("sync_time", "true"));
                    }else{
                        dataInputString = writer.writeValueAsString(new BasicNameValuePair("sync_time", "false"));
                    }
                }
            } catch (Exception e) {
                DebugLog.log(TAG + "[VirtualizationHelper]----" + e);
            }

            DebugLog.log("[VirtualizationHelper]----controlVirtualizationStation postData = " + dataInputString);
            // The request headers include the cookies field. If no list call has succeeded yet,
            // that field is null when it is handed to generateRequestHeaderQne.
            QtsHttpResponseHasCookie response =  QtsHttpConnection.doOkHttpByCookie(mSession, destUrl, 1, dataInputString, null, VirtualizationHelper.generateRequestHeaderQne(mSession,cookies), "application/json",true,mSession.getTimeOutMilliseconds(), cancelController);

            String jsonString = response.getContent();
            DebugLog.log(TAG + "[VirtualizationHelper]----controlVirtualizationStation jsonString:" + jsonString);
            qm_general_response grp = null;
            // The reply is returned as long as it parses to non-null. Whatever result the server
            // reports inside qm_general_response is left for the caller to check.
            if(jsonString!=null){
                grp = QtsNCHelper.getJsonObjectMapper().readValue(jsonString, qm_general_response.class);
                if(grp!=null){

                    return grp;
                }

            }
        }catch (Exception e){
            DebugLog.log(TAG + "[VirtualizationHelper]----" + e);
            throw e;
        }

        return null;
    }

}
