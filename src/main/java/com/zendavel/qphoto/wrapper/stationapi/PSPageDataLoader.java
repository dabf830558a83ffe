/*
 * Fetches the next page of a photo listing on a worker thread and hands the new entries to a
 * listener on the main thread. A caller gets a LoadDataRunnable from getRunnable, runs it off the
 * main thread, and may call cancelTask at any time. The runnable advances the page counter of the
 * PSPageWrapperEntry it was given, picks a PhotoStationAPI query by menu type, and posts a
 * non-empty result through the main looper. The volatile cancel flag and the cancel controller are
 * the state shared between the calling thread, the worker and the main thread.
 */
package com.zendavel.qphoto.wrapper.stationapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.photostation.PhotoListData;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;

public class PSPageDataLoader {
    /**
     * Only builds the runnable; nothing is fetched until some thread calls run().
     */
    public static LoadDataRunnable getRunnable(Context context, PSPageWrapperEntry info, QCL_Server server,DataLoadListener listener){
        return new LoadDataRunnable(context,info,server,listener);
    }


    public static class LoadDataRunnable implements Runnable{
         PSPageWrapperEntry info;
         Context context;
         QCL_Server server;
         DataLoadListener listener;
         QtsHttpCancelController cancelController;
         /**
          * Volatile so a cancelTask call from another thread is seen by the worker and by the
          * posted main-thread callback without locking.
          */
         volatile boolean isCancel = false;
        public LoadDataRunnable(Context context, PSPageWrapperEntry info, QCL_Server server, DataLoadListener listener){
            this.context = context;
            this.info = info;
            this.server = server;
            this.listener = listener;
            // One controller per runnable, passed to whichever list request is made, so cancelTask
            // can abort the request that is in flight.
            cancelController = new QtsHttpCancelController();
        }

        @Override
        public void run() {
            PhotoStationAPI ps = new PhotoStationAPI(context,server);
            int displayMode = info.getDisplayMode();
            // The page is advanced and written back into the shared entry before the request, so
            // each run asks for the page after the last one requested: an entry at page 0 fetches
            // page 1 and is left at 1, and the next run fetches page 2. The write happens even
            // when the run later returns early or gets nothing back.
            int page = info.getPage()+1;
            info.setPage(page);
            int menuType = info.getMenuType();
            int fileType = info.getFileType();

            String userPolicy = info.getPolicy();
            String filter = info.filterString;
            String sortItem = info.getSortItem();
            String sortOrder = info.getSortOrder();
            PSAlbumWrapperEntry album = info.getAlbumContent();
            // Album id and name stay null when the entry has no album; only the album branch uses
            // them, and that branch returns before any request in that case.
            String albumId = null;
            String albumName = null;
            if(album!=null)
                albumId = info.getAlbumContent().getAlbumId();
            if(album!=null)
                albumName = info.getAlbumContent().getNameId();
            // Default result, kept when the menu type matches none of the branches below.
            PhotoListData photoListData = new PhotoListData();
            ArrayList<QCL_MediaEntry> appendList = new ArrayList<QCL_MediaEntry>();

            // menu types 0 to 2 are top level content lists
            if(menuType == 0 || menuType == 1 || menuType == 2){
                photoListData = ps.getContentList(menuType,fileType,sortItem,sortOrder,filter,page,cancelController);
            }else if(menuType == 11){
                photoListData = ps.getTrashList(filter,page,cancelController);
            }
            // menu types 4 to 10 show the content of an album
            else if(menuType == 4 ||menuType == 5 ||menuType == 6 ||
                    menuType == 7 || menuType == 8 ||
                    menuType == 9 || menuType == 10){
                // Without an album there is nothing to query, so the run ends with no callback.
                if(album == null)
                    return;
                String id = albumId;
                // menu type 6 looks albums up by name id
                if(menuType==6)
                    id = albumName;
                photoListData = ps.getAlbumContentList(menuType,id,fileType,sortItem,sortOrder,filter,page,cancelController);
            }else if(menuType == 3){
                // Folder browsing joins the path segments into one path and derives the policy
                // from it, replacing the policy stored in the entry; for example
                // "homes/user/photos/" gives "1".
                String path = info.getPathInfo().getfullPathFromList();
                userPolicy = PathInfoWrapper.getUserPolicyByPath(path);
                photoListData = ps.getFileList(path,userPolicy,sortItem,sortOrder,filter,page,cancelController);
            }
            appendList.addAll(photoListData.getList());
            // An empty page, a cancel or a null listener means no callback at all, so the listener
            // hears only about pages that added entries.
            if(appendList.size()>0&&isCancel==false&&listener!=null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(!isCancel)
                            listener.onDataLoadEnd(appendList);
                    }
                });
            }
        }


        /**
         * This both stops the in-flight request and blocks the callback, which is checked after
         * the request returns and again on the main thread before delivery.
         */
        public void cancelTask(){
            isCancel = true;
            cancelController.setCancel();

        }
    }

    /**
     * Receives only the entries of the newly fetched page, on the main thread.
     */
    public interface DataLoadListener{
        public void onDataLoadEnd(ArrayList<QCL_MediaEntry> appendList);
    }
}
