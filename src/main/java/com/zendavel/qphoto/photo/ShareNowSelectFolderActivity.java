/*
 * Lets the user browse the folders of a photo station server and confirm one of them as the target
 * folder. The current folder is kept as a list of name segments, each ending in "/". LoadFile
 * joins these segments and runs getFolderViewListXML on a worker thread, one page per run, then
 * posts the result to the main thread, where allList and folderList are changed. A new folder load
 * ends with a message to handler, which rebuilds the adapter, the empty view and the four-slot
 * path bar; a further page ends with a message to handlerUpdateUI, which only redraws.
 * ShareNowListAdapter starts the next page itself when a row near the loaded end is bound, and row
 * taps, path-bar taps and Back edit the segment list and start a fresh load.
 */
package com.zendavel.qphoto.photo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.photostation.PhotoListData;
import com.zendavel.qphoto.R;
import com.zendavel.qphoto.common.util.Constants;
import com.zendavel.qphoto.common.util.Utils;
import com.zendavel.qphoto.fragment.BaseActivity;
import com.zendavel.qphoto.fragment.QphotoBasePageFragment;
import com.zendavel.qphoto.uicomponent.ItemListAdapter;
import com.zendavel.qphoto.widget.dialog.sort.QphotoListSortFunctionWrapper;
import com.zendavel.qphoto.wrapper.stationapi.PhotoStationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

@Deprecated
public class ShareNowSelectFolderActivity extends BaseActivity {
    /**
     * Values the caller passes as the int extra "function", stored in method; the confirm button
     * reacts only to MODE_PICK_FOLDER_TO_SAVE_DATA and MODE_PICK_FOLDER_TO_SAVE_DATAS.
     */
    public static final int MODE_COPY_FILE = 1;
    public static final int MODE_MOVE_FILE = 2;
    public static final int MODE_MULTICOPY_FILE = 4;
    public static final int MODE_MULTIMOVE_FILE = 5;
    private static final int ROOT_TAG = 0;
    private static final int CHILD_TAG = 1;
    public static final int MODE_PICK_FOLDER=3;
    public static final int MODE_PICK_FOLDER_TO_EXTRACT=8;
    public static final int MODE_PICK_FOLDER_TO_SAVE_DATA=7;
    public static final int MODE_PICK_FOLDER_TO_SAVE_DATAS=9;
    public static final int MODE_PICK_PHOTO_AUTO_UPLOAD_FOLDER = 6;
    private ListView mListFolder;
    private int method;  //MODE option
    /**
     * Server whose folders are listed; read from the "server" extra and used both to acquire the
     * session and to build PhotoStationAPI.
     */
    private QCL_Server mSelServer = null;
    private Button mButtonConfirm = null;
    /**
     * Worker running the latest LoadFile; getView starts another page only when this thread is not
     * alive, while startLoadData simply replaces it with a new thread.
     */
    protected Thread mProcessThread = null;
    private QCL_Session session = null;
    private boolean needRefresh = true;
    protected RelativeLayout nofileLayoutAll = null;
    private PhotoStationAPI mPhotoStationAPI = null;
    /**
     * Every entry loaded so far for the current folder, across pages; cleared at the start of each
     * new folder load and changed only on the main thread.
     */
    private ArrayList<QCL_MediaEntry> allList = new ArrayList<>();
    /**
     * Rows the adapter shows; after the first non-empty page it points at Constants.FOLDER_LIST
     * rather than at its own list.
     */
    private ArrayList<QCL_MediaEntry> folderList = new ArrayList<>();
    /**
     * Cancellation state checked by LoadFile; getView resets it before asking for another page, so
     * a cancelled run does not make later runs return at once.
     */
    public QBW_CommandResultController mCommandResultController = new QBW_CommandResultController();
    public QtsHttpCancelController cancelController = new QtsHttpCancelController();
    /**
     * Page buffer the worker fills; it is set to null after each query, so the next run builds a
     * new one while the main thread may still read the old.
     */
    private PhotoListData ListAllData = null;
    private ShareNowListAdapter mDataAdapter = null;
    private String sortItem = "";
    private String sortOrder = "";
    /**
     * Return code of the last query; both handlers treat 0 as success, and any other value shows
     * the error text or rolls currentPage back.
     */
    private int queryResult = 0;
    /**
     * Current folder as path segments, each a name followed by "/", e.g. ["2012/", "JUNE/"] for
     * 2012/JUNE/; the list is empty at the root.
     */
    private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<String>();
    /**
     * Path of the folder last loaded, joined from the segments; it is empty at the root, which
     * makes Back close the screen.
     */
    private String lastFolderPath = "";
    private TextView currentPathTitle = null;
    /**
     * Same joined path, split by setPath and pathEvent to lay out and read the path bar.
     */
    private String currentPath = "";
    /**
     * Same joined path, checked by the confirm button, which ignores taps while it is empty or
     * "/".
     */
    private String mUploadPath = "";
    /**
     * The counts stay -1 until a first page arrives, and allCount is their sum from page 1;
     * currentPage is the last page requested and is 0 before any load.
     */
    private int photoCount = -1, videoCount = -1, folderCount = -1, allCount = -1, currentPage = 0;
    private ProgressDialog loadingDialog = null;
    private Thread mDownloadThread = null;
    private QphotoBasePageFragment.PrepareDownloadListRunnable prepareDownload = null;
    private FrameLayout pathInfoLayout = null;
    private String keyWord = "";
    private int firstImageIdx = 0;
    private int menuType = 0;
    /**
     * Full-screen overlay shown during a whole-folder load; its empty click listener swallows taps
     * meant for the list underneath.
     */
    private RelativeLayout progressLayoutAll = null;

