/*
 * Shows a dialog that lists servers loaded in the background and reports the server the user taps
 * to the host activity. onViewCreated builds the list, adapter and bottom buttons, then starts an
 * AsyncGetServerList whose result fills the adapter on the main thread. The isGetServerList flag
 * records whether a load has finished, so onResume reloads only when no load has completed, and
 * onPause cancels any running load. The host gets creation and dismiss notices through
 * DialogFragmentCallback and selections through ServerSelectCallback, each only if the host
 * context implements that interface.
 */
package com.zendavel.qphoto.fragment.serverlist;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.widget.dialog.DialogFragmentCallback;
import com.zendavel.qphoto.widget.viewholder.DialogBottomButtonHolder;
import com.lanmetro.base.wrapper.adapter.QBW_ServerListAdapter;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;

public class SelectServerDialogFragment extends DialogFragment {
    public static final String ARG_PULL_REFRESH = "ALLOW_PULL_REFRESH";

    boolean mAllowPullRefresh = false;
    ListView mListView;
    QBW_ServerListAdapter mServerListAdapter;
    QBW_ServerController mServerController;
    AsyncGetServerList mTask;
    ServerSelectCallback mServerCallback;

    boolean isGetServerList = false;
    DialogBottomButtonHolder mBottomBtns;

    DialogFragmentCallback mCallback;

    /**
     * Implemented by the host activity to learn which server was tapped; the dialog does not
     * dismiss itself after a selection.
     */
    public interface ServerSelectCallback {
        void OnServerSelect(QCL_Server server);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both callbacks are optional. A host that implements neither still gets a working list,
        // but taps and lifecycle notices reach no one.
        if (context instanceof DialogFragmentCallback) {
            mCallback = (DialogFragmentCallback) context;
        }
        if (context instanceof ServerSelectCallback) {
            mServerCallback = (ServerSelectCallback) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_server_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        mListView = (ListView) view.findViewById(R.id.fragment_base_listview);

        // The adapter starts with no servers; the background task fills it later through
        // resetServerList.
        mServerListAdapter = new QBW_ServerListAdapter(getActivity(), 3, null);
        mListView.setAdapter(mServerListAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);

        mServerController = new QBW_ServerController(getActivity().getApplicationContext());

        mBottomBtns = new DialogBottomButtonHolder(view.findViewById(R.id.dialogBtnRegion));

        mBottomBtns.setStyle(2);
        // Only the negative button gets a listener here. It closes the dialog, which then passes
        // through onDismiss and notifies the host.
        mBottomBtns.negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //cancel
                dismiss();
            }
        });

        String title = getString(R.string.str_please_select_the_nas);
        if( title != null ){
            getDialog().setTitle(title);
        }else{
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        // Starts the first load. prepareServerList cancels any running task first, so at most one
        // load is live.
        prepareServerList();

        // Tells the host the dialog's views exist, after the load has already been started.
        if( mCallback != null ) {
            mCallback.onDialogFragmentCreated();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Fires on every dismissal, including the one from the cancel button.
        if( mCallback != null ) {
            mCallback.OnDialogFragmentDismiss();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the host reference here stops later dialog notices from reaching it.
        mCallback = null;
    }

    /**
     * Cancels any running load, then starts a fresh one. After the first block mTask is always
     * null, so the second check always passes.
     */
    private void prepareServerList() {
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }

        if (mTask == null) {
            mTask = new AsyncGetServerList();
            mTask.execute();
        }

    }

    /**
     * Runs getServerList off the main thread and hands the list to the adapter on it. onPreExecute
     * clears isGetServerList and onPostExecute sets it, so a cancelled task leaves the flag false
     * and the next onResume reloads.
     */
    class AsyncGetServerList extends AsyncTask<Void, Void, ArrayList<QCL_Server>> {
        @Override
        protected void onPreExecute() {
            isGetServerList = false;
        }

        @Override
        protected ArrayList<QCL_Server> doInBackground(Void... voids) {
            return mServerController.getServerList();
        }

        @Override
        protected void onPostExecute(ArrayList<QCL_Server> qcl_servers) {
            mServerListAdapter.resetServerList(qcl_servers, true);
            isGetServerList = true;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Reads the item through mListView rather than the adapterView argument. A null item
            // is ignored.
            QCL_Server server = (QCL_Server) mListView.getItemAtPosition(i);
            if (server != null) {
                if(mServerCallback != null){
                    mServerCallback.OnServerSelect(server);
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // The flag is true only after a load completed. A load cancelled in onPause leaves it
        // false, so returning to the dialog tries again.
        if (!isGetServerList) {
            prepareServerList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // cancel(true) may interrupt the background thread. A cancelled AsyncTask runs onCancelled
        // instead of onPostExecute, so the adapter keeps its previous contents.
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }
    }
}
