/*
 * Handles taps in the output-device popup. refreshAction rescans for renderers when the
 * DLNA&Airplay header is refreshed, and itemSelectAction decides how to move playback to the
 * tapped row. When a now-playing list exists and the tapped device is not the current output, a
 * yes/no dialog either carries the list over through playlistOutputToAction or clears it. Without
 * a list, the switch happens directly. switchOutputDevice turns the row's device type into an
 * output mode, updates the shared MultiZoneManager and MediaPlayerManager singletons, and always
 * dismisses the popup at the end.
 */
package com.zendavel.qphoto.multizone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.zendavel.qphoto.R;
import com.zendavel.qphoto.fragment.mediaplayer.MediaPlayerManager;
import com.lanmetro.common.library.datastruct.QCL_MediaEntry;
import com.lanmetro.common.library.datastruct.multizone.QCL_BaseMultizoneInfo;
import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.DebugToast;

import java.util.ArrayList;

@Deprecated
public class DeviceOutputOnItemClickListener implements DeviceOutputItemClickListener
{

	/**
	 * Id that showDialog recognises for the prompt asking whether the now-playing list should
	 * follow a switch to another device; showDialog ignores any other id.
	 */
	private final static int DIALOG_CONFIRM_PLAYLIST_TO_OTHER_DEVICE = 1;

	public DeviceOutputOnItemClickListener()
	{
	}

	@Override
	public void refreshAction(View v, ArrayList<DeviceOutputPopupItemModel> popupItems, String headerTitle)
	{
		Context context = v.getContext();

		DebugToast.show(context, "refresh Action: " + headerTitle, Toast.LENGTH_SHORT);
		if (popupItems == null || popupItems.size() <= 0)
		{
			return;
		}

		for (int i = 0; i < popupItems.size(); i++)
		{
			DeviceOutputPopupItemModel item = popupItems.get(i);
			MultiZoneManager multizoneManager = MultiZoneManager.getInstance();
			if (item.isHeader())
			{
				// Only a header whose title matches the refreshed group counts, and only the
				// DLNA&Airplay group has an action; the break stops the loop at the first such
				// header.
				if (item.getGroupHeaderTitle().equals(headerTitle))
				{
					if (headerTitle.equals("DLNA&Airplay"))
					{
						// The popup is updated for this group before checkDmcDeviceExist looks for
						// renderers again.
						multizoneManager.updateDeviceOutputPopupWindows(popupItems, headerTitle, false);
						multizoneManager.checkDmcDeviceExist(context);
						break;
					}
				}
			}
		}
	}

	@Override
	public void itemSelectAction(View v, ArrayList<DeviceOutputPopupItemModel> popupItems, int position)
	{
		Context context = v.getContext();
		DebugToast.show(context, "item Select Action: " + position, Toast.LENGTH_SHORT);

		MultiZoneManager multizoneManager = MultiZoneManager.getInstance();

		MediaPlayerManager playerManager = MediaPlayerManager.getInstance();

		ArrayList<QCL_MediaEntry> nowPlayingList = playerManager.getNowPlayingList();
		// With a non-empty now-playing list, a different device needs confirmation first, while
		// tapping the device already in use only closes the popup.
		if (nowPlayingList != null && nowPlayingList.size() > 0)
		{
			boolean isSameDevice = isSameDevice(popupItems, position);
			if(isSameDevice == false)
			{
				showDialog(DIALOG_CONFIRM_PLAYLIST_TO_OTHER_DEVICE, v, popupItems, position);
			}
			else
			{
				DebugToast.show(context, "The same device ", Toast.LENGTH_SHORT);
				multizoneManager.deviceOutputPopupWindowsDismiss();
			}
		}
		else
		{
			// With nothing queued, the output switches at once with contentChange false, and the
			// UI is then told to refresh.
			switchOutputDevice(v, popupItems, position, false);
			multizoneManager.sendEmptyMessage(MultiZoneDefineValue.ACTION_RESULT_REFRESH_UI);
		}
	}

