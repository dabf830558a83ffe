package com.zendavel.qphoto.mainpage;

import com.zendavel.qphoto.fragment.QphotoBaseFragment;

/**
 * Lets a page fragment tell the main view it gained focus.
 */
public interface QphotoPageFragmentGetFocusNotifyInterface {
    void notifyFragmentOnFocus(QphotoBaseFragment fragment);//when fragment on focus, notify main view
}
