/*
 * Callback for being told which page fragment has just gained focus.
 */
package com.zendavel.qphoto.mainpage;

import com.zendavel.qphoto.fragment.QphotoBasePageFragment;

public interface MainPageFragmentGetFocusNotifyInterface
{
    void notifyFragmentOnFocus(QphotoBasePageFragment onFocusFragment);
}
