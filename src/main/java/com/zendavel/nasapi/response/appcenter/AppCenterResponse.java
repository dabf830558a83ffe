/*
 * Maps the device-information part of an app-center XML reply onto public fields through Simple
 * XML annotations. It also adds a status code that is not bound from XML. Subclasses fix the
 * generic item type and add their own elements, so each reply type in this package also carries
 * firmware, model, spec version, hostname and logo data when the XML includes them.
 */
package com.zendavel.nasapi.response.appcenter;

import android.content.Context;

import com.zendavel.apiframework.response.Response;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * strict=false lets the parser skip XML elements that have no matching field instead of failing.
 */
@Root(strict=false)
public class AppCenterResponse<T> extends Response<T> {
    /**
     * Values for the status field below; none of them is set by parsing.
     */
    public static final int STATUS_NONE = -100;
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAIL = 1;

    /**
     * Each element is optional, and an object or string field stays null when its element is
     * absent.
     */
    @Element(required = false) public Firmware firmware;
    @Element(required = false) public Model model;
    @Element(required = false) public String specVersion;
    @Element(required = false) public String hostname;
    @Element(required = false) public String DemoSiteSuppurt;
    @Element(required = false) public CustomLogo customLogo;

    protected AppCenterResponse(Context context, Class<T> tClass) {
        super(context, tClass);
    }

    /**
     * The no-argument constructor lets Simple XML create the object by reflection before it fills
     * the fields.
     */
    public AppCenterResponse() {
    }

    /**
     * Has no annotation, so parsing never sets it, and it keeps STATUS_NONE until it is assigned
     * directly.
     */
    public int status = STATUS_NONE;

    public static class Firmware {
        @Element(required = false) public String version;
        @Element(required = false) public String build;
        @Element(required = false) public String patch;
        @Element(required = false) public String buildTime;
    }

    public static class Model {
        @Element(required = false) public String platform;
        @Element(required = false) public String modelName;
        @Element(required = false) public String customModelName;
        @Element(required = false) public String displayModelName;
        @Element(required = false) public String internalModelName;
        /**
         * This is a primitive int, so an absent element leaves it at 0, and 0 cannot be told apart
         * from a missing value.
         */
        @Element(required = false) public int storage_v2;
    }

    public static class CustomLogo {
        @Element(required = false) public String customFrontLogo;
        @Element(required = false) public String customLoginLogo;
    }
}
