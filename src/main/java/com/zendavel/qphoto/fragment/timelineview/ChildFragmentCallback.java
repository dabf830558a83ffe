/*
 * Lets a parent hear when a child fragment of type T creates or destroys its view.
 */
package com.zendavel.qphoto.fragment.timelineview;

import androidx.fragment.app.Fragment;

public interface ChildFragmentCallback<T extends Fragment> {
    void onChildViewCreated(T childFragment);

    void onChildViewDestroy(T childFragment);
}
