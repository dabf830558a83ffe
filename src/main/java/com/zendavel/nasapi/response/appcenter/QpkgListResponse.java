/*
 * Binds an app-center package-list reply, with the nested Func, OwnContent and QItem classes
 * mirroring the XML nesting. The inline list of qItem elements is exposed through the getItem and
 * getItemCount overrides. Both overrides walk func, ownContent and list and treat any null link as
 * an empty list, so callers can loop from 0 to getItemCount() without null checks. Info and
 * Progress hold the side data that arrives with the list. The callback interface hands the parsed
 * reply, or a failure, back together with the AppCenterApiManager involved.
 */
package com.zendavel.nasapi.response.appcenter;

import com.zendavel.nasapi.api.AppCenterApiManager;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The generic argument makes QItem the element type that the item accessors below return.
 */
@Root(strict=false)
public class QpkgListResponse extends QpkgResponse<QpkgListResponse.Func.OwnContent.QItem> {
    /**
     * Optional primitives, so a missing element leaves 0.
     */
    @Element(required = false) public int QNAPDDNS;
    @Element(required = false) public int UPNPC;
    @Element(required = false) public Func func;

    /**
     * Returns the QItem at index when the whole func.ownContent.list chain is present, and
     * otherwise returns the caller's fallback item unchanged. The index is not checked. With a
     * 3-entry list, index 3 throws IndexOutOfBoundsException from List.get. With a null list, any
     * index returns the fallback.
     */
    @Override
    public QpkgListResponse.Func.OwnContent.QItem getItem(int index, QpkgListResponse.Func.OwnContent.QItem item) {
        return (func != null && func.ownContent != null && func.ownContent .list != null)?this.func.ownContent.list.get(index):item;
    }

    /**
     * Counts the entries in func.ownContent.list, giving 0 if func, ownContent or the list is
     * null. Loops bounded by this value stay inside the range that getItem can read.
     */
    @Override
    public int getItemCount() {
        return (func != null && func.ownContent != null && func.ownContent.list != null)?this.func.ownContent.list.size():0;
    }

    public static class Func {
        @Element(required = false) public String name;
        @Element(required = false) public OwnContent ownContent;

        public static class OwnContent {
            @Element(required = false) public Progress progress;
            @Element(required = false) public int update_lock;
            @Element(required = false) public Info info;
            @ElementList(inline = true, required = false) public List<QItem> list;

            /**
             * The root name qItem is the tag that the inline list above collects.
             */
            @Root(name = "qItem")
            public static class QItem {
                @Element(required = false) public String name;
                @Element(required = false) public Attr attr;

                public static class Attr {
                    @Element(required = false) public String displayName;
                    /**
                     * Bound to the element named class, which cannot be used as a Java field name.
                     */
                    @Element(name = "class",required = false) public String _class;
                    @Element(required = false) public String QPKGFile;
                    /**
                     * visible, sysApp and installed are ints and enable is a boolean, so if any of
                     * them is missing from the XML it reads as 0 or false.
                     */
                    @Element(required = false) public int visible;
                    @Element(required = false) public int sysApp;
                    @Element(required = false) public String status;
                    @Element(required = false) public int installed;
                    @Element(required = false) public boolean enable;
                    @Element(required = false) public String version;
                    @Element(required = false) public String provider;
                    @Element(required = false) public String volume_select;
                    @Element(required = false) public String date;
                    @Element(required = false) public String author;
                    @Element(required = false) public String openIn;
                    @Element(required = false) public String installPath;
                    @Element(required = false) public String configPath;
                    @Element(required = false) public String userDataPath;
                    @Element(required = false) public String shellPath;
                    @Element(required = false) public String shell;
                    @Element(required = false) public String webUI;
                    @Element(required = false) public String addOn;
                    @Element(required = false) public String loginScreen;
                    /**
                     * Port and window-size fields are 0 when their element is absent.
                     */
                    @Element(required = false) public int servPort;
                    @Element(required = false) public int webPort;
                    @Element(required = false) public int webSSLPort;
                    @Element(required = false) public int desktop;
                    @Element(required = false) public int winW;
                    @Element(required = false) public int winH;
                    @Element(required = false) public int winminW;
                    @Element(required = false) public int winminH;
                    @Element(required = false) public int winmaxW;
                    @Element(required = false) public int winmaxH;
                }
            }

            public static class Info {
                @Element(required = false) public String result;
                /**
                 * A second inline list, holding CountryCode entries inside info, and separate from
                 * the qItem list on OwnContent.
                 */
                @ElementList(inline = true, required = false) public List<CountryCode> list;
                @Element(required = false) public int hdStationSupport;
                @Element(required = false) public int hideHF;
                @Element(required = false) public int isXMLAvailable;
                @Element(required = false) public int webServerEnable;
                @Element(required = false) public int webServerPort;
                @Element(required = false) public int sslEnable;
                @Element(required = false) public int sslPort;

                public static class CountryCode {
                    @Element(required = false) public String abbr;
                    @Element(required = false) public String name;
                    @Element(required = false) public String code;
                }
            }

            public static class Progress {
                @Element(required = false) public String processQPKG;
                @Element(required = false) public int downloadStatus;
                @Element(required = false) public int downloadPercent;
                @Element(required = false) public int updateStatus;
                @Element(required = false) public String lastQPKGN;
                @Element(required = false) public String lastQPKGDN;
                @Element(required = false) public String updateQPKG;
                /**
                 * Shares its element name with OwnContent.update_lock, but it is a separate field
                 * and is filled only from inside progress.
                 */
                @Element(required = false) public int update_lock;
            }
        }
    }

    /**
     * Reports the outcome of a package-list request, and fail receives the response object as well
     * as the exception.
     */
    public interface QpkgListResponseCallback {
        void success(AppCenterApiManager apiManager, QpkgListResponse response);
        void fail(AppCenterApiManager apiManager, QpkgListResponse response, Exception exception);
    }
}
