/*
 * Fragment that holds the navigation drawer's expandable list. onCreateView inflates the root
 * view, and setServer must be called after that to build the data and adapter through initLayout
 * and prepareListData, because earlier the root view is still null. The data has four header rows,
 * and only the first, titled with the server name, gets children. These children come from a
 * string-array resource, filtered by the server's home, auto-upload and firmware state and by the
 * face-recognition flag. The getters return the list view and the adapter, and both are null until
 * setServer has run.
 */
package com.zendavel.qphoto.fragment;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.common.qtshttpapi.loginmanager.Server;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.SystemConfig;
import com.zendavel.qphoto.uicomponent.ExpandableDrawerAdapter;
import com.zendavel.qphoto.uicomponent.SlidemenuItem;

import java.util.ArrayList;
import java.util.HashMap;

public class SlideMenuFragment extends Fragment{
	private Server mServer;
	private  String[]  mActionBarTitles;
	
	private View mRootView = null;  
    private ExpandableListView mDrawerList = null;  
    private ExpandableDrawerAdapter mExpandableDrawerAdapter = null;
    
    private ArrayList<SlidemenuItem> listDataHeader;
    private HashMap<SlidemenuItem, ArrayList<SlidemenuItem>> listDataChild;
	
	/**
	 * Maps each resource array index to a menu type, and index i always gives type i, so types
	 * stay stable when entries are filtered out. The menu string array must not have more than
	 * these eleven entries.
	 */
	public final int menuSelectArray[] = new int[]{
			0,
			1,
			2,
			3,
			4,
			5,
			6,
			7,
			8,
			9,
			10

	};
	@Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        
    }  
  
    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  
            Bundle savedInstanceState) { 
    	DebugLog.log("[Qphoto]---SlideMenuFragment onCreateView()");
    	mRootView = inflater.inflate(R.layout.fragment_slide_menu,  
                container, false); 
    	  
        return mRootView;  
    }  
  
    @Override  
    public void onViewCreated(View view, Bundle savedInstanceState) {  
        super.onViewCreated(view, savedInstanceState);  
    }  
    
    @Override  
    public void onActivityCreated(Bundle savedInstanceState) {  
        super.onActivityCreated(savedInstanceState);  
        DebugLog.log("[Qphoto]---SlideMenuFragment onActivityCreated()");
    }  
    
    /**
     * Stores the server and rebuilds the whole menu. It needs the view to have been created and
     * the fragment to be attached, because resources are read.
     */
    public void setServer(Server server){
        mServer = server;
        initLayout();
    }
    
    private void initLayout(){
    	DebugLog.log("[Qphoto]---SlideMenuFragment initLayout()");
    	mDrawerList = (ExpandableListView) mRootView.findViewById(R.id.slide_menu_listview);  
        prepareListData();
        mExpandableDrawerAdapter = new ExpandableDrawerAdapter(getActivity(), listDataHeader, listDataChild);            
        
        if(mDrawerList != null){
        	mDrawerList.setAdapter(mExpandableDrawerAdapter);
        }

        // Expand all group
        for(int i=0; i < mExpandableDrawerAdapter.getGroupCount(); i++ ){
        	mDrawerList.expandGroup(i);
        }
      
    }
    /**
     * Only valid after setServer has created the adapter.
     */
    public void notifyDataSetChangde(){
		mExpandableDrawerAdapter.notifyDataSetChanged();
	}
    private void prepareListData() {
        listDataHeader = new ArrayList<SlidemenuItem>();
        listDataChild = new HashMap<SlidemenuItem, ArrayList<SlidemenuItem>>();

        //Parent Category
        String nasName = mServer.getName();
        String trasferStatus = getResources().getString(R.string.str_background_task);
        String downloadFolder = getResources().getString(R.string.menu_download_folder);
        String setting = getResources().getString(R.string.settings);
        
        //slide menu item
        String qsync = getResources().getString(R.string.menu_qsync);
        String smartAlbum = getResources().getString(R.string.menu_smart_album);
		String privateCollect =  getResources().getString(R.string.menu_private_collection);
		String face =  getResources().getString(R.string.menu_face_recongition);
		String folderMode =  getResources().getString(R.string.folder_mode);
		

        // Adding header data
        SlidemenuItem item1 = new SlidemenuItem();
        item1.setTitle(nasName);
        // The header types -1, 11, 12 and 13 lie outside the 0 to 10 range given to child entries.
        item1.setMenuType(-1);
        
        listDataHeader.add(item1);
        
        SlidemenuItem item2 = new SlidemenuItem();
        item2.setTitle(trasferStatus);
        item2.setMenuType(11);
        item2.setIcon(R.drawable.ic_tree_transferstatus);
        
        listDataHeader.add(item2);
        
        SlidemenuItem item3 = new SlidemenuItem();
        item3.setTitle(downloadFolder);
        item3.setMenuType(12);
        item3.setIcon(R.drawable.ic_tree_downloadfolder);
        
        listDataHeader.add(item3);
        
        SlidemenuItem item4 = new SlidemenuItem();
        item4.setTitle(setting);
        item4.setMenuType(13);
        item4.setIcon(R.drawable.ic_tree_setting);
        
        listDataHeader.add(item4);
        
        boolean visibilePrivateCollection = true;
        boolean visibileQsync = true;
		// When isUserHome is false, private collection and Qsync are both hidden. Otherwise Qsync
		// is hidden only when isEnableAutoUpload is false.
		if(!mServer.isUserHome())
		{
			visibilePrivateCollection = false;
			visibileQsync = false;
		}
		else if(!mServer.isEnableAutoUpload())
		{
			visibileQsync = false;
		}
        
        // child list.
        String[] menuList = getResources().getStringArray(R.array.nas_menu_arrays);
        TypedArray imgs = getResources().obtainTypedArray(R.array.slidemenu_img);
        ArrayList<SlidemenuItem> nasOperationItem = new ArrayList<SlidemenuItem>();
        
        for(int i=0; i<menuList.length; i++){
        	// filter out item which not support.
        	if( !visibilePrivateCollection && menuList[i].equals(privateCollect))
				continue;
        	if( !visibileQsync && menuList[i].equals(qsync))
				continue;
        	// Smart album and folder mode are dropped when validNASFWversion rejects the server
        	// firmware against 4.1.0.
        	if( !ErrorCode.validNASFWversion("4.1.0", mServer.getFWversion()) && ( menuList[i].equals(smartAlbum) || menuList[i].equals(folderMode)))
        		continue;
          
        	if( menuList[i].equals(face) && !SystemConfig.FACE_RECOGNITION_INSTALLED)
                continue;
        	
        	SlidemenuItem item = new SlidemenuItem();
        	item.setTitle(menuList[i]);
        	// The icon comes from a parallel typed array at the same index. It falls back to
        	// ic_photo_menu when that index has no resource.
        	item.setIcon(imgs.getResourceId(i, R.drawable.ic_photo_menu));
        	item.setMenuType(menuSelectArray[i]);
        	
        	DebugLog.log("MainPhotoActivity - Check LeftSide Drawer menuItem:"+menuList[i]);
        	DebugLog.log(("MainPhotoActivity - Check LeftSide Drawer menuType:"+menuSelectArray[i]));
        	
        	nasOperationItem.add(item);
        }
        // The TypedArray is recycled only after every icon id has been read in the loop.
        imgs.recycle();
        // Only the server-name header receives children, and the other headers have no entry in
        // the map.
        listDataChild.put(listDataHeader.get(0), nasOperationItem);
    }
    
    public ExpandableListView getDrawerListView(){
    	return mDrawerList;
    }
    public ExpandableDrawerAdapter getExpandableDrawerAdapter(){
    	return mExpandableDrawerAdapter;
    }
}
