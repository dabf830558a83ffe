package com.zendavel.qphoto.fragment.mediaplayer.medialist;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;

import java.util.ArrayList;

/**
 * This Class create a media item list for media player object to read content
 * and play each items.<br>
 * The list can be a paged list from a Nas streaming content handler, a fixed
 * list, or a list from DMC devices.<br>
 * Each list refer to a source, which define by <b>ListSource</b>,<br>
 * 
 */
@Deprecated
public class MediaPlayList {

    private String ListName = "";
    private boolean nameModified = false;
    private boolean isListFixed = false;
    private ListSource sourceType = ListSource.None;
    private NasStreamContentHandler PageData = null;
    private int currentIndex = -1;
    private volatile ArrayList<QCL_MediaEntry> playList = null;
    private MediaPlayInfo currentMediaInfo = null;
    private Handler mListContentChangeHandler = null;
    private boolean isDataLoading = false;
    public static final int CONTENT_UPDATE = 1;
    public static final int CONTENT_DELETE = 2;
    public static final int CONTENT_DELETE_BUT_NO_NEDD_TO_UPDATE_CURRENT_DISPLAY = 3;

    /**
     * Constructor for NasStreaming API as source. The list is not fixed while
     * the content handler has more items than currently loaded.
     * 
     * @param ListName
     *            The name title for current list
     * @param mListSource
     *            The source type for current play list
     * @param playIndex
     *            The startup play index for current play list
     * @param NasPage
     *            The list content hanlder
     */
    public MediaPlayList(String ListName, ListSource mListSource, int playIndex, NasStreamContentHandler NasPage) {
        this.ListName = ListName;
        this.PageData = NasPage;
        // The list is taken from the content handler's page data.
        this.playList = NasPage != null ? NasPage.getPageData() : null;
        this.sourceType = ListSource.NasStreaming;
        // The list counts as fixed once every item on the server is loaded, e.g. total 120 with 50
        // loaded leaves it open for paging.
        if (NasPage == null || !(NasPage.getTotalItemCount() != playList.size())) {
            isListFixed = true;
        } else
            isListFixed = false;
        setCurrentPlayIndex(playIndex);
    }

    /**
     * Constructor for data source as fixed list. This list content may be from
     * a return result of user selection at any source type.
     * 
     * @param ListName
     *            The name title for current list
     * @param mListSource
     *            The source type for current play list
     * @param playIndex
     *            The startup play index for current play list
     * @param ModifiedList
     *            The fixed list for player to play
     */
    public MediaPlayList(String ListName, ListSource mListSource, int playIndex, ArrayList<QCL_MediaEntry> ModifiedList) {
        this.ListName = ListName;
        // playList is always null at this point. The entries are copied into a new list, so later
        // changes to ModifiedList do not change this list.
        if (this.playList == null)
            this.playList = new ArrayList<QCL_MediaEntry>();
        this.playList.addAll(ModifiedList);
        this.sourceType = mListSource;
        isListFixed = true;
        setCurrentPlayIndex(playIndex);
    }

    /**
     * Constructor for data source as fixed list, which comes from source NAS
     * DMC device.
     * 
     * @param ListName
     *            The name title for current list
     * @param mListSource
     *            The source type for current play list
     * @param playIndex
     *            The startup play index for current play list
     * @param ModifiedList
     *            The fixed list for player to play
     * @param createFromNasDevice
     *            Not used
     */
    public MediaPlayList(String ListName, ListSource mListSource, int playIndex, ArrayList<QCL_MediaEntry> ModifiedList, String createFromNasDevice) {
        this.ListName = ListName;
        if (this.playList == null)
            this.playList = new ArrayList<QCL_MediaEntry>();
        this.playList.addAll(ModifiedList);
        // isListFixed keeps its default false here. getMoreData for this source only clears the
        // loading flag.
        this.sourceType = ListSource.NasDmcDevices;
        setCurrentPlayIndex(playIndex);
    }

    /**
     * Get current play list name title.
     * 
     * @return Current play list name
     */
    public String getListName() {
        return ListName;
    }

