/*
 * Callbacks for loading an XML-backed data list: first page, next page, refresh, and notice when a
 * data change has finished.
 */
package com.zendavel.qphoto.fragment;

public interface NasXmlResourceControlFunction {
    void getFirstPageXmlList(boolean shouldLoadHeaderFooterWhenGetFirstPage);

    void getNextPageXmlList(boolean shouldLoadFooter);

    void refreshXmlDataList(boolean shouldLoadFooter);

    void onXmlDataChangeFinished(boolean isSpecificDataArrayLoading);
}
