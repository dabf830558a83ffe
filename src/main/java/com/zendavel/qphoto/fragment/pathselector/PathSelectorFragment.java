/*
 * Shows a dialog that lets the user browse a provider's folder tree one level at a time and return
 * the chosen real path. The current location is a linked list of PathContainer entries:
 * prepareFolderPath seeds it from the provider's default path, and each click either appends an
 * entry or drops the last one, after which onPathChange lists the new level. Provider calls run on
 * a background loader thread whose results are posted to mProgressHandler's thread, where a
 * superseded loader is ignored and updateUI refreshes the adapter, path label and buttons.
 * Confirming or adding a folder sends a path to the Handler given in the constructor.
 */
package com.zendavel.qphoto.fragment.pathselector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zendavel.qphoto.R;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class PathSelectorFragment extends DialogFragment {
    public static final int MODE_SELECT_UPLOAD_PATH = 0 ;
    private int mMode = MODE_SELECT_UPLOAD_PATH;

    private ListView mListView = null ;
    private String currentDisplayPath = "";
    private String currentRealPath ="";
    private Button mConfirmButton = null;
    private ImageView mAddFodlerButton = null ;

    private RelativeLayout mProgressLayout = null;
    private TextView mPathTextView = null ;
    private PathSelectorApadter mFolderAdapter = null;
    /**
     * Loader currently listing folders; while it is non-null, list clicks are ignored, and each
     * finished loader is compared with it so superseded results are dropped.
     */
    Thread mThread = null;

    Handler resultHandler = null;
    private Runnable mCustomAddFolderEvent = null;

    private  PathProviderInterface mPathProvider = null ;
    /**
     * Entries from the root down to the current folder; its size is the depth, and getPath joins
     * its entries.
     */
    private LinkedList<PathContainer> mLinkedCurrentFolderPath = null ;
    /**
     * Folders at the current level, without the ".." row.
     */
    private ArrayList<PathContainer> mCurrentPathFolderList = null;
    /**
     * When true, the confirm button also shows at depth 0.
     */
    private  boolean UploadAtRootPath = false;
    private static final int ROOT_TAG = 0 ;
    private static final int CHILD_TAG = 1 ;
    /**
     * Bound to the looper of the thread that creates the fragment; a what of CHILD_TAG shows the
     * progress layout, and any other value, such as the 2 sent after a listing, hides it.
     */
    Handler mProgressHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CHILD_TAG) {
                mProgressLayout.setVisibility(View.VISIBLE);
            } else {
                mProgressLayout.setVisibility(View.GONE);
            }
        }
    };

    /**
     * The Handler receives results as Message.obj strings; the action value is only stored in
     * mMode.
     */
    public PathSelectorFragment(int action, PathProviderInterface mPathProvider, Handler result) {
        mMode = action;
        this.mPathProvider = mPathProvider;
        this.resultHandler = result;
    }

    private View.OnClickListener confirmButtonEvent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Sends the joined real path of the current location, then closes the selector.
            Message msg = Message.obtain();
            msg.obj =  getPath(true);
            resultHandler.sendMessage(msg);
            getDialog().dismiss();
        }
    };

    private View.OnClickListener backEvent = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(mPathProvider !=null)
            {
                // Hands the current real path to the provider's confirm callback without closing
                // the dialog or notifying the result Handler.
                mPathProvider.confirmPathSelected(getPath(true));
            }
        }
    };

    private View.OnClickListener enterAddFolderEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    private View.OnClickListener enterAddFolderEventQphoto = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Asks for a new folder name and, on OK, sends the current real path plus that name as
            // the result; nothing is created through the provider.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            final EditText et = new EditText(getActivity());
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            et.setLayoutParams(lp);
            et.setSingleLine(true);
            et.setHint(R.string.str_enter_to_create_new_folder);
            builder.setTitle(R.string.new_a_folder)
                    .setMessage(R.string.folder_name)
                    .setView(et)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String value = et.getText().toString();
                            // Empty input sends nothing; otherwise the name gets a trailing slash,
                            // so a current path of "homes/bob/" and the name "trip" give
                            // "homes/bob/trip/".
                            if(value.isEmpty()){return;}
                            if(!value.endsWith("/")){value+="/";}

                            Message msg = Message.obtain();

                            msg.obj =  getPath(true)+value;
                            resultHandler.sendMessage(msg);

                            // Closes the selector itself, not just the name prompt.
                            getDialog().dismiss();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
            et.requestFocus();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Created here so the adapter exists before onViewCreated attaches it to the list.
        mFolderAdapter = new PathSelectorApadter(activity);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate( R.layout.hd_upload_folder_selector, container ,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUIComponenet(view);
        // Loads only when no listing exists; onResume repeats the check, and resetPathInfo clears
        // the lists so the next showing reloads from the default path.
        if(mCurrentPathFolderList == null) {
            prepareFolderPath();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mCurrentPathFolderList == null) {
            prepareFolderPath();
        }
    }

    void initUIComponenet(View view)
    {
        View mBackButton = view.findViewById(R.id.backButton);
        mBackButton.setOnClickListener( backEvent );

        mListView = (ListView) view.findViewById(R.id.UploadFolderListView);
        mListView.setAdapter( mFolderAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mThread != null) { //Listing still loading
                    return;
                }
                if (position == 0 && getFolderDepth() != 0) { //Up level entry
                    backToUpperLevel();
                }else{
                    // Below the root the ".." row takes position 0, so folder indexes shift by
                    // one: at depth 2, position 3 maps to list entry 2.
                    mLinkedCurrentFolderPath.add( mCurrentPathFolderList.get(getFolderDepth() ==0 ? position : position -1)   );
                    onPathChange();
                }
            }
        });

        mConfirmButton = (Button) view.findViewById(R.id.UploadPathConfirmButton);
        mConfirmButton.setOnClickListener( confirmButtonEvent );

        View mCancelButton = view.findViewById(R.id.CancelButton);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        mAddFodlerButton = (ImageView) view.findViewById(R.id.imageView_AddFolderButton);

        mAddFodlerButton.setOnClickListener( enterAddFolderEventQphoto );

        mProgressLayout = (RelativeLayout) view.findViewById(R.id.folder_lsit_progress_layout);
        mPathTextView = (TextView) view.findViewById(R.id.IDTV_CURRENT_FOLDER);

        // Not cancelable, so a touch outside does not close it; the buttons dismiss it.
        getDialog().setTitle( R.string.selectFolder );

        getDialog().setCancelable(false);

        // Every key is consumed; releasing Back climbs one level and never closes the dialog, even
        // at the root.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                DebugLog.log("onKey keycode:"+keyCode + " KeyEvent action"+event.getAction());
                if ( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    backToUpperLevel();
                }
                // Consume all key events
                return true;
            }
        });
    }

    private void backToUpperLevel()
    {
        // At depth 0 nothing happens; otherwise the last entry is dropped and the parent level is
        // listed.
        final int depth = getFolderDepth();
        if( depth != 0 )
        {
            if(depth >0) {
                mLinkedCurrentFolderPath.removeLast();
                onPathChange();
            }
        }
    }

    /**
     * Has no effect before initUIComponenet finds the button, and updateUI overwrites the
     * visibility on every refresh.
     */
    public void enableAddFolder(boolean enable ) {
        if(mAddFodlerButton!=null)
            mAddFodlerButton.setVisibility( enable ? View.VISIBLE:View.INVISIBLE );
    }

    public void enableCustomAddFolder(boolean enable ) {
        if(mAddFodlerButton!=null)
            mAddFodlerButton.setVisibility( enable ? View.VISIBLE:View.INVISIBLE );
    }

    public void enableUploadAtRootPath(boolean enable) {
        UploadAtRootPath = enable;
    }

    /**
     * Resets the location and the listing, then loads the default path and its folders on a new
     * loader thread.
     */
    private void prepareFolderPath() {
        //init data
        if( mCurrentPathFolderList == null)
        {
            mCurrentPathFolderList = new ArrayList<PathContainer>();
        }else
        {
            mCurrentPathFolderList.clear();
        }


        if( mLinkedCurrentFolderPath == null){
            mLinkedCurrentFolderPath = new LinkedList<PathContainer>();
        }else
        {
            mLinkedCurrentFolderPath.clear();
        }


        //get default path
        if( mPathProvider != null){

            // Interrupting only signals the old thread; if it still finishes, its result is
            // discarded by the loader check when posted.
            if( mThread != null )
            {
                mThread.interrupt();
                mThread = null ;
            }

            mThread = new Thread( new Runnable() {
                @Override
                public void run() {
                    mProgressHandler.sendEmptyMessage(CHILD_TAG);
                    final ArrayList<PathContainer> defaultPath = new ArrayList<PathContainer>();
                    // Copied so that later provider calls, which may clear and reuse the list they
                    // returned as UploadPathProvider does, cannot change these results.
                    defaultPath.addAll(mPathProvider.getDefaultFolderPath() );
                    final ArrayList<PathContainer> folders = new ArrayList<PathContainer>();
                    // An empty default path means starting from the root listing.
                    if( defaultPath.size()>0)
                    {
                        ArrayList<PathContainer> defaultFolder = new ArrayList<PathContainer>();
                        defaultFolder.addAll( defaultPath );
                        folders.addAll(mPathProvider.getPathFolder(defaultFolder));
                    }else{
                        folders.addAll(mPathProvider.getRootPathFolder());
                    }

                    // The results are applied on the main thread, where updateUI refreshes the
                    // list and the hide message follows; a loader that was replaced is ignored.
                    final Thread loader = Thread.currentThread();
                    mProgressHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mThread != loader) {
                                return;
                            }
                            mThread = null;
                            // The default entries become the location, so a one-entry default path
                            // opens the dialog at depth 1 with the ".." row shown.
                            mLinkedCurrentFolderPath.addAll(defaultPath);
                            currentDisplayPath = getPath(false);
                            mCurrentPathFolderList.addAll(folders);
                            updateUI();
                            mProgressHandler.sendEmptyMessage(2);
                        }
                    });
                }
            } );

            mThread.start();
        }

    }

    /**
     * Refreshes on the UI thread only while an activity is attached; at depth 0 the ".." row and
     * the add-folder button are hidden and confirm follows enableUploadAtRootPath, while deeper
     * levels show all three.
     */
    private void updateUI()
    {
        if(getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mFolderAdapter.notifyDataSetChanged();

                    setPath(currentDisplayPath);
                    if (getFolderDepth() == 0) {
                        mFolderAdapter.setFolderList(mCurrentPathFolderList, false);
                        mConfirmButton.setVisibility(UploadAtRootPath ? View.VISIBLE : View.GONE);
                        enableAddFolder(false);
                    } else {
                        mFolderAdapter.setFolderList(mCurrentPathFolderList, true);
                        mConfirmButton.setVisibility(View.VISIBLE);
                        enableAddFolder(true);
                    }
                }
            });

        }
    }

    private void setPath(String path)
    {
        // Shown with a leading slash, so an empty display path reads as "/".
        mPathTextView.setText( "/"+path);
    }

    /**
     * Joins real or display parts and adds a slash after any part that lacks one: real parts
     * "homes/bob/" and "trip" give "homes/bob/trip/". The ternary calls next() once per pass; an
     * empty location gives "" and a null one gives "/".
     */
    private String getPath(boolean isRealPath)
    {
        String path = "";
        if (mLinkedCurrentFolderPath != null) {
            for (Iterator<PathContainer> mIterator = mLinkedCurrentFolderPath.iterator(); mIterator.hasNext(); ) {
                path += isRealPath ?  mIterator.next().realPath :mIterator.next().displayPath ;
                if (!path.endsWith("/")) {
                    path += "/";
                }
            }
        }else{
            path = "/";
        }

        return path;
    }

    private int getFolderDepth() {
        // A null location counts as depth 0.
        return mLinkedCurrentFolderPath !=null ?mLinkedCurrentFolderPath.size():0 ;
    }

    private void onPathChange()
    {
        if( mPathProvider != null){

            if( mThread != null )
            {
                mThread.interrupt();
                mThread = null ;
            }

            // The location and its display path are captured here, so the loader works on a copy
            // and the label matches the listing it belongs to.
            final ArrayList<PathContainer> defaultFolder = new ArrayList<PathContainer>();
            defaultFolder.addAll( mLinkedCurrentFolderPath );
            final String displayPath = getPath(false);
            mThread = new Thread( new Runnable() {
                @Override
                public void run() {
                    mProgressHandler.sendEmptyMessage(CHILD_TAG);

                    final ArrayList<PathContainer> folders = new ArrayList<PathContainer>();
                    // An empty location lists the root folders.
                    if( defaultFolder.size() != 0 )
                    {
                        folders.addAll(mPathProvider.getPathFolder( defaultFolder ));

                    }else
                    {
                        folders.addAll(mPathProvider.getRootPathFolder());
                    }
                    final Thread loader = Thread.currentThread();
                    mProgressHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mThread != loader) {
                                return;
                            }
                            mThread = null;
                            currentDisplayPath = displayPath;
                            // The list is replaced only here on the handler thread, so the adapter
                            // never sees a half-filled level.
                            mCurrentPathFolderList.clear();
                            mCurrentPathFolderList.addAll(folders);
                            updateUI();
                            mProgressHandler.sendEmptyMessage(2);
                        }
                    });
                }
            } );

            mThread.start();
        }
    }

    /**
     * Nulling both lists makes the next onViewCreated or onResume call prepareFolderPath again.
     */
    public void resetPathInfo() {
        mLinkedCurrentFolderPath = null;
        mCurrentPathFolderList = null;
    }
}