	@Override
	public void playlistOutputToAction(View v, ArrayList<DeviceOutputPopupItemModel> popupItems, int position)
	{
		DebugLog.log("[Qphoto]---playlistOutputToAction");
		Context context = v.getContext();

		MultiZoneManager multizoneManager = MultiZoneManager.getInstance();

		MediaPlayerManager playerManager = MediaPlayerManager.getInstance();

		DebugToast.show(context, "playlist Output To Action: " + position, Toast.LENGTH_SHORT);

		ArrayList<QCL_MediaEntry> nowPlayingList = playerManager.getNowPlayingList();
		if (nowPlayingList != null && nowPlayingList.size() > 0)
		{
			int currentPlayNowPlayingListIdx = playerManager.getNowPlayingItemIndex();
			if (currentPlayNowPlayingListIdx >= 0)
			{
				if (currentPlayNowPlayingListIdx > playerManager.getNowPlayingList().size())
				{
				}
			}

			// Playback on the current output stops first; in mode 0 (the phone, as mapped in
			// switchOutputDevice) the local cache list is also removed before the switch.
			playerManager.stop();
			if (playerManager.getCurrentOutputMode() == 0)
			{
				playerManager.removeLocalCacheList();
			}
			switchOutputDevice(v, popupItems, position, true);
		}
		else
		{
			Toast.makeText(context, "Output", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Only the row at position is acted on, and rows passed before it are deselected;
	 * contentChange is only logged here.
	 */
	private void switchOutputDevice(View v, ArrayList<DeviceOutputPopupItemModel> popupItems, int position, boolean contentChange)
	{
		DebugLog.log("[Qphoto]---switchOutputDevice contentChange:" + contentChange);
		MultiZoneManager multizoneManager = MultiZoneManager.getInstance();

		if (popupItems != null && popupItems.size() > 0)
		{
			int outputMode = 0;
			boolean updateDeviceOutputInfo = false;
			for (int i = 0; i < popupItems.size(); i++)
			{
				DeviceOutputPopupItemModel item = popupItems.get(i);
				if (i == position)
				{
					String deviceType = ((QCL_RenderDeviceInfo) item.getModel()).getBaseDeviceType();
					// A row without a device type is skipped, so nothing gets selected and
					// updateDeviceOutputInfo stays false, but the popup is still dismissed at the
					// end.
					if (deviceType == null || deviceType.equals(""))
					{
						continue;
					}
					item.setSelected(true);
					
					// The base device ID is the default; each of the three NAS renderer types then
					// replaces it with getDeviceID and also sets a name.
					OutputDeviceInfo deviceInfo = new OutputDeviceInfo();
					deviceInfo.setRenderDeviceID(((QCL_RenderDeviceInfo) item.getModel()).getBaseDeviceID());
					deviceInfo.setRenderDeviceType(deviceType);
					deviceInfo.setMaxVolume(((QCL_RenderDeviceInfo) item.getModel()).getMaxVolume());
					
					// Types match case-insensitively, so "NAS DLNA Device" gives mode 2, the
					// AirPlay type 3, the Chromecast type 4, and any other non-empty type 0.
					if (deviceType.equalsIgnoreCase("Nas dlna device"))
					{
						if (item.getModel() instanceof QCL_RenderDeviceInfo)
						{
							deviceInfo.setRenderDeviceID(((QCL_RenderDeviceInfo) item.getModel()).getDeviceID());
							deviceInfo.setRenderDeviceName(((QCL_RenderDeviceInfo) item.getModel()).getDeviceName());
						}
						outputMode = 2;
					}
					else if (deviceType.equalsIgnoreCase("Nas Airplay device"))
					{
						if (item.getModel() instanceof QCL_RenderDeviceInfo)
						{
							deviceInfo.setRenderDeviceID(((QCL_RenderDeviceInfo) item.getModel()).getDeviceID());
							deviceInfo.setRenderDeviceName(((QCL_RenderDeviceInfo) item.getModel()).getDeviceName());
						}
						outputMode = 3;
					}
					else if (deviceType.equalsIgnoreCase("Nas chromecast device"))
					{
						if (item.getModel() instanceof QCL_RenderDeviceInfo)
						{
							deviceInfo.setRenderDeviceID(((QCL_RenderDeviceInfo) item.getModel()).getDeviceID());
							deviceInfo.setRenderDeviceName(((QCL_RenderDeviceInfo) item.getModel()).getDeviceName());
						}
						outputMode = 4;
					}
					else
					{
						// output mode is zero => output to phone
						outputMode = 0;
					}

					// If the manager is already in this mode, and the mode is 0 or the row's base
					// ID equals the stored render ID, nothing changes. The loop then breaks early,
					// leaving rows after position with their old selection.
					if (multizoneManager.getRenderDeviceOutputMode() == outputMode)
					{
						if (outputMode == 0)
						{
							updateDeviceOutputInfo = false;
							break;
						}
						else
						{
							if (((QCL_RenderDeviceInfo) item.getModel()).getBaseDeviceID().equals(multizoneManager.getOutputDeviceInfo().getRenderDeviceID()))
							{
								updateDeviceOutputInfo = false;
								break;
							}
						}
					}
					// Reached only for a real change: the new device info is stored and the player
					// switches mode right away, while the popup and the saved mode are updated
					// after the loop.
					updateDeviceOutputInfo = true;

					multizoneManager.setOutputDeviceInfo(deviceInfo);
					DebugLog.log("[Qphoto]---switchOutputDeviceoutputMode:" + outputMode);
					
					MediaPlayerManager mMediaPlayerManager = MediaPlayerManager.getInstance();
					if (mMediaPlayerManager != null)
					{
						mMediaPlayerManager.switchOutputMode(outputMode);
					}
				}
				else
				{
					// set others as not selected
					item.setSelected(false);
				}
			}

			// The popup is redrawn with the new selection, the mode is saved, and then the
			// icon-change and reset-player-info messages are sent, in that order.
			if (updateDeviceOutputInfo)
			{
				multizoneManager.updateDeviceOutputPopupWindows(popupItems);
				multizoneManager.setRenderDeviceOutputMode(outputMode);
				multizoneManager.sendEmptyMessage(MultiZoneDefineValue.ACTION_RESULT_ICON_CHANGE);
				multizoneManager.sendEmptyMessage(MultiZoneDefineValue.ACTION_RESULT_RESET_PLAYER_INFO);
			}
		}

		multizoneManager.deviceOutputPopupWindowsDismiss();
	}

	/**
	 * The dialog is built inside runOnUiThread, which needs the view's context to be an Activity;
	 * otherwise the cast throws.
	 */
	private void showDialog(int id, final View v, final ArrayList<DeviceOutputPopupItemModel> popupItems, final int position)
	{
		final Context context = v.getContext();
		final MultiZoneManager multizoneManager = MultiZoneManager.getInstance();
		final MediaPlayerManager mMediaPlayerManager = MediaPlayerManager.getInstance();

		switch (id)
		{
			case DIALOG_CONFIRM_PLAYLIST_TO_OTHER_DEVICE:
				((Activity) context).runOnUiThread(new Runnable()
				{
					public void run()
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setMessage(context.getResources().getString(R.string.check_playback_now_playing_list_on_the_selected_device)).setCancelable(true)
								.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										// Yes hands the list to the device through
										// playlistOutputToAction, which stops playback and
										// switches with contentChange true, and then asks for a UI
										// refresh.
										playlistOutputToAction(v, popupItems, position);
										multizoneManager.sendEmptyMessage(MultiZoneDefineValue.ACTION_RESULT_REFRESH_UI);
									}
								}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										// No empties the now-playing list before switching, so the
										// new device starts with nothing queued.
										mMediaPlayerManager.clearNowPlayingList();
										switchOutputDevice(v, popupItems, position, false);
									}
								});
						Dialog alert = builder.create();
						alert.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);

						alert.show();
					}
				});
				break;

			default:
				break;
		}
	}
	
	/**
	 * Returns true when the row at position has the manager's current mode, and that mode is 0 or
	 * the row's base ID equals the stored render ID. It returns false otherwise, including for a
	 * null or empty list.
	 */
	private boolean isSameDevice(ArrayList<DeviceOutputPopupItemModel> popupItems, int position){
		boolean isSameDevice = false;
		MultiZoneManager multizoneManager = MultiZoneManager.getInstance();
		if (popupItems != null && popupItems.size() > 0)
		{
			for (int i = 0; i < popupItems.size(); i++)
			{
				DeviceOutputPopupItemModel item = popupItems.get(i);
				int outputMode = 0;
				if (i == position)
				{
					String deviceType = ((QCL_BaseMultizoneInfo) item.getModel()).getBaseDeviceType();
					// The literal is the receiver of equalsIgnoreCase, so a null type gives mode 0
					// here, whereas switchOutputDevice skips such a row.
					if ("Nas dlna device".equalsIgnoreCase(deviceType))
					{
						outputMode = 2;
					}
					else if ("Nas Airplay device".equalsIgnoreCase(deviceType))
					{
						outputMode = 3;
					}
					else if ("Nas chromecast device".equalsIgnoreCase(deviceType))
					{
						outputMode = 4;
					}
					else
					{
						// output mode is zero => output to phone
						outputMode = 0;
					}
					
					if (multizoneManager.getRenderDeviceOutputMode() == outputMode)
					{
						if (outputMode == 0)
						{
							return true;
						}
						else if (((QCL_BaseMultizoneInfo) item.getModel()).getBaseDeviceID().equals(multizoneManager.getOutputDeviceInfo().getRenderDeviceID()))
						{
							return true;								
						}
					}
				}
			}
		}
		return isSameDevice;
	}

}
