/*
 * Lists servers in an embedded fragment, loads them in the background, and can let the user pull
 * to refresh. newInstance stores the pull-refresh choice in the arguments. onAttach reads that
 * choice and picks the selection listener, trying the parent fragment first and then the activity.
 * onViewCreated wires up the list and the swipe layout. onResume starts a load unless one has
 * completed, onPause cancels it, and each refresh cancels the running task before starting
 * another. The swipe spinner is cleared when a load finishes or is cancelled.
 */
package com.zendavel.qphoto.fragment.serverlist;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zendavel.qphoto.R;
import com.lanmetro.base.wrapper.adapter.QBW_ServerListAdapter;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;

public class ServerListFragment extends Fragment {
    public static final String ARG_PULL_REFRESH = "ALLOW_PULL_REFRESH";

    boolean mAllowPullRefresh = false;
    ListView mListView;
    QBW_ServerListAdapter mServerListAdapter;
    QBW_ServerController mServerController;
    AsyncGetServerList mTask;
    SwipeRefreshLayout mSwipeRefresh;

    boolean isGetServerList = false;

    /**
     * Package-private, so only types in this package can implement it. A parent fragment that
     * implements it wins over the activity.
     */
    interface ServerSelectCallback {
        void OnServerSelect(QCL_Server server);
    }

    ServerSelectCallback mCallback;

    /**
     * Passes the option through the fragment arguments, which Android keeps when it recreates the
     * fragment.
     */
    public static ServerListFragment newInstance(boolean enablePullRefresh) {
        ServerListFragment instance = new ServerListFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_PULL_REFRESH, enablePullRefresh);
        instance.setArguments(bundle);

        return instance;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle args = getArguments();
        // A fragment made without newInstance has no arguments, so pull refresh stays off.
        if (args != null) {
            mAllowPullRefresh = args.getBoolean(ARG_PULL_REFRESH);
        }

        // getParentFragment returns null when the fragment sits directly in an activity.
        // instanceof on null is false, so the activity check is used instead.
        if( getParentFragment() instanceof ServerSelectCallback ){
            mCallback = (ServerSelectCallback) getParentFragment();
        }else if( context instanceof ServerSelectCallback ){
            mCallback = (ServerSelectCallback) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_view_base, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mListView = (ListView) view.findViewById(R.id.fragment_base_listview);

        mServerListAdapter = new QBW_ServerListAdapter(getActivity(), 3, null);
        mListView.setAdapter(mServerListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items that are not servers, and taps made while no listener is set, are ignored.
                Object item = parent.getItemAtPosition(position);
                if (mCallback != null && item instanceof QCL_Server) {
                    mCallback.OnServerSelect((QCL_Server) item);
                }
            }
        });

        mServerController = new QBW_ServerController(getActivity().getApplicationContext());

        mSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // With pull refresh off the layout ignores swipe gestures, so loads come only from
        // onResume.
        mSwipeRefresh.setEnabled(mAllowPullRefresh);
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull starts a new load and cancels any load in progress.
                prepareServerList();
            }
        });
    }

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
     * onPreExecute clears the flag. onPostExecute stops the spinner, fills the adapter and sets
     * the flag. onCancelled only stops the spinner and leaves the flag false.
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
            // Stops the pull-to-refresh spinner if a gesture started it.
            if( mSwipeRefresh.isRefreshing()){
                mSwipeRefresh.setRefreshing(false);
            }

            mServerListAdapter.resetServerList(qcl_servers, true);
            isGetServerList = true;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if( mSwipeRefresh.isRefreshing()){
                mSwipeRefresh.setRefreshing(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads whenever no load has completed, including after onPause cancelled one.
        if (!isGetServerList) {
            prepareServerList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling makes onCancelled run instead of onPostExecute, so the adapter keeps its
        // previous list.
        if (mTask != null) {
            mTask.cancel(true);
            mTask = null;
        }
    }
}
