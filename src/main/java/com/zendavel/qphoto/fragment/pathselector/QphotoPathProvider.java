/*
 * Supplies upload destinations on a photo station server to the path selector. UploadPathProvider
 * picks the starting folder from the navigation menu or a saved upload path. It builds the root
 * list from the server's folder settings, folding the user's home and Qsync folders into one entry
 * each, and lists subfolders through the station API. Each lookup clears and refills a shared
 * working list and returns it, so the caller must copy the results before the next call.
 */
package com.zendavel.qphoto.fragment.pathselector;

import android.content.Context;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.photostation.PhotoListData;
import com.zendavel.qdk.qtshttp.photostation.PhotoLoginInfo;
import com.zendavel.qphoto.QPhotoManager;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class QphotoPathProvider {
    /**
     * Provide path for upload
     * */
    public static class UploadPathProvider extends BasePathProvider{

        PhotoStationAPI mPhotoStationAPI = null;
        QCL_Server mServer;
        private Context mContext;
        String defaultUploadPath;
        private int mDefaultMenu;
        boolean hasPrivateCollect = true;
        boolean hasQsync = true;
        QtsHttpCancelController mCancelController = null;
        private String QSYNC_STRING = "";
        private String PRIVATE_COLLECTION_STRING = "";
        /**
         * defaultNavigation selects the starting folder in getDefaultFolderPath: 1 for the private
         * collection, 2 for Qsync, and anything else for the given upload path.
         */
        public UploadPathProvider(Context context, int defaultNavigation, QCL_Server server, String uploadPath) {
            super();
            mContext = context;
            mDefaultMenu = defaultNavigation;
            mServer = server;
            defaultUploadPath = uploadPath;
            mCurrentFodlerList = new ArrayList<PathContainer>();
            mPath = new LinkedList<PathContainer>();
            mPhotoStationAPI = new PhotoStationAPI(context ,mServer);
            mCancelController = new QtsHttpCancelController();

            // These labels mark default entries, and getPathFolder reads them back to choose the
            // folder type.
            QSYNC_STRING= mContext.getString( R.string.menu_qsync);
            PRIVATE_COLLECTION_STRING = mContext.getString( R.string.menu_private_collection );
        }

        @Override
        public LinkedList<PathContainer> getDefaultFolderPath()
        {
            mPath.clear();
            // The home path comes from the stored login info when present; otherwise
            // "homes/<username>" is used, as in getRootPathFolder.
            PhotoLoginInfo nasInfo = QPhotoManager.getInstance().getNasInfoHelper().getInfo(mServer.getUniqueID());
            String tempUserHomePath = "";
            if(nasInfo!=null) {
                tempUserHomePath = nasInfo.getUserHomePath();
            }

            if( mDefaultMenu == 1)
            {
                if(tempUserHomePath == null || tempUserHomePath.isEmpty()) {
                    mPath.add( new PathContainer(PRIVATE_COLLECTION_STRING , "homes/"+mServer.getUsername()+"/") );
                }else{
                    mPath.add( new PathContainer(PRIVATE_COLLECTION_STRING , tempUserHomePath+"/") );
                }
            }else if( mDefaultMenu == 2) {
                if(tempUserHomePath == null || tempUserHomePath.isEmpty()) {
                    mPath.add( new PathContainer(QSYNC_STRING , "homes/"+mServer.getUsername()+"/.Qsync/") );
                }else {
                    mPath.add( new PathContainer(QSYNC_STRING, tempUserHomePath + "/.Qsync/"));
                }
            }else if(defaultUploadPath!=null && !defaultUploadPath.isEmpty())
            {
                // The saved path serves as both label and real path; when it is empty too, the
                // list stays empty and the fragment starts at the root listing.
                mPath.add( new PathContainer(defaultUploadPath ,defaultUploadPath ) );
            }
            return mPath ;
        }

        @Override
        public ArrayList<PathContainer> getRootPathFolder()
        {
            ArrayList<String> folderList = new ArrayList<String>();
            // Fills folderList with the server's configured folder paths.
            mPhotoStationAPI.getFolderSetting(folderList, mCancelController);
            // The flags are fields that start true; these checks only turn them off, and the loop
            // below can set them again.
            if (!mServer.isUserHome()) {
                hasPrivateCollect = false;
                hasQsync = false;
            } else if (!mServer.isQsyncFolderEnable()) {
                hasQsync = false;
            }
            mCurrentFodlerList.clear();
            PhotoLoginInfo nasInfo = QPhotoManager.getInstance().getNasInfoHelper().getInfo(mServer.getUniqueID());
            String tempUserHomePath = "";
            if(nasInfo!=null) {
                tempUserHomePath = nasInfo.getUserHomePath();
            }
            String pcpath;
            String dockerpath;
            // For example, user bob with no home path in the login info gives "homes/bob/" and
            // "homes/bob/.Qsync/".
            if(tempUserHomePath == null || tempUserHomePath.isEmpty()) {
                pcpath =  "homes/"+mServer.getUsername()+"/";
                dockerpath = "homes/"+mServer.getUsername()+"/.Qsync/";
            }else{
                pcpath =  tempUserHomePath+"/";
                dockerpath = tempUserHomePath+"/.Qsync/";
            }
            for (String path: folderList) {
                // The home folder and the bare "homes/" entry are hidden behind one "home/" entry,
                // and the Qsync folder behind "Qsync/"; every other path is listed as it is.
                if(!path.equals(pcpath) &&!path.equals("homes/")){
                    if(path.equals(dockerpath)) {
                        hasQsync = true;
                    }else {
                        mCurrentFodlerList.add(new PathContainer(path, path));
                    }
                }else {
                    hasPrivateCollect = true;
                }
            }

            // The grouped entries go after the configured folders, with short labels and the full
            // paths as real paths.
            if (hasPrivateCollect) {
                mCurrentFodlerList.add(new PathContainer("home/",pcpath));
            }

            if (hasQsync) {
                mCurrentFodlerList.add(new PathContainer("Qsync/",dockerpath));
            }
            return mCurrentFodlerList;
        }

        @Override
        public ArrayList<PathContainer> getPathFolder( ArrayList<PathContainer> mPathFolder)
        {
            // Clears the list returned by the previous call, so earlier results must already have
            // been copied.
            mCurrentFodlerList.clear();

            PhotoListData mPhotoListData = new PhotoListData();
            ArrayList<QCL_MediaEntry> folderList ;
            QCL_MediaEntry tempFolder;
            String encodePathURL = "";
            String folder_type = "0";

            if(mPathFolder!=null && mPathFolder.size()>0)
            {
                // The first entry's label picks the type: the private collection label gives "1",
                // the Qsync label "2", anything else "0"; getRootPathFolder labels its entries
                // "home/" and "Qsync/", so only default paths set a type.
                String tag = mPathFolder.get(0).displayPath;
                if(tag.equals(PRIVATE_COLLECTION_STRING))
                {
                    folder_type = "1";
                }else if(tag.equals( QSYNC_STRING ))
                {
                    folder_type = "2";
                }
            }
            String path = "";
            // Real paths are joined with slashes: "homes/bob/" then "trip" gives
            // "homes/bob/trip/".
            Iterator<PathContainer> mIterator = mPathFolder.iterator();
            while(mIterator.hasNext())
            {
                path += mIterator.next().realPath;
                if (!path.endsWith("/")) {
                    path += "/";
                }
            }

            // Lists the folder in ascending order with an empty encoded URL argument; the results
            // land in mPhotoListData.
            mPhotoStationAPI.getFileListXML(mPhotoListData, encodePathURL, "ASC", path, folder_type, mCancelController);

            folderList = mPhotoListData.getList();
            for(int i = 0;i<folderList.size();i++){
                // Only entries of media type "folder" are kept, with the title as both label and
                // relative real path, so the fragment's path join appends them.
                if(folderList.get(i).getMediaType().equals("folder") ){
                    tempFolder = folderList.get(i);
                    mCurrentFodlerList.add(new PathContainer(tempFolder.getPictureTitle(),tempFolder.getPictureTitle()));
                }
            }
            return mCurrentFodlerList;
        }

        @Override
        public void confirmPathSelected( String selectedPath)
        {
            // Only logs the path; nothing is stored.
            DebugLog.log("Select Path :"+selectedPath);
        }

        @Override
        public int addFolder(String folder)
        {
            // Returns 0 without contacting the server.
            return 0 ;
        }

    }

}
