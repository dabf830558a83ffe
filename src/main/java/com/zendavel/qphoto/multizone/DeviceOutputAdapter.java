/*
 * Fills a device output list with two kinds of rows built from DeviceOutputPopupItemModel items.
 * Group headers carry a refresh button or search spinner, and output device rows show a name, a
 * selection mark and a type icon. Fixed English names and titles from the models are swapped for
 * localized strings, and a device row is drawn highlighted when it is judged to be playing
 * content. Taps go through small listener classes to the DeviceOutputItemClickListener set by
 * setItemClickListener, and do nothing while none is set. Each of those listeners holds the
 * adapter's own item list plus the row position or header title captured when the row was drawn.
 */
package com.zendavel.qphoto.multizone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.fragment.mediaplayer.MediaPlayerManager;
import com.lanmetro.common.library.datastruct.multizone.QCL_DmcPlayerStatus;
import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;

import java.util.ArrayList;

@Deprecated
public class DeviceOutputAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Owned list; the constructor and changeItems copy elements into it, so later changes to the
     * caller's list do not show here.
     */
    private ArrayList<DeviceOutputPopupItemModel> mItems = new ArrayList<DeviceOutputPopupItemModel>();
    private LayoutInflater mInflater;
    private boolean isChangingItems = false;

    private DeviceOutputItemClickListener mListener = null;

    private boolean playlistToIconShow = false;

    public DeviceOutputAdapter(Context context, ArrayList<DeviceOutputPopupItemModel> arrayItems) {
        mContext = context;
        mItems.addAll(arrayItems);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Clears and refills this same list instead of replacing it, so listeners created earlier,
     * which hold a reference to it, see the new contents.
     */
    public void changeItems(ArrayList<DeviceOutputPopupItemModel> arrayItems) {
        isChangingItems = true;
        mItems.clear();
        mItems.addAll(arrayItems);
        isChangingItems = false;
    }

    @Override
    public int getCount() {
        return (mItems != null) ? mItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        if (mItems != null) {
            return mItems.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item ID.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated for every non-null item, so the header and device layouts are
        // never mixed through recycled views; for a null item the incoming convertView, possibly
        // null, is returned as is.
        View view = convertView;

        DeviceOutputPopupItemModel item = mItems.get(position);
        if (item != null) {
            if (item.isHeader()) {
                view = mInflater.inflate(R.layout.widget_listitem_deviceoutput_header, null);
                view.setOnClickListener(null);
                view.setLongClickable(false);
                TextView headerTitleView = (TextView) view.findViewById(R.id.textView_DeviceOutputListHeader);
                String headerTitle = "";
                // Header titles are matched exactly against fixed English keys; any other title
                // leaves the header text empty.
                if (item.getGroupHeaderTitle().equals("Selected output device")) {
                    headerTitle = mContext.getString(R.string.select_output_device);
                } else if (item.getGroupHeaderTitle().equals("DLNA&Airplay")) {
                    headerTitle = mContext.getString(R.string.dlna_airplay);
                } else if (item.getGroupHeaderTitle().equals("Bluetooth")) {
                    headerTitle = mContext.getString(R.string.bluetooth);
                }
                headerTitleView.setText(headerTitle);
                headerTitleView.setTextColor(0xff505050);
                ImageButton btnRefreshView = (ImageButton) view.findViewById(R.id.imageButton_DeviceOutputListHeaderRefresh);
                // Refresh reports the header's title rather than its position, which tells the
                // listener which group to search again.
                btnRefreshView.setOnClickListener(new BtnRefreshOnClickListener(mItems, item.getGroupHeaderTitle(), position));
                ProgressBar progressView = (ProgressBar) view.findViewById(R.id.progressBar_DeviceOutputListHeaderSearching);
                // While a group is searching, the spinner takes the refresh button's place.
                if (item.isSearching()) {
                    btnRefreshView.setVisibility(View.INVISIBLE);
                    progressView.setVisibility(View.VISIBLE);
                } else {
                    btnRefreshView.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.INVISIBLE);
                }
                // The selected-device group never shows refresh or spinner, overriding the
                // searching state set just above.
                if (item.getGroupHeaderTitle().equals("Selected output device")) {
                    btnRefreshView.setVisibility(View.INVISIBLE);
                    progressView.setVisibility(View.INVISIBLE);
                }
            } else {
                view = mInflater.inflate(R.layout.widget_listitem_deviceoutput_target, null);
                // Clicks report the row index as it was when this row was drawn.
                view.setOnClickListener(new OutputItemOnClickListener(mItems, position));
                view.setLongClickable(false);
                // Device rows expect a QCL_RenderDeviceInfo model; any other model type makes this
                // cast throw ClassCastException.
                QCL_RenderDeviceInfo model = (QCL_RenderDeviceInfo) item.getModel();
                TextView deviceNameView = (TextView) view.findViewById(R.id.textView_DeviceOutputDeviceName);
                boolean hasPlayListRunning = false;
                String deviceName = model.getBaseDeviceName();
                // Streaming mode counts as playing whenever the media player manager exists and
                // holds a local playlist.
                if (deviceName.equals("Streaming mode")) {
                    deviceName = mContext.getString(R.string.streaming_mode);
                    if (MediaPlayerManager.getInstance() != null && MediaPlayerManager.getInstance().getLocalPlayList() != null) {
                        hasPlayListRunning = true;
                    }
                } else if (deviceName.equals("Music remote")) {
                    deviceName = mContext.getString(R.string.nas_audio_output);
                } else if (deviceName.equals("Device not found")) {
                    deviceName = mContext.getString(R.string.device_not_found);
                    // The placeholder row is made unclickable, and its icon is hidden further
                    // down.
                    view.setOnClickListener(null);
                } else {
                    QCL_DmcPlayerStatus playerStatus = model.getDmcPlayerStatus();

                    // A real device counts as playing only if active is "true" ignoring case, its
                    // player state is not STOP, and its app type is PhotoStation; e.g. true, PLAY,
                    // PhotoStation marks the row, while true, STOP, PhotoStation does not.
                    if (model.getActive().equalsIgnoreCase("true") && !playerStatus.getPlayerState().equalsIgnoreCase("STOP")
                            && playerStatus.getAppType().equalsIgnoreCase("PhotoStation")) {
                        hasPlayListRunning = true;
                        // Marks the model itself as playing, a change that lasts beyond this draw.
                        item.setContentPlaying(true);
                        deviceNameView.setTextColor(mContext.getResources().getColor(R.color.holo_blue_light));
                    }
                }
                deviceNameView.setText(deviceName);
                // hasPlayListRunning sets the final name color, so a playing row ends blue and any
                // other row dark grey.
                if (hasPlayListRunning) {
                    item.setContentPlaying(true);
                    deviceNameView.setTextColor(mContext.getResources().getColor(R.color.holo_blue_light));
                } else {
                    deviceNameView.setTextColor(0xff323437);
                }
                ImageView selectedView = (ImageView) view.findViewById(R.id.imageView_DeviceOutputSelected);
                if (item.isSelected()) {
                    selectedView.setVisibility(View.VISIBLE);
                } else {
                    selectedView.setVisibility(View.INVISIBLE);
                }
                ImageView deviceIconView = (ImageView) view.findViewById(R.id.imageView_DeviceOutputDeviceIcon);
                // The icon is set from type, selection and playing state before the placeholder
                // check below hides it.
                setDeviceIcon(deviceIconView, model.getBaseDeviceType(), item.isSelected(), hasPlayListRunning);
                if (model.getBaseDeviceName().equals("Device not found")) {
                    deviceIconView.setVisibility(View.INVISIBLE);
                } else {
                    deviceIconView.setVisibility(View.VISIBLE);
                }
            }
        }
        return view;
    }

    /**
     * Mirrors selection in the view's selected state and picks one of two drawables per known type
     * string, compared ignoring case, by whether the row is selected or playing; unknown types get
     * the generic icon, and a null type leaves the view untouched.
     */
    private void setDeviceIcon(ImageView iconView, String deviceType, boolean isSelected, boolean hasPlayListRunning) {
        if (deviceType != null) {
            if (isSelected) {
                iconView.setSelected(true);
            } else {
                iconView.setSelected(false);
            }
            if (deviceType.equalsIgnoreCase("Nas dlna device")) {
                if (isSelected || hasPlayListRunning) {
                    iconView.setImageResource(R.drawable.qbu_ic_multizone_dlna_off);
                } else {
                    iconView.setImageResource(R.drawable.qbu_ic_multizone_dlna_on);
                }
            } else if (deviceType.equalsIgnoreCase("Nas Airplay device")) {
                if (isSelected || hasPlayListRunning) {
                    iconView.setImageResource(R.drawable.qbu_ic_multizone_airplay_on);
                } else {
                    iconView.setImageResource(R.drawable.qbu_ic_multizone_airplay_off);
                }
            } else if (deviceType.equalsIgnoreCase("Nas audio output device")) {
                if (isSelected || hasPlayListRunning) {
                    iconView.setImageResource(R.drawable.qbu_ic_multizone_earphone_audio_on);
                } else {
                    iconView.setImageResource(R.drawable.qbu_ic_multizone_earphone_audio_off);
                }
            } else if (deviceType.equalsIgnoreCase("Nas chromecast device")) {
                if (isSelected || hasPlayListRunning) {
                    iconView.setImageResource(R.drawable.qbu_ic_multizone_chromecast_on);
                } else {
                    iconView.setImageResource(R.drawable.qbu_ic_multizone_chromecast_off);
                }
            } else if (deviceType.equalsIgnoreCase("The machine device")) {
                if (isSelected || hasPlayListRunning) {
                    iconView.setImageResource(R.drawable.qbu_ic_multizone_streaming_mode_on);
                } else {
                    iconView.setImageResource(R.drawable.qbu_ic_multizone_streaming_mode_off);
                }
            } else {
                if (isSelected || hasPlayListRunning) {
                    iconView.setImageResource(R.drawable.qbu_ic_multizone_unknown_on);
                } else {
                    iconView.setImageResource(R.drawable.qbu_ic_multizone_unknown_off);
                }
            }

        }
    }

    /**
     * Replaces any earlier listener; rows already drawn read the field at click time, so their
     * taps go to the new one.
     */
    public void setItemClickListener(DeviceOutputItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Forwards a device row tap together with the shared list and the captured row position.
     */
    class OutputItemOnClickListener implements View.OnClickListener {
        private ArrayList<DeviceOutputPopupItemModel> popupItems = null;
        private int position = 0;

        public OutputItemOnClickListener(ArrayList<DeviceOutputPopupItemModel> items, int position) {
            popupItems = items;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.itemSelectAction(v, popupItems, position);
            }
        }
    }

    /**
     * Same form as the row listener, but forwards to playlistOutputToAction.
     */
    class BtnPlaylistOutputToOnClickListener implements View.OnClickListener {
        private ArrayList<DeviceOutputPopupItemModel> popupItems = null;
        private int position = 0;

        public BtnPlaylistOutputToOnClickListener(ArrayList<DeviceOutputPopupItemModel> items, int position) {
            popupItems = items;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.playlistOutputToAction(v, popupItems, position);
            }
        }
    }

    /**
     * Forwards a header refresh tap; the position is stored, but only the list and title are
     * passed on.
     */
    class BtnRefreshOnClickListener implements View.OnClickListener {
        private ArrayList<DeviceOutputPopupItemModel> popupItems = null;
        private String title = "";
        private int position = 0;

        public BtnRefreshOnClickListener(ArrayList<DeviceOutputPopupItemModel> items, String title, int position) {
            popupItems = items;
            this.title = title;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.refreshAction(v, popupItems, title);
            }
        }
    }
}
