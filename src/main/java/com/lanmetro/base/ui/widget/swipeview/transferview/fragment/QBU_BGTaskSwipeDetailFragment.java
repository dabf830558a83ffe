/*
 * Keeps task rows in groups and shows them as one flat RecyclerView list of group headers followed
 * by their rows. The page adds groups and rows with addGroupParent and addGroupChild, then calls
 * notifyDataSetChanged, which rebuilds mRows, the list the adapter reads. Later status and
 * progress changes edit the stored row in place through updateGroupChild, and only appear once
 * notifyItemChanged rebinds that row. Binding turns each status code into a default text, colour
 * and main button. Before they are shown, the text and colour pass through the page's
 * OnTransferStatusChangeCallback, or through this class's own pass-through methods. Button taps go
 * to the action listener with the row's data object.
 */
package com.lanmetro.base.ui.widget.swipeview.transferview.fragment;

import android.content.res.Configuration;
import android.graphics.Color;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermission;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_BGTaskStatus;

import java.util.ArrayList;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Task list page: groups of task rows under a title, each row with its name, date, NAS, path,
 * status, progress and the actions its status allows. The page fills the groups, then calls
 * notifyDataSetChanged; status and progress changes go through updateGroupChild and
 * notifyItemChanged.
 */
public abstract class QBU_BGTaskSwipeDetailFragment extends QBU_BaseBGTask_SwipeDetailFragment
        implements QBU_BaseBGTask_SwipeDetailFragment.OnTransferStatusChangeCallback {

    /**
     * These action codes are the values this class sends to
     * QBU_TransferActionNotifyListenerV2.actionExecuted.
     */
    private static final int ACTION_START = 1;
    private static final int ACTION_STOP = 2;
    private static final int ACTION_RETRY = 3;
    private static final int ACTION_REMOVE = 5;
    private static final int ACTION_OPEN = 7;

    private static class GroupItem {
        int groupId;
        String title;
        ArrayList<ChildItem> children = new ArrayList<>();
    }

    /**
     * statusItem is built from status and data through OnAcquireUIStatusItem and is rebuilt when
     * the status changes.
     */
    private static class ChildItem {
        int uid;
        String name, date, nas, path;
        int status, progress;
        long transferred, total;
        float speed;
        Object data;
        QBU_BGTaskStatus statusItem;
    }

    /**
     * This is the model that the add, update and clear methods change; the adapter never reads it
     * directly.
     */
    private final ArrayList<GroupItem> mGroups = new ArrayList<>();
    /** The rows on screen: group items and child items in display order. */
    private final ArrayList<Object> mRows = new ArrayList<>();
    private final TaskAdapter mAdapter = new TaskAdapter();
    private RecyclerView mRecyclerView = null;
    private TextView mBottomText = null;
    private QBU_DynamicPermission mDynamicPermission = null;

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_bgtask_swipe_detail;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        // These views must exist in qbu_bgtask_swipe_detail. Every public method that touches
        // mRecyclerView or mBottomText assumes init has already run.
        mRecyclerView = rootView.findViewById(R.id.qbu_bgtask_list);
        mBottomText = rootView.findViewById(R.id.qbu_bgtask_bottom_text);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(mAdapter);
        return true;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }

    /**
     * With stable ids a row keeps its task uid as id, so updated rows are rebound in place.
     */
    public void setUseStableID(boolean useStableId) {
        // The flag can only change while the adapter has no observers.
        mRecyclerView.setAdapter(null);
        mAdapter.setHasStableIds(useStableId);
        mRecyclerView.setAdapter(mAdapter);
    }

    public void addGroupParent(String title, int groupId) {
        GroupItem group = new GroupItem();
        group.groupId = groupId;
        group.title = title;
        // Group ids are not checked for duplicates. addGroupChild and findChild both stop at the
        // first group with a matching id, so rows never reach a later group with the same id.
        mGroups.add(group);
    }

    public void addGroupChild(int groupId, int uid, String name, String date, String nas, String path, int status,
                              int progress, long transferred, long total, float speed, Object data) {
        // A groupId with no matching group drops the row without any sign.
        for (GroupItem group : mGroups) {
            if (group.groupId == groupId) {
                ChildItem child = new ChildItem();
                child.uid = uid;
                child.name = name;
                child.date = date;
                child.nas = nas;
                child.path = path;
                child.status = status;
                child.progress = progress;
                child.transferred = transferred;
                child.total = total;
                child.speed = speed;
                child.data = data;
                // The status item comes from an overridable hook, so a subclass can attach the
                // action that decides between the download and upload text.
                child.statusItem = OnAcquireUIStatusItem(status, data);
                group.children.add(child);
                return;
            }
        }
    }

    /**
     * A new status rebuilds the row's status item; the page may also ask for a rebuild when the
     * status is unchanged. Unknown group or uid is ignored.
     */
    public void updateGroupChild(int groupId, int uid, int status) {
        ChildItem child = findChild(groupId, uid);
        if (child == null) {
            return;
        }
        // When the status is unchanged, the item is rebuilt only if checkShouldRecreateStatusItem
        // says so, which by default it never does.
        if (child.status != status || checkShouldRecreateStatusItem(status, child.statusItem, child.data)) {
            child.statusItem = OnAcquireUIStatusItem(status, child.data);
        }
        child.status = status;
    }

    public void updateGroupChild(int groupId, int uid, int status, int progress, long transferred, long total, float speed) {
        // The status is applied first, so the status item is current before the progress numbers
        // change. Neither overload tells the adapter; the caller must call notifyItemChanged
        // afterwards.
        updateGroupChild(groupId, uid, status);
        ChildItem child = findChild(groupId, uid);
        if (child != null) {
            child.progress = progress;
            child.transferred = transferred;
            child.total = total;
            child.speed = speed;
        }
    }

    /**
     * Rebinds the row of the task with this uid.
     */
    public void notifyItemChanged(int uid) {
        // Every row is scanned, so if one uid appears in several groups, all of those rows are
        // rebound. mRows changes only in notifyDataSetChanged, so a row added since then is not
        // found.
        for (int i = 0; i < mRows.size(); i++) {
            if (mRows.get(i) instanceof ChildItem && ((ChildItem) mRows.get(i)).uid == uid) {
                mAdapter.notifyItemChanged(i);
            }
        }
    }

    public void clearAllData() {
        // Only the model is emptied. The rows on screen stay until notifyDataSetChanged rebuilds
        // mRows.
        mGroups.clear();
    }

    public void notifyDataSetChanged() {
        // The list is flattened in order. For example, group A with two rows and group B with one
        // row give [A, a1, a2, B, b1] at positions 0 to 4.
        mRows.clear();
        for (GroupItem group : mGroups) {
            mRows.add(group);
            mRows.addAll(group.children);
        }
        mAdapter.notifyDataSetChanged();
    }

    public void setBottomText(String text) {
        mBottomText.setText(text);
    }

    /**
     * Asks for the permissions of the given QBU_DynamicPermission types; the callback hears the
     * answer.
     */
    public void checkPermission(QBU_DynamicPermissionCallback callback, int... permissionTypes) {
        // The varargs ints are boxed into the list type that QBU_DynamicPermission.checkPermission
        // takes.
        ArrayList<Integer> types = new ArrayList<>();
        for (int type : permissionTypes) {
            types.add(type);
        }
        // Each call replaces the previous helper, so system results are forwarded only to the most
        // recent request and its callback.
        mDynamicPermission = new QBU_DynamicPermission(this, callback);
        mDynamicPermission.checkPermission(types);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mDynamicPermission != null) {
            // If checkPermission has never run, the base class handles the result alone.
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, mDynamicPermission);
        }
    }

    protected QBU_BGTaskStatus OnAcquireUIStatusItem(int status, Object data) {
        // By default every row gets action 1 (other), so a running task shows the uploading text
        // unless a subclass returns action 4.
        return new QBU_BGTaskStatus(1, status);
    }

    protected boolean checkShouldRecreateStatusItem(int status, QBU_BGTaskStatus statusItem, Object data) {
        return false;
    }

    @Override
    public int OnAcquireStatusColor(int defaultColor, int status, QBU_BGTaskStatus statusItem) {
        // These two defaults return the given value unchanged. They are used when no
        // mTransferStatusResponseInterface is set.
        return defaultColor;
    }

    @Override
    public String OnAcquireStatusString(String defaultString, int status, QBU_BGTaskStatus statusItem, Object data) {
        return defaultString;
    }

    private ChildItem findChild(int groupId, int uid) {
        // The first row with a matching uid in the first matching group wins.
        for (GroupItem group : mGroups) {
            if (group.groupId == groupId) {
                for (ChildItem child : group.children) {
                    if (child.uid == uid) {
                        return child;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The default text of a status code; a running task shows its percentage and speed.
     */
    private String getDefaultStatusString(ChildItem child) {
        // For status 3 with action 4, progress 42 and speed 1536, the text is the downloading
        // label, then " 42%", then a space, the formatted size of 1536 bytes and "/s". The speed
        // is cast to long, and a speed of 0 or less adds nothing.
        switch (child.status) {
            case 1:
                return getString(R.string.qbu_bgtask_status_completed);
            case 2:
                return getString(R.string.qbu_bgtask_status_waiting);
            case 3:
                String text = getString(child.statusItem != null && child.statusItem.action == 4
                        ? R.string.qbu_bgtask_status_downloading : R.string.qbu_bgtask_status_uploading)
                        + " " + child.progress + "%";
                if (child.speed > 0) {
                    text += " " + Formatter.formatFileSize(getActivity(), (long) child.speed) + "/s";
                }
                return text;
            case 5:
                return getString(R.string.qbu_bgtask_status_stopped);
            case 8:
                return getString(R.string.qbu_bgtask_status_login_failed);
            case 10:
                return getString(R.string.qbu_bgtask_status_waiting_for_wifi);
            case 12:
                return getString(R.string.qbu_bgtask_status_certificate);
            case 14:
            case 23:
                return getString(R.string.qbu_bgtask_status_no_space);
            case 15:
                return getString(R.string.qbu_bgtask_status_file_not_found);
            case 16:
                return getString(R.string.qbu_bgtask_status_no_network);
            case 22:
            case 24:
            case 26:
                return getString(R.string.qbu_bgtask_status_processing);
            case 27:
                return getString(R.string.qbu_bgtask_status_no_permission);
            // Status 0 shows empty text. Any code not listed above shows the failed label.
            case 0:
                return "";
            default:
                return getString(R.string.qbu_bgtask_status_failed);
        }
    }

    /**
     * Status 1 has its own colour, the queued and running codes 2, 3, 22, 24 and 26 share one, 5
     * has its own, and every other code gets the last.
     */
    private static int getDefaultStatusColor(int status) {
        switch (status) {
            case 1:
                return Color.rgb(0x2E, 0x7D, 0x32);
            case 2:
            case 3:
            case 22:
            case 24:
            case 26:
                return Color.rgb(0x15, 0x65, 0xC0);
            case 5:
                return Color.rgb(0x61, 0x61, 0x61);
            default:
                return Color.rgb(0xC6, 0x28, 0x28);
        }
    }

    /**
     * The action of a row's main button: stop while queued or running, start when stopped, none
     * when done, retry after a failure.
     */
    private static int getMainAction(int status) {
        // The codes grouped here match those in getDefaultStatusColor. A return of 0 means no
        // button, and the binding hides it.
        switch (status) {
            case 2:
            case 3:
            case 22:
            case 24:
            case 26:
                return ACTION_STOP;
            case 5:
                return ACTION_START;
            case 1:
                return 0;
            default:
                return ACTION_RETRY;
        }
    }

    private void notifyAction(int action, Object data) {
        // With no listener set, taps do nothing. This class calls only actionExecuted.
        if (mTransferActionNotifyListener != null) {
            mTransferActionNotifyListener.actionExecuted(action, data);
        }
    }

    private static class GroupHolder extends RecyclerView.ViewHolder {
        TextView title;

        GroupHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.qbu_bgtask_group_title);
        }
    }

    /**
     * Each view is found once per inflation, so binding a recycled holder does not search the
     * layout again.
     */
    private static class ChildHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView name, info, status;
        ProgressBar progress;
        Button mainAction, remove;

        ChildHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.qbu_bgtask_thumbnail);
            name = itemView.findViewById(R.id.qbu_bgtask_name);
            info = itemView.findViewById(R.id.qbu_bgtask_info);
            status = itemView.findViewById(R.id.qbu_bgtask_status);
            progress = itemView.findViewById(R.id.qbu_bgtask_progress);
            mainAction = itemView.findViewById(R.id.qbu_bgtask_main_action);
            remove = itemView.findViewById(R.id.qbu_bgtask_remove);
        }
    }

    private class TaskAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return mRows.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is a group header and 1 is a task row. onCreateViewHolder uses the same two
            // numbers.
            return (mRows.get(position) instanceof GroupItem) ? 0 : 1;
        }

        @Override
        public long getItemId(int position) {
            Object row = mRows.get(position);
            // Ids are read only when stable ids are on. A header uses its groupId and a row uses
            // its uid, both from the same number range.
            return (row instanceof GroupItem) ? ((GroupItem) row).groupId : ((ChildItem) row).uid;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == 0) {
                return new GroupHolder(inflater.inflate(R.layout.qbu_bgtask_group_item, parent, false));
            }
            return new ChildHolder(inflater.inflate(R.layout.qbu_bgtask_child_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Object row = mRows.get(position);
            if (holder instanceof GroupHolder) {
                ((GroupHolder) holder).title.setText(((GroupItem) row).title);
                return;
            }
            final ChildItem child = (ChildItem) row;
            ChildHolder childHolder = (ChildHolder) holder;
            // When the page gives no callback, this fragment's pass-through methods keep the
            // default text and colour.
            OnTransferStatusChangeCallback statusCallback = (mTransferStatusResponseInterface != null)
                    ? mTransferStatusResponseInterface : QBU_BGTaskSwipeDetailFragment.this;
            childHolder.name.setText(child.name);
            // Date, NAS and path are joined with two spaces, skipping null or empty parts. For
            // example, a date of "D", a null NAS and a path of "/p" give "D  /p". A null date
            // gives no leading spaces, because the separator is added only when text is already
            // present.
            StringBuilder info = new StringBuilder(child.date != null ? child.date : "");
            for (String part : new String[]{child.nas, child.path}) {
                if (part != null && !part.isEmpty()) {
                    info.append(info.length() > 0 ? "  " : "").append(part);
                }
            }
            childHolder.info.setText(info.toString());
            childHolder.status.setText(statusCallback.OnAcquireStatusString(
                    getDefaultStatusString(child), child.status, child.statusItem, child.data));
            childHolder.status.setTextColor(statusCallback.OnAcquireStatusColor(
                    getDefaultStatusColor(child.status), child.status, child.statusItem));
            // The bar shows only while the status is 3, but its value is set every time so it is
            // correct when it appears.
            childHolder.progress.setVisibility(child.status == 3 ? View.VISIBLE : View.GONE);
            childHolder.progress.setProgress(child.progress);

            // The action is final so the click lambda captures the value worked out for this bind.
            final int mainAction = getMainAction(child.status);
            childHolder.mainAction.setVisibility(mainAction != 0 ? View.VISIBLE : View.GONE);
            // Any action other than stop or start uses the retry text. A hidden button (action 0)
            // also falls here, harmlessly.
            childHolder.mainAction.setText(mainAction == ACTION_STOP ? R.string.qbu_bgtask_action_stop
                    : mainAction == ACTION_START ? R.string.qbu_bgtask_action_start : R.string.qbu_bgtask_action_retry);
            // Listeners are set again on every bind because holders are recycled, and each lambda
            // captures this bind's child.
            childHolder.mainAction.setOnClickListener(v -> notifyAction(mainAction, child.data));
            childHolder.remove.setOnClickListener(v -> notifyAction(ACTION_REMOVE, child.data));
            // A finished task opens on a tap.
            childHolder.itemView.setOnClickListener(v -> {
                // The status is read at tap time, so a change made through updateGroupChild
                // applies even before the row is rebound.
                if (child.status == 1) {
                    notifyAction(ACTION_OPEN, child.data);
                }
            });
            // The placeholder is set first so a recycled holder does not keep the previous row's
            // image while the loader works.
            childHolder.thumbnail.setImageResource(R.drawable.ic_photo_list);
            if (mImageLoadingListener != null) {
                mImageLoadingListener.onImageLoadingRequest(childHolder.thumbnail, child.data);
            }
        }
    }
}
