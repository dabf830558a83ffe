/*
 * Builds a dropdown settings menu for the camera and the two dialogs it opens: one for video
 * capture size and one for resuming after a phone call. Tapping a menu entry dismisses the popup
 * and opens the matching dialog. Confirming a dialog writes the choice to SharedPreferences with
 * commit, then reports RESO_SETTING or AUTO_RESUME_SETTING through SettingDialogCloseListener.
 * Both menu entries in PopupCameraSettingView share one click listener, which branches on the view
 * id.
 */
package com.lanmetro.camera2lib.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.camera2lib.R;
import com.lanmetro.camera2lib.camera.Properties.CameraPreference;
import com.lanmetro.debugtools.DebugLog;

public class CameraSettingPopupWindowHelper {
    /**
     * These item types are passed to SettingDialogCloseListener to say which dialog was confirmed.
     */
    public static final int RESO_SETTING = 0;
    public static final int AUTO_RESUME_SETTING = 1;

    public interface SettingDialogCloseListener {
        public void OnSettingDialogClose(int itemType);
    }

    /**
     * Returns the popup unshown; pass it to show to anchor it to a view. The popup is focusable,
     * so it takes input focus while open.
     */
    public static PopupWindow CreatePopupWindow(final Activity context, final SettingDialogCloseListener listener) {
        final PopupWindow popupWindow = new PopupWindow(context);
        final PopupCameraSettingView mPopupCameraSettingView = new PopupCameraSettingView(context, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup closes before any dialog opens, whichever entry was tapped.
                popupWindow.dismiss();
                int viewId = view.getId();
                if (viewId == R.id.camera_popup_resolution_setting) {
                    showResolutionSettingDialog(context, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.OnSettingDialogClose(RESO_SETTING);
                        }
                    });
                } else if (viewId == R.id.camera_popup_auto_resume_setting) {
                    showAutoResumeDialog(context, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.OnSettingDialogClose(AUTO_RESUME_SETTING);
                        }
                    });
                }
            }
        });

        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(mPopupCameraSettingView.rootView);
        popupWindow.setFocusable(true);
        return popupWindow;
    }


    public static void show(PopupWindow window, View parentView) {
        if (window != null && parentView != null) {
            // Anchors the popup below parentView; if either argument is null, nothing is shown.
            window.showAsDropDown(parentView);
        }
    }

    public static void showResolutionSettingDialog(final Activity context,
                                                   final DialogInterface.OnClickListener positive) {
        // Reads the saved capture size, falling back to "5" when there are no preferences or the
        // key is missing.
        final SharedPreferences pref = CameraPreference.getPreferences(context);

        String videoQuality = (pref != null ? pref.getString("VIDEO_PREF_VIDEO_CAPTURE_SIZE", "5") : "5");

        final String[] qualityArray = context.getResources().getStringArray(R.array.take_video_quality_string_set);
        final String[] valueArray = context.getResources().getStringArray(R.array.take_video_quality_value_set);
        // index counts the entries before the first value equal to the saved one. If the saved
        // value is valueArray[2], index ends as 2 and the third label in qualityArray is
        // preselected. The label and value arrays must match in order and length.
        int index = 0;
        for (int i = 0, count = valueArray.length; i < count; i++) {
            if (valueArray[i].equals(videoQuality)) {
                break;
            }
            index++;
        }

        QBU_DialogManagerV2.showSingleChoiceDialog(context,
                context.getResources().getString(R.string.str_take_video_quality),
                null,
                qualityArray,
                index,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                },
                new DialogInterface.OnClickListener() {
                    // This listener stores the choice, using which as an index into valueArray,
                    // then calls the caller's listener. The other two listeners do nothing.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (pref != null) {
                            pref.edit().putString("VIDEO_PREF_VIDEO_CAPTURE_SIZE", valueArray[which]).commit();
                        }
                        positive.onClick(dialog, which);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
    }

    /**
     * Builds and shows the dialog on the main thread through a Handler on the context's main
     * looper, so callers may be on any thread. A null context shows nothing.
     */
    public static void showAutoResumeDialog(final Context context, final DialogInterface.OnClickListener positive) {
        if (context != null) {
            // The catch covers only creating the Handler and posting to it; the Runnable runs
            // later, outside this block.
            try {
                Handler handler = new Handler(context.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (context.getApplicationContext() != null) {
                            final SharedPreferences pref = CameraPreference.getAppPreference(context);
                            // The check box starts from the stored flag, or false when there are
                            // no preferences.
                            boolean isPhoneResume = pref != null ? pref.getBoolean("PREFERENCE_CAMERA2LIB_CAMERA_PHONE_CALL_RESUME", false) : false;

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(R.string.camera_auto_resume);
                            builder.setCancelable(false);
                            // A vertical container for the check box row, with the theme's list
                            // divider drawn only between children.
                            LinearLayout rootView = new LinearLayout(context);
                            rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            rootView.setOrientation(LinearLayout.VERTICAL);
                            rootView.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
                            int[] tintDividerAttr = new int[]{
                                    android.R.attr.listDivider
                            };

                            // Reads android.R.attr.listDivider from the context's theme. recycle
                            // releases the TypedArray once the drawable has been taken from it.
                            TypedArray ta = context.obtainStyledAttributes(tintDividerAttr);
                            Drawable drawable = ta.getDrawable(0);
                            ta.recycle();

                            rootView.setDividerDrawable(drawable);
                            final HorizontalCheckableTextViewHolder preferPhoneResume = new HorizontalCheckableTextViewHolder(rootView);

                            preferPhoneResume.itemText.setText(R.string.camera_phone_resume);
                            preferPhoneResume.itemCheckBox.setChecked(isPhoneResume);

                            builder.setNegativeButton(R.string.cancel, null);
                            // Only OK saves the check box state and notifies the caller; Cancel
                            // just closes. setCancelable(false) keeps the back key and outside
                            // taps from closing the dialog.
                            builder.setPositiveButton(R.string.qbu_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (pref != null) {
                                        pref.edit().putBoolean("PREFERENCE_CAMERA2LIB_CAMERA_PHONE_CALL_RESUME", preferPhoneResume.itemCheckBox.isChecked()).commit();
                                    }
                                    positive.onClick(dialog, which);
                                }
                            });


                            builder.setView(rootView);
                            AlertDialog dialog = builder.create();

                            // An Activity context gets an application panel window type; any other
                            // context gets a system alert type.
                            if (context instanceof Activity) {
                                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
                            } else {
                                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                            }

                            dialog.show();
                        }
                    }
                });
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }

    /**
     * One row of text and a check box, appended to parentView. Tapping anywhere on the row toggles
     * the box.
     */
    private static class HorizontalCheckableTextViewHolder {
        public View itemView = null;
        public TextView itemText = null;
        public CheckBox itemCheckBox = null;

        public HorizontalCheckableTextViewHolder(@NonNull ViewGroup parentView) {
            // Inflated with attachToRoot false, so the layout params come from parentView; the row
            // is then added to it explicitly below.
            itemView = LayoutInflater.from(parentView.getContext()).inflate(R.layout.widget_check_box_with_name, parentView, false);
            if (itemView != null) {
                itemText = itemView.findViewById(R.id.widget_horizontal_text_checkable_textview);
                itemCheckBox = itemView.findViewById(R.id.widget_horizontal_text_checkabl_checkbox);
            }

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemCheckBox.setChecked(!itemCheckBox.isChecked());
                }
            });
            parentView.addView(itemView);
        }
    }

    /**
     * Inflates the popup menu layout and wires both entries to the same listener, which tells them
     * apart by view id.
     */
    private static class PopupCameraSettingView {
        public View rootView = null;
        public TextView resolution = null;
        public TextView autoResume = null;
        Activity activity = null;

        public PopupCameraSettingView(Context context, View.OnClickListener clickListener) {
            // The context must be an Activity, or this cast throws ClassCastException.
            activity = (Activity) context;
            rootView = LayoutInflater.from(context).inflate(R.layout.camer_tmp_popup_menu_layout, null);

            resolution = rootView.findViewById(R.id.camera_popup_resolution_setting);
            resolution.setOnClickListener(clickListener);

            autoResume = rootView.findViewById(R.id.camera_popup_auto_resume_setting);
            autoResume.setOnClickListener(clickListener);
        }
    }
}
