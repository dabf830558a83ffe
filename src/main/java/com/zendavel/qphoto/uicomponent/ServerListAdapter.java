/*
 * Feeds server entries to a list view: the constructor copies the given servers, and getView binds
 * one entry into a recycled or newly inflated ServerListItem, showing name, host converted to IP,
 * username and a model icon. Handlers set beforehand are handed to each row, which posts click,
 * long-click and edit-button events. Edit mode, the default, shows the edit button and passes the
 * long-click and edit handlers; normal mode hides the button.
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
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;

public class ServerListAdapter extends BaseAdapter {
	private ArrayList<QCL_Server> arrayListServerData = new ArrayList<QCL_Server>();
	private Context context;
	private LayoutInflater mInflater = null;
	public final static int MODE_NORMAL = 0;
	public final static int MODE_EDIT = 1;
    private Handler mServerMoreEditNotifyHandler;
    private Handler mClickItemNotifyHandler;
    private Handler mLongClickItemNotifyHandler;
	private int mMode = MODE_EDIT;
	public ServerListAdapter(Context c, ArrayList<QCL_Server> arrayServerData){
		context = c;
		// The list is copied element by element, so later changes to the caller's list do not
		// change the rows, though the server objects are shared.
		for(int i=0; i<arrayServerData.size(); i++){
			arrayListServerData.add(arrayServerData.get(i)); 
		}
		mInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	public void setMode(int mode){
		mMode = mode;
	}
	public void setServerMoreEditNotifyHandler(Handler nt){
		mServerMoreEditNotifyHandler = nt;
	}
	public void setClickItemNotifyHandler(Handler nt){
		mClickItemNotifyHandler = nt;
	}
	public void setLongClickItemNotifyHandler(Handler nt){
		mLongClickItemNotifyHandler = nt;
	}
	@Override
	public int getCount() {
		return arrayListServerData.size();
	}

	@Override
	public Object getItem(int position) {
		return arrayListServerData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row index itself.
		return position;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    ServerListItem item = null;
    // For a position past the end, no row is bound and null is returned.
    if(arrayListServerData.size()>position){
    QCL_Server server_item = arrayListServerData.get(position);
        // A recycled row is rebound in full below, so no field from its previous server remains on
        // screen.
        if (convertView == null) {
            item= (ServerListItem) mInflater.inflate(R.layout.widget_server_item,null,false);
        }else{
            item=(ServerListItem)convertView;
        }  
        item.position = position; 
        item.setServerData(server_item);
        item.setServerName(server_item.getName());
        item.setServerHostIP(QCL_BoxServerUtil.transferHostNameToIP(server_item.getHost()));
        item.setServerUsername(server_item.getUsername());
        item.setClickItemNotifyHandler(mClickItemNotifyHandler);
        // In normal mode a recycled row keeps any long-click and edit handlers it was given
        // earlier; only its button is hidden.
        if(mMode == MODE_EDIT){
	        item.showEditButton(true);
	        item.setLongClickItemNotifyHandler(mLongClickItemNotifyHandler);
	        item.setServerMoreEditNotifyHandler(mServerMoreEditNotifyHandler);
        }else{
	        item.showEditButton(false);
        }
        // If the model name maps to the unknown-device icon, the display model name is tried, and
        // its icon is used even if it is also unknown.
        int imgid = QBW_ServerDisplayHelper.getImageIdFromModelName(server_item.getModelName());
        if(imgid == R.drawable.qbu_ic_nas_unknown)
            imgid = QBW_ServerDisplayHelper.getImageIdFromModelName(server_item.getDisplayModelName());
        item.setImageResource(imgid);
    
    }
        return item;
	}
}
