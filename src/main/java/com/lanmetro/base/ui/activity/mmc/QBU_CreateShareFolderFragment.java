/*
 * Shows the create-folder form. init finds the name field, the volume spinner and the info text,
 * wires the create button, and starts a thread that gets the volumes from the subclass and posts
 * them back to the main thread. showVolumes copies the list into mVolumes and fills the spinner
 * with labels in the same order, so a spinner position indexes mVolumes when the button is tapped.
 * deinit calls cancel when the views go away.
 */
package com.lanmetro.base.ui.activity.mmc;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The form that creates a shared folder: a name and the volume or pool it goes on. The subclass
 * reads the volumes (called off the main thread) and creates the folder, then sends
 * mclosePageHandler 1 (created: the page closes with RESULT_OK) or 0 (failed: the page stays).
 */
public abstract class QBU_CreateShareFolderFragment extends QBU_BaseFragment {

    /**
     * Brings the volume list from the loader thread back to the main thread before any view is
     * touched.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Matches the spinner's entries by position; it stays empty until showVolumes runs, so a tap
     * on create before that does nothing.
     */
    private final List<QBU_UserHomeFolderVolumePoolItem> mVolumes = new ArrayList<>();
    private EditText mNameEdit = null;
    private Spinner mVolumeSpinner = null;

    /**
     * Both result codes are handled on the main thread; if the fragment is no longer attached to
     * an activity, the message is simply consumed.
     */
    protected Handler mclosePageHandler = new Handler(Looper.getMainLooper(), msg -> {
        Activity activity = getActivity();
        if (activity == null) {
            return true;
        }
        // Any value of what other than 1 counts as a failure and only shows a toast.
        if (msg.what == 1) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        } else {
            Toast.makeText(activity, R.string.qbu_create_folder_failed, Toast.LENGTH_SHORT).show();
        }
        return true;
    });

    protected abstract boolean createShareFolder(String folderName, QBU_UserHomeFolderVolumePoolItem volume);

    protected abstract List<QBU_UserHomeFolderVolumePoolItem> getDiskVolumeList();

    /** What the new folder will hold, shown under the form. */
    protected abstract String getUplpadFileDisplayInfo();

    protected abstract void cancel();

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_create_share_folder;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        mNameEdit = rootView.findViewById(R.id.qbu_folder_name_edit);
        mVolumeSpinner = rootView.findViewById(R.id.qbu_folder_volume);
        ((TextView) rootView.findViewById(R.id.qbu_folder_info)).setText(getUplpadFileDisplayInfo());
        rootView.findViewById(R.id.qbu_folder_create).setOnClickListener(v -> {
            // The bounds check covers an empty spinner, where the position is -1
            // (INVALID_POSITION), and a spinner that has not been filled yet.
            int position = mVolumeSpinner.getSelectedItemPosition();
            if (position >= 0 && position < mVolumes.size()) {
                // Leading and trailing spaces are trimmed from the name before it is passed on.
                createShareFolder(mNameEdit.getText().toString().trim(), mVolumes.get(position));
            }
        });
        // getDiskVolumeList runs off the main thread; its result is posted back because the
        // spinner may only be changed on the main thread.
        new Thread(() -> {
            List<QBU_UserHomeFolderVolumePoolItem> volumes = getDiskVolumeList();
            mMainHandler.post(() -> showVolumes(volumes));
        }).start();
        return true;
    }

    private void showVolumes(List<QBU_UserHomeFolderVolumePoolItem> volumes) {
        // Skips the update when the fragment is no longer attached or the subclass returned null,
        // which leaves the spinner as it was.
        if (getContext() == null || volumes == null) {
            return;
        }
        mVolumes.clear();
        mVolumes.addAll(volumes);
        List<String> labels = new ArrayList<>();
        for (QBU_UserHomeFolderVolumePoolItem volume : volumes) {
            // A volume shows its volumeLabel; any other entry shows the storage_pool string, a
            // space and its poolID.
            labels.add(volume.isVolume() ? volume.volumeLabel : getString(R.string.storage_pool) + " " + volume.poolID);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mVolumeSpinner.setAdapter(adapter);
    }

    @Override
    protected void deinit() {
        // Lets the subclass stop its work when the form's views are destroyed.
        cancel();
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.qbu_create_folder_title);
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
    }
}
