package com.zendavel.qdk.qtshttpapi.photostation;

import android.content.Context;

import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain one-shot NAS requests made before a login exists.
 */
public class HelperFunction {

    /**
     * GETs url ("://host:port/path?query", the scheme comes from https) and returns the body as
     * result[0], or null when the request failed or was cancelled. The connection is handed to
     * resultController, whose cancel closes it.
     */
    public static String[] Command_Execution(String url, boolean https, Context context, int timeOut, QBW_CommandResultController resultController) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL((https ? "https" : "http") + url).openConnection();
            connection.setConnectTimeout(timeOut);
            connection.setReadTimeout(timeOut);
            if (resultController != null) {
                resultController.setHttpUrlConnection(connection);
            }
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (resultController != null && resultController.isCancelled()) {
                    reader.close();
                    return null;
                }
                body.append(line).append('\n');
            }
            reader.close();
            return new String[]{body.toString()};
        } catch (Exception e) {
            DebugLog.log(e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (resultController != null) {
                resultController.setHttpUrlConnection(null);
            }
        }
    }
}