    /**
     * Modify current play list name.
     * 
     * @param newName
     *            The new list name for this list
     */
    public void modifyListName(String newName) {
        // The name is marked modified even when a null or empty name is rejected and the old name
        // stays.
        nameModified = true;
        if (newName != null && !newName.isEmpty())
            ListName = newName;
    }

    /**
     * Get the source type for current play list.
     * 
     * @return play list source type
     * 
     * @see MediaPlayList.ListSource
     */
    public ListSource getPlayListSourceType() {
        return sourceType;
    }

    /**
     * Get more data to play list if it's not a fixed list. Currently, this
     * list could be fixed or as a source from NasStreamContentHander.
     */
    public void getMoreData() {
        if (!isListFixed) {
            // Stays true until LoadDataHandler receives the result. deleteItem is ignored while it
            // is true.
            isDataLoading = true;
            switch (sourceType) {
                case NasStreaming:
                    PageData.getMoreData(LoadDataHandler);
                    break;
                case LocalFolder:
                    isDataLoading = false;
                    break;
                case Hybrid:
                    isDataLoading = false;
                    break;
                case None:
                    isDataLoading = false;
                    break;
                case NasDmcDevices:
                    isDataLoading = false;
                    break;
            }
        }
    }

    public void setListFixed(boolean isFixed) {
        this.isListFixed = isFixed;
    }

    public ArrayList<QCL_MediaEntry> getPlayList() {
        return playList;
    }

    /**
     * Get the total item size of current play list. If this list is not a fixed
     * list but a streaming list. This size only return total size for current
     * result set. You usually need call getMoreData to get more data after
     * reach last item of current list.
     * 
     * @return Size of this play list
     */
    public int getAllItemCount() {
        // For an unfixed NAS list this is the server total, which can exceed playList.size().
        // Sources not listed below report 0 when the list is not fixed.
        int ItemCount = 0;
        if (playList != null) {
            if (isListFixed)
                ItemCount = playList.size();
            else {
                switch (sourceType) {
                    case LocalFolder:
                        ItemCount = playList.size();
                        break;
                    case NasStreaming:
                        ItemCount = PageData.getTotalItemCount();
                        break;
                    case Hybrid:
                        ItemCount = playList.size();
                        break;
                    case NasDmcDevices:
                        ItemCount = playList.size();
                        break;
                }
            }
        }
        return ItemCount;
    }

    /**
     * deleteIndex must be ascending and free of duplicates, because a single cursor walks it.
     * Out-of-order or repeated entries are never matched. The call does nothing, and sends no
     * message, while data is loading.
     */
    public void deleteItem(ArrayList<Integer> deleteIndex, Context context) {
        if (!isDataLoading) {
            int count = 0;
            int tCurrentIndex = currentIndex;
            ArrayList<QCL_MediaEntry> tlist = new ArrayList<QCL_MediaEntry>();
            int message = CONTENT_DELETE_BUT_NO_NEDD_TO_UPDATE_CURRENT_DISPLAY;
            for (int x = 0; x < playList.size(); x++) {
                if (count < deleteIndex.size() && x == deleteIndex.get(count)) {
                    // Example: 6 items, current 4, delete [1,4]. Index 1 shifts current to 3. At 4
                    // the current item is removed but is not last, so index 3 now points to the
                    // old item 5, the one after it. Removing the current last item moves back one.
                    if (x < currentIndex)
                        tCurrentIndex--;
                    else if (x == currentIndex) {
                        message = CONTENT_DELETE;
                        if (x == playList.size() - 1)
                            tCurrentIndex--;
                    }
                    count++;
                    // The server total shrinks per removed item, so getAllItemCount stays in step
                    // with the shortened list.
                    if (sourceType == ListSource.NasStreaming)
                        PageData.minusTotalItemCount();
                } else {
                    tlist.add(playList.get(x));
                }
            }
            playList = tlist;
            switch (sourceType) {
                case NasStreaming:
                    PageData.setPlayListData(tlist);
                    break;
                case NasDmcDevices:
                    break;
                case LocalFolder:
                    break;
            }

            // If every item was deleted, the index and media info are left unchanged.
            if (playList.size() != 0) {
                if (tCurrentIndex < 0 || tCurrentIndex >= playList.size())
                    currentIndex = 0;
                else {
                    currentIndex = tCurrentIndex;
                }
                if (message == CONTENT_DELETE) {
                    // The media info is rebuilt only when the playing item itself was removed.
                    currentMediaInfo = new MediaPlayInfo(playList.get(currentIndex));

                }
            }
            // Requires setListContentChangeHandler to have been called first.
            mListContentChangeHandler.sendEmptyMessage(message);
        }
    }

