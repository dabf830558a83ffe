/*
 * Feeds a list of discovered servers into AutoScanListItem rows, setting each row's name, host,
 * position and click handler, and picks a model icon per server. Icon ids are cached in a map
 * keyed by model name or display model name, so repeated binds skip the helper lookup. Taps reach
 * the caller through the handler passed to setClickItemNotifyHandler, which each row receives on
 * bind.
 */
package com.zendavel.qphoto.uicomponent;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zendavel.qphoto.R;
import com.lanmetro.base.wrapper.utility.QBW_ServerDisplayHelper;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;
import java.util.HashMap;

public class AutoScanAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private ArrayList<QCL_Server> serverlist;
    private Context context;
    private HashMap<String, Integer> mModelResid;
    private Handler mClickItemNotifyHandler;

    public AutoScanAdapter(Context context, ArrayList<QCL_Server> data) {
        this.context = context;
        this.serverlist = data;
        mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mModelResid = new HashMap<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Stays null, and null is returned, when the list is missing or the position is past its
        // end.
        AutoScanListItem vi = null;
        if (this.serverlist != null && this.serverlist.size() > position) {
            if (convertView == null) {
                vi = (AutoScanListItem) mInflater.inflate(R.layout.hd_listview_item_autoscan, null);
            } else {
                vi = (AutoScanListItem) convertView;
            }
            if (vi != null) {
                vi.setPosition(position);
                vi.setServerName(this.serverlist.get(position).getName());
                vi.setServerHost(this.serverlist.get(position).getHost());
                // Rows get the current handler on every bind, so a handler set after the list is
                // shown takes effect on the next bind.
                vi.setClickItemNotifyHandler(mClickItemNotifyHandler);

                if (mModelResid == null) {
                    mModelResid = new HashMap<>();
                }
                // Looks in the cache under the model name first, then under the display model
                // name.
                Integer iconResourceId = mModelResid.get(this.serverlist.get(position).getModelName());

                if (iconResourceId == null) {
                    iconResourceId = mModelResid.get(this.serverlist.get(position).getDisplayModelName());
                }

                // Not cached yet: resolve from the model name, falling back to the display model name
                if (iconResourceId == null) {
                    iconResourceId = QBW_ServerDisplayHelper.getImageIdFromModelName( this.serverlist.get(position).getModelName());
                    // If the model name maps only to the unknown icon, the display model name is
                    // tried and the result is cached under that name. For example, an unknown
                    // model A with a known display name D yields D's icon cached as D, so the next
                    // bind misses on A but hits on D.
                    if (iconResourceId == R.drawable.qbu_ic_nas_unknown) {
                        iconResourceId = QBW_ServerDisplayHelper.getImageIdFromModelName( this.serverlist.get(position).getDisplayModelName());
                        mModelResid.put(this.serverlist.get(position).getDisplayModelName(), iconResourceId);
                    } else {
                        mModelResid.put(this.serverlist.get(position).getModelName(), iconResourceId);
                    }
                }

                vi.setImageResource(iconResourceId);
            }
        }
        return vi;
    }

    @Override
    public int getCount() {
        return this.serverlist.size();
    }

    @Override
    public Object getItem(int position) {
        return this.serverlist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setClickItemNotifyHandler(Handler handler) {
        mClickItemNotifyHandler = handler;
    }
}
