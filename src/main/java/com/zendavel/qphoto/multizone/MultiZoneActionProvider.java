/*
 * Supplies the toolbar action view for multi-zone output: an icon that reflects the type of the
 * manager's focus device and opens the multi-zone pop-up menu when tapped.
 */
package com.zendavel.qphoto.multizone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.core.view.ActionProvider;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.uicomponent.SingleClickListener;

public class MultiZoneActionProvider extends ActionProvider {
    private ImageView mButtonImg;

    public MultiZoneActionProvider(Context context) {
        super(context);
    }

    @Override
    public View onCreateActionView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.widget_multizone_icon, null);

        mButtonImg = (ImageView) view.findViewById(R.id.multizone_action_icon_imageview);
        // Taps arrive through SingleClickListener's onClickTrigger and open the manager's pop-up
        // anchored on the tapped view.
        mButtonImg.setOnClickListener(new SingleClickListener() {

            @Override
            public void onClickTrigger(View view) {
                onActionMenuClick(view);
            }
        });

        // The icon is set only here, when the action view is created, by mapping the focus
        // device's type string through MultiZoneUtil to a type and then to a drawable.
        int type = MultiZoneUtil.getDeviceType(MultiZoneManagerV2.getInstance().getFocusDevice().getBaseDeviceType());
        mButtonImg.setImageResource(MultiZoneUtil.getIconRes(type));
        return view;
    }

    private void onActionMenuClick(View v) {
        MultiZoneManagerV2.getInstance().showPopUpMenu(v);
    }
}
