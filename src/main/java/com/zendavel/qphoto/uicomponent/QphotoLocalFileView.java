/*
 * Shows local media entries as one list group. prepare() registers LocalFolderHolder for both view
 * modes, creates the single group, stores its id and switches the view to list mode. addLocalFile
 * then adds each entry to that group, using the entry's picture title as the item title.
 */
package com.zendavel.qphoto.uicomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavel.qphoto.R;
import com.lanmetro.base.ui.widget.recycleview.QBU_DisplayConfig;
import com.lanmetro.base.ui.widget.recycleview.gridlsitview.QBU_HeaderGridListViewV2;
import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_GraphViewHolder;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;

public class QphotoLocalFileView extends QBU_HeaderGridListViewV2 {
	/**
	 * Holds -1 until prepare() creates the group.
	 */
	int mFileListGroupId = -1;
	private QBU_DisplayConfig fileListConfig = new QBU_DisplayConfig(true, true);

	public QphotoLocalFileView(Context context) {
		super(context);
	}

	public QphotoLocalFileView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QphotoLocalFileView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void prepare() {
		super.prepare();
		int fileItemLayout = registerLayoutPair(LocalFolderHolder.class, R.layout.qphoto_list_localfile_item);
		// The same layout is mapped for both modes, so rows look the same even if the display mode
		// is later switched away from list.
		int listModeLayoutId = registerViewModeLayoutMapping(fileItemLayout, fileItemLayout);
		mFileListGroupId = addHeaderGroup("fileList", listModeLayoutId, new QBU_DisplayConfig(false, false), null);
		// 1: list view mode
		changeDisPlayMode(1);
	}

	public void addLocalFile(QCL_MediaEntry entry, boolean isNew) {
		// The entry itself is passed as item data, which matches the QCL_MediaEntry check in
		// LocalFolderHolder.
		addItem(entry.getPictureTitle(), isNew, entry, fileListConfig, mFileListGroupId);
	}

	public static class LocalFolderHolder extends QBU_GraphViewHolder {
		public ImageView mPlayIcon = null;
		public TextView mExtraInfoText = null;

		public LocalFolderHolder(View view) {
			super(view);
			mPlayIcon = (ImageView) view.findViewById(R.id.qbu_base_item_play);
			mExtraInfoText = (TextView) view.findViewById(R.id.qbu_base_item_media_extra_info);
		}

		@Override
		public void extraDataBind(Object data) {
			if (data instanceof QCL_MediaEntry) {
				QCL_MediaEntry entry = (QCL_MediaEntry) data;
				if ("video".equals(entry.getMediaType())) {
					mPlayIcon.setImageResource(R.drawable.btn_play_list_pressed);
					mPlayIcon.setVisibility(View.VISIBLE);
				} else
					mPlayIcon.setVisibility(View.GONE);
				// Unlike the folder view's holders, the size is shown as the raw string without
				// readable-size formatting; size and date must both be non-empty, or the line is
				// cleared.
				if (!entry.getFileSize().isEmpty() && !entry.getDateModified().isEmpty()) {
					mExtraInfoText.setText(entry.getFileSize() + " " + entry.getDateModified());
				} else {
					mExtraInfoText.setText("");
				}
			}
		}
	}
}