    /**
     * Get current play item index.
     * 
     * @return Current play item index
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Set current play list index. If current needs loading more data, then
     * start the data loading thread.
     * 
     * @param index
     *            Set the new index for this play list
     */
    public void setCurrentPlayIndex(int index) {
        if (playList != null && playList.size() > 0) {
            if (index >= 0 && index < playList.size()) {
                currentIndex = index;
                // Upon reach the 75% of current list, start to load new data
                if (((float) currentIndex / (float) playList.size()) > 0.75)
                    getMoreData();

            } else {// index is out of the play list range
                // A negative index wraps to the first item. An index past the end acts only when
                // already on the last item. Otherwise currentIndex is unchanged.
                if (index < 0) {
                    if (currentIndex == 0) {
                        return;
                    } else {
                        currentIndex = 0;
                    }
                } else {
                    if (currentIndex == playList.size() - 1) {
                        // if more data can be loaded, stay on the last item
                        // and wait for new data coming in
                        if (getAllItemCount() != playList.size()) {
                            currentIndex = playList.size() - 1;
                            return;
                        } else {
                            currentIndex = 0;
                        }
                    }
                }
            }

            // Rebuilt only when a different entry object sits at the index. Staying on the same
            // item keeps the chosen quality and play time.
            if (currentMediaInfo == null) {
                currentMediaInfo = new MediaPlayInfo(playList.get(currentIndex));
            } else if (currentMediaInfo.getPlayItem() != playList.get(currentIndex)) {
                currentMediaInfo = new MediaPlayInfo(playList.get(currentIndex));
            }
        }
    }

    /**
     * Get current MediaPlayInfo by current play index.
     * 
     * @return The current MediaPlayInfo object
     */
    public MediaPlayInfo getCurrentMediaInfo(Context context, QCL_Session session, QCL_Server Selserver) {
        MediaPlayInfo tCurrentMediaInfo = null;
        // Returns null while no item has been selected, e.g. for an empty list.
        if (this.currentMediaInfo != null) {
            currentMediaInfo.prepareMediaInfo(context, session, Selserver);
            tCurrentMediaInfo = currentMediaInfo;
        }
        return tCurrentMediaInfo;
    }

    /**
     * Set the list content change handler. It can be called used to notify
     * content change, for example, delete item or data load finished in asyc
     * way.
     * 
     * @param handler
     *            The handler that accept play list content change.
     */
    public void setListContentChangeHandler(Handler handler) {
        this.mListContentChangeHandler = handler;
    }

    /**
     * Get write authority on current list. This can be used when do operations
     * like delete the selected items.
     * 
     * @return authority If current list is read only mode
     */
    public boolean getEditAuthority() {
        // Only NAS streaming lists backed by a content handler can be edited.
        return sourceType == ListSource.NasStreaming && PageData != null ? PageData.hasAuthority
                : false;
    }

    /**
     * Handler used to recive data loading result from different source.
     */
    private Handler LoadDataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            isDataLoading = false;
            switch (sourceType) {
                case LocalFolder:
                    break;
                case NasStreaming:
                    // The list is refreshed from the handler after a page load. isListFixed is not
                    // recomputed here.
                    playList = PageData.getPageData();
                    break;
                case Hybrid:
                    break;
                case NasDmcDevices:
                    // For DMC devices source, just continue to play.
                    break;
            }

            if (mListContentChangeHandler != null)
                mListContentChangeHandler.sendEmptyMessage(CONTENT_UPDATE);
        }

    };

    public enum ListSource {
        NasStreaming, LocalFolder, Hybrid, NasDmcDevices, otherApps, MyPhone, None
    }

}
