/*
 * Adds an authPassed element to the shared app-center reply fields and declares a callback for
 * replies typed with Void, meaning they carry no item type.
 */
package com.zendavel.nasapi.response.appcenter;

import com.zendavel.nasapi.api.AppCenterApiManager;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict=false)

public class QpkgResponse<T> extends AppCenterResponse<T> {
    /**
     * Reads as 0 when the element is missing.
     */
    @Element(required = false) public int authPassed;

    public interface QpkgResponseCallback {
        void success(AppCenterApiManager apiManager, QpkgResponse<Void> response);
        void fail(AppCenterApiManager apiManager, QpkgResponse<Void> response, Exception exception);
    }
}