    /**
     * Smaller indicator shown only while a further page is being fetched.
     */
    private RelativeLayout progressLayout = null;

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceStateTmp) {
        getSupportActionBar().setTitle(R.string.selectFolder);
        Intent intent = getIntent();
        if(intent != null) {
            mSelServer = intent.getParcelableExtra("server");
            method = getIntent().getExtras().getInt("function");
        }
        initLayout();

        mProcessThread = new Thread(new LoadFile(true));
        mProcessThread.start();
        return true;
    };

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.sharenow_select_folder_activity;
    }

    @Override
    protected boolean processBackPressed(){
        return false;    // false to handle onBackPressed method
    }

    /**
     * Looks up the views and shows the full overlay at once, so the screen reads as loading until
     * the first result arrives.
     */
    private void initLayout() {
        progressLayout = (RelativeLayout) findViewById(R.id.progLayout);
        progressLayoutAll = (RelativeLayout) findViewById(R.id.progLayoutAll);
        // The no-op listener makes the overlay consume touches, so rows behind it cannot be tapped
        // while loading.
        progressLayoutAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // do nothing;
            }
        });
        if (progressLayoutAll != null) {
            progressLayoutAll.setVisibility(View.VISIBLE);
        }
        if (progressLayout != null) {
            // The page indicator stays hidden until LoadFile asks for a further page.
            progressLayout.setVisibility(View.INVISIBLE);
        }

        mListFolder = (ListView) findViewById(R.id.selectfolderlist);
        mButtonConfirm = (Button) findViewById(R.id.button_confirm);
        mButtonConfirm.setOnClickListener(confirmButtonEvent);

        nofileLayoutAll = (RelativeLayout) findViewById(R.id.noFileLayoutAll);
        // Swallows taps on the empty-folder view in the same way as on the overlay.
        nofileLayoutAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing;
            }
        });
    }

    /**
     * Dropping mDataAdapter keeps handlerUpdateUI from redrawing the old adapter; handler builds a
     * new one once the fresh load arrives.
     */
    public void refresh() {
        mDataAdapter = null;
        startLoadData(true);
    }

    @Override
    public void onBackPressed() {
        // Back goes up one folder instead of closing the screen, until the root is reached.
        backtoRoot();
    }

    /**
     * Goes up one level, not straight to the root. At the root, where lastFolderPath is empty, it
     * finishes the activity and returns true. Otherwise it drops the last segment, e.g. ["2012/",
     * "JUNE/"] becomes ["2012/"], reloads and returns false.
     */
    public boolean backtoRoot() {
        boolean isReturn = false;
        // lastFolderPath is written only after a load's query returns, so during a load it still
        // names the previous folder.
        if (lastFolderPath.isEmpty()) {
            finish();
            isReturn = true;
        } else {
            if (mLinkedCurrentFolderPath.size() > 0) {
                mLinkedCurrentFolderPath.removeLast();
            }
            refresh();
        }
        return isReturn;
    }

    /**
     * Builds a fresh adapter each time a new folder is loaded; the adapter reads the outer
     * folderList field directly, so later pages only need a redraw, not a new adapter.
     */
    private void showPhotos() {
        ShareNowListAdapter adapter = new ShareNowListAdapter(this,
                R.layout.photos_list_sub, folderList, session);
        mDataAdapter = adapter;
        if (mListFolder != null) {
            mListFolder.setAdapter(mDataAdapter);
            mListFolder.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            mListFolder.setItemsCanFocus(false);
            // Taps on folder rows open that folder through ContentOnItemClickListener.
            mListFolder.setOnItemClickListener(new ContentOnItemClickListener());
        }
    }

    /**
     * Fills the four path-bar slots from currentPath, showing at most the last three folders, with
     * the first slot holding the root or the folder above them; the image ending in _o marks the
     * slot of the current folder.
     */
    private void setPath() {
        currentPathTitle = ((TextView) findViewById(R.id.CurrentPath));
        TextView cPath2 = (TextView) findViewById(R.id.CurrentPath2);
        TextView cPath3 = (TextView) findViewById(R.id.CurrentPath3);
        TextView cPath4 = (TextView) findViewById(R.id.CurrentPath4);
        findViewById(R.id.PathView1).setBackgroundResource(R.drawable.path_01_o);
        String splitPath = new String(currentPath);
        // The leading "/" gives split a leading empty element, and split drops trailing empties,
        // so the length is one more than the folder depth: "" gives 0 elements, "2012/" gives ["",
        // "2012"], and "2012/JUNE/" gives 3 elements.
        splitPath = "/" + splitPath;
        String[] sPath = splitPath.split("/");
        // Depth 0, the root: only the first slot shows, as "/".
        if (sPath.length == 0) {
            currentPathTitle.setText("/");
            ((ImageView) findViewById(R.id.PathView1)).setImageResource(R.drawable.path_01_o);
            cPath2.setVisibility(View.INVISIBLE);
            cPath3.setVisibility(View.INVISIBLE);
            cPath4.setVisibility(View.INVISIBLE);
            findViewById(R.id.PathView2).setVisibility(View.INVISIBLE);
            findViewById(R.id.PathView3).setVisibility(View.INVISIBLE);
            findViewById(R.id.PathView4).setVisibility(View.INVISIBLE);
        } else {
            currentPathTitle.setText("/");
            switch (sPath.length) {
                case 1:// "/" or others
                    cPath2.setVisibility(View.INVISIBLE);
                    cPath3.setVisibility(View.INVISIBLE);
                    cPath4.setVisibility(View.INVISIBLE);
                    findViewById(R.id.PathView2).setVisibility(View.INVISIBLE);
                    findViewById(R.id.PathView3).setVisibility(View.INVISIBLE);
                    findViewById(R.id.PathView4).setVisibility(View.INVISIBLE);
                    ((ImageView) findViewById(R.id.PathView1))
                            .setImageResource(R.drawable.path_01_o);
                    ((ImageView) findViewById(R.id.PathView2))
                            .setImageResource(R.drawable.path_02);
                    ((ImageView) findViewById(R.id.PathView3))
                            .setImageResource(R.drawable.path_03);
                    ((ImageView) findViewById(R.id.PathView4))
                            .setImageResource(R.drawable.path_04);
                    break;
                case 2:// "/2012"
                    cPath2.setVisibility(View.VISIBLE);
                    cPath3.setVisibility(View.INVISIBLE);
                    cPath4.setVisibility(View.INVISIBLE);
                    findViewById(R.id.PathView2).setVisibility(View.VISIBLE);
                    findViewById(R.id.PathView3).setVisibility(View.INVISIBLE);
                    findViewById(R.id.PathView4).setVisibility(View.INVISIBLE);
                    ((ImageView) findViewById(R.id.PathView1)).setImageResource(R.drawable.path_01);
                    ((ImageView) findViewById(R.id.PathView2))
                            .setImageResource(R.drawable.path_02_o);
                    ((ImageView) findViewById(R.id.PathView3)).setImageResource(R.drawable.path_03);
                    ((ImageView) findViewById(R.id.PathView4)).setImageResource(R.drawable.path_04);
                    cPath2.setText(sPath[1]);
                    break;
                case 3:// "/2012/JUNE"
                    cPath2.setVisibility(View.VISIBLE);
                    cPath3.setVisibility(View.VISIBLE);
                    cPath4.setVisibility(View.INVISIBLE);
                    findViewById(R.id.PathView2).setVisibility(View.VISIBLE);
                    findViewById(R.id.PathView3).setVisibility(View.VISIBLE);
                    findViewById(R.id.PathView4).setVisibility(View.INVISIBLE);
                    ((ImageView) findViewById(R.id.PathView1)).setImageResource(R.drawable.path_01);
                    ((ImageView) findViewById(R.id.PathView2)).setImageResource(R.drawable.path_02);
                    ((ImageView) findViewById(R.id.PathView3))
                            .setImageResource(R.drawable.path_03_o);
                    ((ImageView) findViewById(R.id.PathView4)).setImageResource(R.drawable.path_04);
                    cPath2.setText(sPath[1]);
                    cPath3.setText(sPath[2]);
                    break;
                // Depth 3 or more: slots 2 to 4 hold the last three folders and the title holds
                // the element before them.
                default:// Others
                    cPath2.setVisibility(View.VISIBLE);
                    cPath3.setVisibility(View.VISIBLE);
                    cPath4.setVisibility(View.VISIBLE);
                    findViewById(R.id.PathView2).setVisibility(View.VISIBLE);
                    findViewById(R.id.PathView3).setVisibility(View.VISIBLE);
                    findViewById(R.id.PathView4).setVisibility(View.VISIBLE);
                    ((ImageView) findViewById(R.id.PathView1)).setImageResource(R.drawable.path_01);
                    ((ImageView) findViewById(R.id.PathView2)).setImageResource(R.drawable.path_02);
                    ((ImageView) findViewById(R.id.PathView3)).setImageResource(R.drawable.path_03);
                    ((ImageView) findViewById(R.id.PathView4))
                            .setImageResource(R.drawable.path_04_o);
                    // At depth 3 that element is the leading empty string, so the title falls back
                    // to "/"; for "A/B/C/D/" the array has 5 elements and the title shows A.
                    if (sPath[sPath.length - 4].equals("")) {
                        currentPathTitle.setText("/");
                    } else {
                        currentPathTitle.setText(sPath[sPath.length - 4]);
                    }
                    cPath2.setText(sPath[sPath.length - 3]);
                    cPath3.setText(sPath[sPath.length - 2]);
                    cPath4.setText(sPath[sPath.length - 1]);
                    break;
            }
            ((ImageView) findViewById(R.id.PathView1)).setOnClickListener(pathEvent);
            ((ImageView) findViewById(R.id.PathView2)).setOnClickListener(pathEvent);
            ((ImageView) findViewById(R.id.PathView3)).setOnClickListener(pathEvent);
            ((ImageView) findViewById(R.id.PathView4)).setOnClickListener(pathEvent);
        }
    }

    /**
     * Shows the full overlay and runs LoadFile on a new thread; with isNew true the folder's lists
     * are reset and page 1 is fetched, otherwise the next page is appended.
     */
    public void startLoadData(boolean isNew) {
        if (this.progressLayoutAll != null) {
            progressLayoutAll.setVisibility(View.VISIBLE);
        }
        mProcessThread = new Thread(new LoadFile(isNew));
        mProcessThread.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCOde, int resultCode, Intent data) {
        super.onActivityResult(requestCOde, resultCode, data);
    }

    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops posted list updates and pending UI messages, so a worker that finishes after
        // destroy does not reach this activity's views through them.
        if (handlerUpdateUI != null) {
            handlerUpdateUI.removeCallbacksAndMessages(null);
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    /**
     * Renders folderList rows; its overrides read the outer folderList field, not the list passed
     * to the super constructor, so reassigning folderList changes what it shows.
     */
    public class ShareNowListAdapter extends ItemListAdapter
    {
        private int FOLDER_TYPE_LAYOUT = 0;
        private int PHOTO_TYPE_LAYOUT = 1;
        private int lineNum = -1;

        public ShareNowListAdapter(Context context, int resource,
                                   ArrayList<QCL_MediaEntry> items, QCL_Session session)
        {
            super(context, resource, items, session);
        }

        @Override
        public int getItemViewType(int position) {

            // Folder entries use one row layout and every other media type uses the other; with
            // getViewTypeCount returning 2, the list recycles rows only within the same type.
            if (folderList.get(position).getMediaType().equals("folder")) {
                return FOLDER_TYPE_LAYOUT;
            } else {
                return PHOTO_TYPE_LAYOUT;
            }
        }

        @Override
        public int getViewTypeCount() {

            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A position past the end of folderList gets no view.
            if (null == folderList || (folderList != null && folderList.size() <= position)) {
                return null;
            }
            QCL_MediaEntry tmpEntry = folderList.get(position);
            FolderViewHolder folderViewHolder = null;

            // Before the first page arrives currentPage may still be 0; raising it to 1 keeps the
            // trigger arithmetic below on page 1.
            if (currentPage < 1) {
                currentPage = 1;
            }
            // Load the next page when the list nears the end of the loaded items, unless a load
            // is still running: the row can be bound again before that load raises currentPage.
            if (((currentPage * 99) - 9 == position + Constants.MEDIA_LIST.size())
                    && (allList.size() != allCount)
                    && (mProcessThread == null || !mProcessThread.isAlive())) {
                // For example, on page 1 with Constants.MEDIA_LIST empty, binding position 90 (1 *
                // 99 - 9) starts page 2, but only while allList.size() differs from allCount; the
                // reset clears any cancel so the new LoadFile does not return at once.
                mCommandResultController.reset();
                if (mProcessThread != null) {
                    mProcessThread.interrupt();
                }
                mProcessThread = new Thread(new LoadFile(false));
                mProcessThread.start();
            }

            int type = getItemViewType(position);
            // A fresh row is inflated only for folder rows, and its holder keeps the title view so
            // that recycled rows skip findViewById.
            if (convertView == null) {

                if (type == FOLDER_TYPE_LAYOUT) {
                    convertView = View.inflate(ShareNowSelectFolderActivity.this, R.layout.folder_list_sub, null);
                    folderViewHolder = new FolderViewHolder();
                    folderViewHolder.imgVideo = (ImageView) convertView.findViewById(R.id.imgVideo);
                    folderViewHolder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
                    convertView.setTag(folderViewHolder);
                }

            } else { //if (null == convertView)

                if (type == FOLDER_TYPE_LAYOUT) {
                    folderViewHolder = (FolderViewHolder) convertView.getTag();
                } else {
                    CopytoAlbumActivity.ViewHolder holder = (CopytoAlbumActivity.ViewHolder) convertView.getTag();
                }
            }


            QCL_MediaEntry folderData = tmpEntry;
            // Only folder entries get their title written.
            if (null != folderData && "folder".equals(folderData.getMediaType())) {
                folderViewHolder.txtTitle.setText(folderData.getPictureTitle());
            }
            return convertView;
        }

        @Override
        public int getCount() {
            return folderList.size();
        }

        @Override
        public Object getItem(int position) {
            return folderList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    }

    /**
     * Views of one folder row, stored as the row's tag.
     */
    public static class FolderViewHolder {
        public ImageView imgVideo = null;
        public TextView txtTitle = null;
    }

    /**
     * Fetches one page of the current folder on a worker thread and hands the result to the main
     * thread. newData chooses between a fresh folder (page 1, lists reset, finished by handler)
     * and the next page (appended, finished by handlerUpdateUI).
     */
    private class LoadFile implements Runnable {
        public boolean newData = false;

        public LoadFile(boolean newData) {
            this.newData = newData;
        }

        @Override
        public void run() {
            // A cancelled controller stops the run before any network call.
            if (mCommandResultController.isCancelled()) {
                return;
            }
            // A session is acquired for mSelServer on each run, while the API object is built once
            // and reused.
            session = QBW_SessionManager.getSingletonObject().acquireSession(mSelServer, mCommandResultController);
            if (null == mPhotoStationAPI) {
                mPhotoStationAPI = new PhotoStationAPI(ShareNowSelectFolderActivity.this, mSelServer);
            }
            if (null == ListAllData) {
                ListAllData = new PhotoListData();
            } else {
                ListAllData.clear();
            }
            Iterator<String> iterator = null;
            // Sort field and order come from the saved preference on every run, so a change
            // applies from the next load.
            int sortByIndex = QphotoListSortFunctionWrapper.getPreferenceSortByIndex(ShareNowSelectFolderActivity.this);
            int sortOrderIndex = QphotoListSortFunctionWrapper.getPreferenceSortOrder(ShareNowSelectFolderActivity.this);
            sortItem = QphotoListSortFunctionWrapper.getSortByStringByIndex(sortByIndex);
            sortOrder = QphotoListSortFunctionWrapper.getSortOrderStringByOrderIndex(sortOrderIndex);
            if (mCommandResultController.isCancelled()) {
                return;
            }
            String currentFolderString = "";
            // Joins the segments into the request path, e.g. ["2012/", "JUNE/"] gives
            // "2012/JUNE/", and the root gives "".
            iterator = mLinkedCurrentFolderPath.iterator();
            while (iterator.hasNext()) {
                currentFolderString += iterator.next();
            }

            Utils.setCurrentFolderPath(mLinkedCurrentFolderPath);
            if (currentPage < 0) {
                currentPage = 0;
            }
            // A new load always asks for page 1; a further load asks for the page after
            // currentPage and shows the small page indicator.
            if (newData) {
                currentPage = 1;
            } else {
                currentPage = currentPage + 1;
                // Views may be changed only on the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressLayout != null) {
                            progressLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });

            }

            // Links the query to mCommandResultController, so the same controller that LoadFile
            // checks can cancel it.
            cancelController.setObject(mCommandResultController);
            // The return code is kept in queryResult for the handlers, and the entries go into
            // ListAllData.
            queryResult = mPhotoStationAPI.getFolderViewListXML(ListAllData, currentFolderString + "", sortItem,
                    sortOrder, "0", currentPage, keyWord, cancelController);


            // These three paths change only after the query returns, so until then Back, the path
            // bar and the confirm button still see the previous folder.
            lastFolderPath = currentFolderString;
            currentPath = currentFolderString;
            mUploadPath = currentFolderString + "";

            // The list reads allList and folderList on the main thread, so they are changed
            // there, and the adapter is told at once, ahead of the message below that redraws
            // it. The next load fills a new ListAllData.
            final PhotoListData pageData = ListAllData;
            ListAllData = null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A new folder starts from empty lists and zero counts; a further page keeps
                    // both and appends.
                    if (newData) {
                        allList.clear();
                        photoCount = 0;
                        videoCount = 0;
                        folderCount = 0;
                        allCount = 0;
                        // On a new load this empties whatever list folderList points at, which
                        // after a first load is Constants.FOLDER_LIST itself.
                        folderList.clear();
                    }

                    // An empty page leaves the lists as they are, so a new load that finds nothing
                    // ends with the empty view.
                    if (pageData.getList().size() > 0) {
                        allList.addAll(pageData.getList());
                        // Totals are taken from page 1 only; getView compares allCount with
                        // allList.size() to stop asking for pages.
                        if (currentPage == 1) {
                            photoCount = pageData.getPhotoCount();
                            videoCount = pageData.getVideoCount();
                            folderCount = pageData.getFolderCount();
                            allCount = photoCount + videoCount + folderCount;
                        }
                        // allList, holding every page so far, is handed to Utils.toMediaList, and
                        // folderList is then pointed at the static Constants.FOLDER_LIST, so the
                        // rows come from that shared list.
                        Utils.toMediaList(allList);
                        folderList = Constants.FOLDER_LIST;
                    }
                    // The list's own adapter, as refresh clears mDataAdapter while it is shown.
                    if (mListFolder != null && mListFolder.getAdapter() instanceof ShareNowListAdapter) {
                        ((ShareNowListAdapter) mListFolder.getAdapter()).notifyDataSetChanged();
                    }
                }
            });
            // These messages are sent after the post above, to handlers on the same main looper,
            // so they run after the lists are updated.
            if (newData) {
                handler.sendEmptyMessage(0);
            } else {
                handlerUpdateUI.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Ignores taps at the root. For MODE_PICK_FOLDER_TO_SAVE_DATA and
     * MODE_PICK_FOLDER_TO_SAVE_DATAS it closes the screen, and any exception is logged and also
     * closes it.
     */
    private View.OnClickListener confirmButtonEvent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mUploadPath.isEmpty() || mUploadPath.equals("/")) {

            } else {
                try {
                    String strMUploadPath = "";
                    Intent intent = new Intent();
                    Iterator<String> iterator = mLinkedCurrentFolderPath.iterator();
                    while (iterator.hasNext()) {
                        strMUploadPath += iterator.next();
                    }
                    switch (method) {

                        case MODE_PICK_FOLDER_TO_SAVE_DATA:
                            finish();
                            break;
                        case MODE_PICK_FOLDER_TO_SAVE_DATAS:
                            ShareNowSelectFolderActivity.this.finish();
                            break;
                    }
                } catch (Exception e) {
                    DebugLog.log(e);
                    finish();
                }
            }
        }
    };

    /**
     * Opening a folder row appends its title plus "/" as a new segment and starts a fresh load;
     * taps on other rows do nothing.
     */
    class ContentOnItemClickListener implements AdapterView.OnItemClickListener {

        public ContentOnItemClickListener() {
            super();

        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            QCL_MediaEntry selItem = folderList.get(position);
            if ("folder".equals(selItem.getMediaType())) {
                mLinkedCurrentFolderPath.add(selItem.getPictureTitle() + "/");
                startLoadData(true);
            }

        }
    }

    /**
     * Finishes a further-page load on the main thread: it redraws the list and hides both
     * indicators.
     */
    private Handler handlerUpdateUI = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A failed query undoes the increment LoadFile made, so the next trigger asks for the
            // same page again; for example, a failed page 2 leaves currentPage at 1.
            if (queryResult != 0) {
                currentPage = currentPage - 1;
            }
            if (null != mDataAdapter) {
                mDataAdapter.notifyDataSetChanged();
            }
            if (progressLayoutAll != null) {
                progressLayoutAll.setVisibility(View.INVISIBLE);
            }
            if (progressLayout != null) {
                progressLayout.setVisibility(View.INVISIBLE);
            }

        }
    };

    /**
     * Finishes a new-folder load: it builds the adapter or shows the empty view, redraws the path
     * bar and hides both indicators.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (folderList.size() > 0) {
                showPhotos();
                if (nofileLayoutAll != null) {
                    nofileLayoutAll.setVisibility(View.INVISIBLE);
                }
            } else {
                if (nofileLayoutAll != null) {
                    nofileLayoutAll.setVisibility(View.VISIBLE);
                }
                TextView noFileView = (TextView) findViewById(R.id.NoSuchTypeofFileTextView);
                // With no rows, the text depends on queryResult: 0 invites the user to choose this
                // folder, and any other value shows the loading error.
                if (queryResult == 0) {
                    noFileView.setText(R.string.str_choose_this_folder);
                } else {
                    noFileView
                            .setText(R.string.str_there_was_an_error_loading_the_current_folder);
                }
            }
            setPath();
            if (progressLayoutAll != null) {
                progressLayoutAll.setVisibility(View.INVISIBLE);
            }
            if (progressLayout != null) {
                progressLayout.setVisibility(View.INVISIBLE);
            }

        }
    };

    /**
     * Moves up to the folder named by the tapped slot by removing trailing segments, then reloads.
     * pathLength is the split length from setPath, one more than the depth, and manyPath marks
     * depth 3 or more, where slots 1 to 4 sit three, two, one and zero levels above the current
     * folder.
     */
    private View.OnClickListener pathEvent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int pathId = view.getId();
            String str = new String(currentPath);
            str = "/" + str;
            String strPath[] = str.split("/");
            int pathLength = strPath.length;
            boolean manyPath = pathLength >= 4 ? true : false;

            switch (pathId) {
                case R.id.PathView1:
                    if (manyPath == true) {
                        // For example, "A/B/C/D/" (length 5) loses three segments and becomes
                        // "A/", the folder shown in the first slot.
                        mLinkedCurrentFolderPath.removeLast();
                        mLinkedCurrentFolderPath.removeLast();
                        mLinkedCurrentFolderPath.removeLast();
                        Utils.setCurrentFolderPath(mLinkedCurrentFolderPath);
                    } else {
                        // At depth 2 or less the first slot is the root, so pathLength - 1
                        // segments go; "2012/JUNE/" (length 3) loses both.
                        for (int index = 1; index < pathLength; ++index) {
                            mLinkedCurrentFolderPath.removeLast();
                        }
                    }
                    break;
                case R.id.PathView2:
                    // At depth 1 slot 2 already shows the current folder.
                    if (pathLength == 2)
                        return;
                    if (manyPath == true) {
                        mLinkedCurrentFolderPath.removeLast();
                        mLinkedCurrentFolderPath.removeLast();
                        Utils.setCurrentFolderPath(mLinkedCurrentFolderPath);
                    } else {
                        // At depth 2 slot 2 is the parent folder, so one segment goes.
                        for (int index = 2; index < pathLength; ++index) {
                            mLinkedCurrentFolderPath.removeLast();
                        }
                    }
                    break;
                case R.id.PathView3:
                    // At depth 2 slot 3 is the current folder; at depth 3 or more it is one level
                    // up.
                    if (pathLength == 3)
                        return;
                    if (manyPath == true) {
                        mLinkedCurrentFolderPath.removeLast();
                        Utils.setCurrentFolderPath(mLinkedCurrentFolderPath);
                    } else {
                        for (int index = 3; index < pathLength; ++index) {
                            mLinkedCurrentFolderPath.removeLast();
                        }
                    }
                    break;
                case R.id.PathView4:
                    // From depth 3 on, slot 4 holds the current folder, so there is nothing to
                    // reload.
                    if (pathLength == 4 || pathLength > 4)
                        return;
                    break;
            }

            // The shared path is updated and the folder reloaded as new, which also resets the
            // lists and the page count.
            Utils.setCurrentFolderPath(mLinkedCurrentFolderPath);
            startLoadData(true);
        }
    };
}
