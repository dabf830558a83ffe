/*
 * Backs a list of output devices grouped under header rows, drawing each DeviceOutputItem either
 * as a header (title plus an optional refresh button or searching spinner) or as a device row
 * (name, active colour, selection mark and type icon). Row views are recycled through holders kept
 * in the view tag. Each holder records the position it was last bound to, so the two shared click
 * listeners can map a click back to the item in mItems. Clicks go to the DeviceOutputListener
 * given to setItemClickListener and are dropped while none is set.
 */
package com.zendavel.qphoto.multizone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.fragment.mediaplayer.MediaPlayerManagerV2;
import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class DeviceOutputAdapter2 extends BaseAdapter {

    /**
     * Owned by the adapter; setItems copies into it, so later changes to the caller's list are not
     * seen here.
     */
    private ArrayList<DeviceOutputItem> mItems = new ArrayList<>();

    /**
     * Replaces the whole list and does not notify the list view, so the caller has to trigger a
     * refresh; a null argument throws in addAll after the list has already been cleared.
     */
    public void setItems(List<DeviceOutputItem> items) {
        mItems.clear();
        mItems.addAll(items);
    }

    @Override
    public int getCount() {
        if (mItems != null)
            return mItems.size();
        else
            return 0;
    }

    @Override
    public Object getItem(int position) {
        if (mItems != null)
            return mItems.get(position);
        else
            return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the index, so ids do not identify the same device across calls to
        // setItems.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // With two view types the list only recycles a view into a row of the same type, which the
        // holder casts in getView rely on.
        return DeviceOutputItem.VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).viewType;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        Context context = parent.getContext();

        // An out-of-range position yields no view at all rather than throwing.
        if (position < 0 || position >= mItems.size())
            return null;

        DeviceOutputItem item = mItems.get(position);
        int viewType = item.viewType;

        switch (viewType) {
            case DeviceOutputItem.TYPE_HEADER:
                if (itemView == null) {
                    itemView = LayoutInflater.from(context).inflate(R.layout.widget_listitem_deviceoutput_header, null);
                    // Header rows get no click handler and cannot be long-clicked; only their
                    // refresh button reacts.
                    itemView.setOnClickListener(null);
                    itemView.setLongClickable(false);
                    itemView.setTag(new HeaderViewHolder(itemView));
                }

                HeaderViewHolder holder = (HeaderViewHolder) itemView.getTag();
                // A recycled holder may have served another row, so the position is rebound every
                // time because the refresh listener reads it.
                holder.position = position;

                String headerString = "";
                // Two fixed English titles are replaced by localised strings, and any other title
                // is shown unchanged.
                if (item.tittleString.equals("Selected output device")) {
                    headerString = context.getString(R.string.select_output_device);
                } else if (item.tittleString.equals("DLNA&Airplay")) {
                    headerString = context.getString(R.string.dlna_airplay);
                } else {
                    headerString = item.tittleString;
                }
                holder.headerTitleView.setText(headerString);

                if (item.hasRefreshBtn()) {
                    // Order matters here: setRefreshable hides the spinner, then setIsSearching
                    // chooses between button and spinner. For example, with isRefreshing true the
                    // button becomes GONE and the spinner VISIBLE.
                    holder.setRefreshable(true);
                    holder.setIsSearching(item.isRefreshing);
                    holder.btnRefreshView.setOnClickListener(mBtnRefreshOnClickListener);
                } else {
                    // A header without refresh keeps its button INVISIBLE so the layout space
                    // stays, and its listener is cleared so a recycled button cannot fire.
                    holder.setRefreshable(false);
                    holder.btnRefreshView.setOnClickListener(null);
                }
                break;
            case DeviceOutputItem.TYPE_CONTENT:
                if (itemView == null) {
                    itemView = LayoutInflater.from(context).inflate(R.layout.widget_listitem_deviceoutput_target, null);
                    itemView.setLongClickable(false);
                    itemView.setTag(new ChildViewHolder(itemView));
                }

                ChildViewHolder holder2 = (ChildViewHolder) itemView.getTag();
                // Rebound on every bind for the same reason as the header holder, since the item
                // listener reads it.
                holder2.position = position;

                QCL_RenderDeviceInfo device = item.device;
                String deviceName = device.getBaseDeviceName();
                String deviceType = device.getBaseDeviceType();

                // These literal names mark placeholder rows. The streaming-mode row is active when
                // the media player manager has a local cache list, the not-found row is never
                // active, is not clickable and shows no icon, and every other device is active as
                // MultiZoneUtil reports.
                String strTargetDeviceStreamingMode = "Streaming mode";
                String strTargetDeviceNotFound = "Device not found";

                boolean isDeviceActive = false;
                boolean isAppIconVisible = true;

                if (deviceName.equals(strTargetDeviceStreamingMode)) {
                    deviceName = context.getString(R.string.streaming_mode);
                    isDeviceActive = MediaPlayerManagerV2.getInstance().hasLocalCacheList();
                    // The listener is set again on each bind because this recycled view may last
                    // have been a not-found row whose listener was cleared.
                    itemView.setOnClickListener(mItemOnClickListener);
                } else if (deviceName.equals(strTargetDeviceNotFound)) {
                    deviceName = context.getString(R.string.device_not_found);
                    isDeviceActive = false;
                    itemView.setOnClickListener(null);
                    isAppIconVisible = false;
                } else {
                    isDeviceActive = MultiZoneUtil.isActive(device);
                    itemView.setOnClickListener(mItemOnClickListener);
                }

                holder2.deviceNameView.setText(deviceName);
                holder2.setActive(isDeviceActive);
                holder2.setSelected(item.isSelect);

                // In the not-found case the icon is first set from the device type and then
                // setIcon(-1) hides the icon view.
                if (isAppIconVisible) {
                    holder2.setIcon(getDeviceIcon(deviceType, isDeviceActive));
                } else {
                    holder2.setIcon(getDeviceIcon(deviceType, isDeviceActive));
                    holder2.setIcon(-1);
                }
                break;
        }
        return itemView;
    }

    /**
     * Finds the header holder through the tag on the refresh button's grandparent, which relies on
     * the button sitting exactly two levels below the header row's root view in its layout.
     */
    private View.OnClickListener mBtnRefreshOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ViewParent parent = view.getParent().getParent();
            if (parent instanceof ViewGroup) {
                Object tag = ((ViewGroup) parent).getTag();
                if (tag instanceof HeaderViewHolder) {
                    if (mListener != null) {
                        HeaderViewHolder holder2 = (HeaderViewHolder) tag;
                        int pos = holder2.position;
                        // The stored position is checked against the current list size before use.
                        if (pos >= 0 && pos < mItems.size()) {
                            mListener.onRefreshClick(view, mItems.get(pos));
                        }
                    }
                }
            }
        }
    };

    /**
     * Attached to the device row's root view itself, so the clicked view's own tag holds the
     * ChildViewHolder.
     */
    private View.OnClickListener mItemOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag instanceof ChildViewHolder) {
                if (mListener != null) {
                    ChildViewHolder holder = (ChildViewHolder) tag;
                    int pos = holder.position;
                    if (pos >= 0 && pos < mItems.size()) {
                        mListener.onItemClick(v, mItems.get(pos));
                    }
                }
            }
        }

    };

    /**
     * Matches the device type string without regard to case and picks the on or off variant by the
     * active flag. A null or unmatched type leaves the -1 sentinel, which the fallback below turns
     * into the unknown-device icon, so a drawable id is always returned.
     */
    private int getDeviceIcon(String target, boolean active) {
        int iconId = -1;
        if (target != null) {
            if (target.equalsIgnoreCase("Nas dlna device")) {
                if (active) {
                    iconId = R.drawable.qbu_ic_multizone_dlna_on;
                } else {
                    iconId = R.drawable.qbu_ic_multizone_dlna_off;
                }
            } else if (target.equalsIgnoreCase("Nas Airplay device")) {
                if (active) {
                    iconId = R.drawable.qbu_ic_multizone_airplay_on;
                } else {
                    iconId = R.drawable.qbu_ic_multizone_airplay_off;
                }
            } else if (target.equalsIgnoreCase("Nas audio output device")) {
                if (active) {
                    iconId = R.drawable.qbu_ic_multizone_earphone_audio_on;
                } else {
                    iconId = R.drawable.qbu_ic_multizone_earphone_audio_off;
                }
            } else if (target.equalsIgnoreCase("Nas chromecast device")) {
                if (active) {
                    iconId = R.drawable.qbu_ic_multizone_chromecast_on;
                } else {
                    iconId = R.drawable.qbu_ic_multizone_chromecast_off;
                }
            }
            else if (target.equalsIgnoreCase("The machine device")) {
                if (active) {
                    iconId = R.drawable.qbu_ic_multizone_streaming_mode_on;
                } else {
                    iconId = R.drawable.qbu_ic_multizone_streaming_mode_off;
                }
            }
        }

        if (iconId < 0) {
            if (active) {
                iconId = R.drawable.qbu_ic_multizone_unknown_on;
            } else {
                iconId = R.drawable.qbu_ic_multizone_unknown_off;
            }
        }

        return iconId;
    }


    /**
     * Callbacks for a refresh tap on a header row and for a tap on a device row, each given the
     * tapped view and its item.
     */
    public interface DeviceOutputListener {
        void onRefreshClick(View view, DeviceOutputItem item);

        void onItemClick(View view, DeviceOutputItem item);
    }

    /**
     * Stays null until setItemClickListener is called; both click listeners check for it and do
     * nothing while it is null.
     */
    private DeviceOutputListener mListener = null;

    public void setItemClickListener(DeviceOutputListener listener) {
        mListener = listener;
    }

    /**
     * Caches the header row's views and the position it is currently bound to.
     */
    class HeaderViewHolder {
        public int position;
        public View itemView;
        public TextView headerTitleView;
        public ImageButton btnRefreshView;
        ProgressBar progressView;

        public HeaderViewHolder(View view) {
            itemView = view;
            headerTitleView = (TextView) itemView.findViewById(R.id.textView_DeviceOutputListHeader);
            btnRefreshView = (ImageButton) itemView.findViewById(R.id.imageButton_DeviceOutputListHeaderRefresh);
            progressView = (ProgressBar) itemView.findViewById(R.id.progressBar_DeviceOutputListHeaderSearching);
        }

        public void setRefreshable(boolean isRefreshable) {
            // The spinner is always hidden here; setIsSearching must come afterwards to show it.
            btnRefreshView.setVisibility((isRefreshable) ? View.VISIBLE : View.INVISIBLE);
            progressView.setVisibility(View.INVISIBLE);
        }

        public void setIsSearching(boolean isSearching) {
            // Uses GONE rather than INVISIBLE, so the button and the spinner take turns in the
            // same layout space.
            btnRefreshView.setVisibility((isSearching) ? View.GONE : View.VISIBLE);
            progressView.setVisibility((isSearching) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Caches a device row's views and the position it is currently bound to.
     */
    class ChildViewHolder {
        public int position;
        public View itemView;
        TextView deviceNameView;
        ImageView selectedView;
        ImageView deviceIconView;

        public ChildViewHolder(View view) {
            itemView = view;
            deviceNameView = (TextView) itemView.findViewById(R.id.textView_DeviceOutputDeviceName);
            selectedView = (ImageView) itemView.findViewById(R.id.imageView_DeviceOutputSelected);
            deviceIconView = (ImageView) itemView.findViewById(R.id.imageView_DeviceOutputDeviceIcon);
        }

        public void setActive(boolean isActive) {
            if (isActive) {
                // Active devices take the holo_blue_light resource colour; inactive ones use a
                // fixed opaque colour literal.
                deviceNameView.setTextColor(itemView.getContext().getResources().getColor(R.color.holo_blue_light));
            } else {
                deviceNameView.setTextColor(0xff323437);
            }
        }

        public void setSelected(boolean isSelected) {
            selectedView.setVisibility((isSelected) ? View.VISIBLE : View.INVISIBLE);
        }

        public void setIcon(int resID) {
            // Any id of zero or below hides the icon view and leaves its previous image in place.
            if (resID <= 0) {
                deviceIconView.setVisibility(View.INVISIBLE);
            } else {
                deviceIconView.setImageResource(resID);
                deviceIconView.setVisibility(View.VISIBLE);
            }
        }
    }
}
