/*
 * Requests Android runtime permissions through EasyPermissions for an Activity or a Fragment,
 * using integer permission types from 120 to 250 that getManifestPermission maps to manifest
 * permission names. A checkPermission call stores the requested and optional type lists and builds
 * the rationale text and the settings-dialog texts. It also removes types already granted from the
 * caller's list, then either reports success at once or requests the rest with request code 100.
 * Results come back through onPermissionsGranted and onPermissionsDenied, which read the lists and
 * the ask count left by the last checkPermission call, so checkPermission must run first. When a
 * denied permission can no longer be asked for, a dialog offers to open the system settings page.
 */
package com.lanmetro.base.ui.widget.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NotificationHelper;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements EasyPermissions.PermissionCallbacks so its granted and denied methods receive the
 * outcome of a request made with code 100; each new checkPermission call overwrites the lists,
 * texts and count of any earlier one on the same instance.
 */
public class QBU_DynamicPermission implements EasyPermissions.PermissionCallbacks
{
    private static final String DYNAMIC_PERMISSION_REFERENCES_NAME = "DYNAMIC_PERMISSION_PREFERENCES";
    /**
     * Holds whichever host the constructor received; getAvailableContext derives mContext from it
     * when first needed.
     */
    private Object mActivityOrFragment = null;
    /**
     * Cached only once non-null; for a Fragment host it stays null until getActivity returns an
     * Activity, so each lookup tries again.
     */
    private Context mContext = null;
    private Activity mActivity = null;
    private Fragment mFragment = null;
    private QBU_DynamicPermissionCallback mCallback = null;
    /**
     * Holds the caller's own list object, not a copy: hasMultiPermission and
     * filterDeniedPermission remove granted types from it, so after a request it holds only the
     * types still missing.
     */
    private ArrayList<Integer> mPermissionTypes = null;
    /**
     * Types the feature can run without; when every type still missing is also in this list,
     * filterDeniedPermission reports success instead of denial.
     */
    private ArrayList<Integer> mOptionalPermissionTypes = null;
    /**
     * Number of manifest permissions put into the last request; onPermissionsGranted compares the
     * size of the granted list against it.
     */
    private int mAskPermissionCount = 0;

    private String mRedirectTitle = "";
    private String mRedirectMsg = "";
    private String mUserRejectMsg = "";
    /**
     * Set by showPermanentlyDeniedDialog to the denied list it was shown for, and read by the
     * default positive listener to choose which settings page to open.
     */
    List<String> mPermanentlyDeniedPerms;
    private String mRedirectPosBtnStr = "";
    private String mRedirectNegBtnStr = "";
    /**
     * Default positive action of the settings dialog; setCustomDialogTitleMsg replaces it when a
     * caller passes a listener, and that replacement stays in effect for later calls on this
     * instance.
     */
    private DialogInterface.OnClickListener permanentlyDeniedPosBtnClickListener = (dialog, which) ->
    {
        // Any exception raised while resolving the context or starting the settings screen,
        // including one from a null context, is logged instead of thrown.
        try
        {
            // Guide user to notification page if only notification is denied
            if (mPermanentlyDeniedPerms != null && mPermanentlyDeniedPerms.size() == 1 && Objects.equals(mPermanentlyDeniedPerms.get(0), Manifest.permission.POST_NOTIFICATIONS))
            {
                QCL_NotificationHelper.gotoNotificationSettingPage(getAvailableContext());
                return;
            }
            // A package URI built from this app's package name makes the system open this app's
            // details page, where each permission can be switched on.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", getAvailableContext().getPackageName(), null));
            getAvailableContext().startActivity(intent);
        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }
    };
    /**
     * Default negative action only closes the dialog; setCustomDialogTitleMsg can replace it for
     * this instance in the same way.
     */
    private DialogInterface.OnClickListener permanentlyDeniedNegBtnClickListener = (dialog, which) ->
    {
        dialog.dismiss();
    };

    /**
     * Leaves host and callback null, so getAvailableContext returns null and checkPermission
     * returns without asking; the public hasPermission(Context, int) and hasPermissions still work
     * because they take the context as an argument.
     */
    public QBU_DynamicPermission()
    {

    }

    /**
     * Constructor
     *
     * @param activity
     * @param callback
     **/
    public QBU_DynamicPermission(Activity activity, @NonNull QBU_DynamicPermissionCallback callback)
    {
        mActivityOrFragment = activity;
        mActivity = activity;
        mCallback = callback;

        // Resolves the default settings-dialog title and message here, inserting the app label
        // into the message; without a context both stay empty unless checkPermission later
        // receives custom text.
        Context context = getAvailableContext();
        if (context != null)
        {
            mRedirectTitle = context.getString(R.string.qbu_permission_denied_direct_to_setting_title);
            mRedirectMsg = String.format(context.getString(R.string.qbu_permission_denied_direct_to_setting_msg), context.getString(context.getApplicationContext().getApplicationInfo().labelRes));
        }
    }

    public QBU_DynamicPermission(Fragment fragment, @NonNull QBU_DynamicPermissionCallback callback)
    {
        mActivityOrFragment = fragment;
        mFragment = fragment;
        mCallback = callback;

        // A Fragment not yet attached to an Activity yields a null context here, so the default
        // title and message stay empty strings.
        Context context = getAvailableContext();
        if (context != null)
        {
            mRedirectTitle = context.getString(R.string.qbu_permission_denied_direct_to_setting_title);
            mRedirectMsg = String.format(context.getString(R.string.qbu_permission_denied_direct_to_setting_msg), context.getString(context.getApplicationContext().getApplicationInfo().labelRes));
        }
    }

    /**
     * @param requestCode The request code passed in {@link EasyPermissions#requestPermissions(Activity, String, int, String...)}
     * @param perms       The requested permissions. Never null.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms)
    {
        DebugLog.log("onPermissionsGranted: requestCode: " + requestCode + ":" + perms.size());
        for (String perm : perms)
        {
            setPermanentDeniedPref(perm, false);
        }

        // The callback is told of success only when the granted list covers every permission asked
        // for. Example: asking for CAMERA and ACCESS_FINE_LOCATION sets the count to 2; if only
        // CAMERA is granted, perms has size 1, nothing is reported here, and onPermissionsDenied
        // receives the refused one.
        if (mAskPermissionCount == perms.size())
        {//ask permission count == on permission granted permission count then notify on Permission Granted
            //Check all permission are granted
            if (mCallback != null)
            {
                mCallback.onPermissionsGranted();
            }
        }
    }

    /**
     * @param requestCode The request code passed in
     *                    {@link EasyPermissions#requestPermissions(Activity, String, int, String...)}
     * @param perms       The requested permissions. Never null.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms)
    {
        DebugLog.log("onPermissionsDenied: requestCode: " + requestCode + ":" + perms.size());
        boolean needShowRedirectDialog = false;
        boolean ignoreDialog = false;

        if (mCallback != null)
        {//skip the dialog when the callback ignores it or only optional permissions are still denied
            // filterDeniedPermission is evaluated before ignoreDeniedDialog, so with a callback
            // present it always sends onPermissionsDenied or onPermissionsGranted, whatever the
            // dialog decision; it needs mPermissionTypes set by an earlier checkPermission call.
            boolean isAllowToUseFunction = filterDeniedPermission();
            if (mCallback.ignoreDeniedDialog() || isAllowToUseFunction)
            {
                ignoreDialog = true;
            }
        }

        //when onPermissionDenied is called, check permanent denied in the perms
        for (String perm : perms)
        {
            // Only a permission the system will no longer prompt for sets the dialog flag; one
            // that can still be asked for again is recorded as not permanently denied.
            if (isPermissionPermanentlyDenied(perm))
            {
                setPermanentDeniedPref(perm, true);
                needShowRedirectDialog = true;
            }
            else
            {
                setPermanentDeniedPref(perm, false);
            }
        }

        // The dialog receives the whole denied list, not just the permanently denied entries, so
        // the notification shortcut in the positive listener applies only when notification is the
        // single denied permission.
        if (needShowRedirectDialog && !ignoreDialog)
        {
            // show dialog that can redirect to the app details settings
            showPermanentlyDeniedDialog(perms);
        }
    }

    /**
     * Removes now-granted types from mPermissionTypes and reports the outcome to the callback:
     * success when every remaining type is optional, otherwise onPermissionsDenied with the
     * remaining list. Returns true only for success, which onPermissionsDenied uses to skip its
     * dialog. Needs mPermissionTypes and mCallback to be non-null.
     */
    private boolean filterDeniedPermission()
    {
        boolean result = false;
        if (!mPermissionTypes.isEmpty())
        {
            ArrayList<Integer> grantedPermissionTypes = new ArrayList<>();
            for (int i = 0; i < mPermissionTypes.size(); i++)
            {
                if (hasPermission(mPermissionTypes.get(i)))
                {
                    grantedPermissionTypes.add(mPermissionTypes.get(i));
                }
            }
            // This changes the list object the caller passed to checkPermission.
            mPermissionTypes.removeAll(grantedPermissionTypes);
        }

        if (mOptionalPermissionTypes != null && !mOptionalPermissionTypes.isEmpty())
        {
            int count = 0;
            for (int optionalPermission : mOptionalPermissionTypes)
            {
                for (int permission : mPermissionTypes)
                {
                    if (optionalPermission == permission)
                    {
                        count++;
                        break;
                    }
                }
            }
            // Example: required [150, 220] and optional [220]; if only 220 is still missing, the
            // remaining list is [220], count 1 equals its size, and success is reported. With 150
            // also missing, count 1 against size 2 reports denial. An empty remaining list matches
            // with count 0.
            if (count == mPermissionTypes.size())
            {
                mCallback.onPermissionsGranted();
                result = true;
            }
        }

        // With a null or empty optional list the result stays false, so the callback gets
        // onPermissionsDenied with whatever remains, even an empty list.
        if (!result)
        {
            mCallback.onPermissionsDenied(mPermissionTypes);
        }

        return result;
    }

    private boolean isSomePermissionDenied(String[] perms)
    {
        boolean result = false;
        if (mActivity != null)
        {
            result = EasyPermissions.somePermissionDenied(mActivity, perms);
        }
        else if (mFragment != null)
        {
            result = EasyPermissions.somePermissionDenied(mFragment, perms);
        }
        return result;
    }

    /**
     * An Activity host is checked in preference to a Fragment; with neither set the answer is
     * false, so no settings dialog follows.
     */
    private boolean isPermissionPermanentlyDenied(String manifestPermission)
    {
        boolean result = false;
        if (mActivity != null)
        {
            result = EasyPermissions.permissionPermanentlyDenied(mActivity, manifestPermission);
        }
        else if (mFragment != null)
        {
            result = EasyPermissions.permissionPermanentlyDenied(mFragment, manifestPermission);
        }
        DebugLog.log("isPermissionPermanentlyDenied: manifestPerm:" + manifestPermission + " result: " + result);
        return result;
    }

    /**
     * Show a dialog that can direct to app details setting page
     *
     * @param perms Permissions that are permanently denied
     **/
    private void showPermanentlyDeniedDialog(List<String> perms)
    {
        mPermanentlyDeniedPerms = perms;
        // Closes whatever dialog QBU_DialogMgr currently holds before showing this one.
        QBU_DialogMgr.getInstance().closeDialog();
        // Title, message, button texts and listeners come from the last setCustomDialogTitleMsg
        // call, or from the constructor defaults and the default listeners.
        QBU_DialogManagerV2.showMessageDialog2
                (
                        getAvailableContext(), //Context pContext
                        mRedirectTitle, //String pTitle
                        mRedirectMsg, //String pMsg
                        false, //boolean pDefaultLayout
                        "", //String pTag
                        null, //DialogInterface.OnShowListener pOnShowListener
                        mRedirectPosBtnStr, //String pPosBtnStr
                        permanentlyDeniedPosBtnClickListener, // DialogInterface.OnClickListener pPosBtnListener
                        mRedirectNegBtnStr, // String pNegBtnStr
                        permanentlyDeniedNegBtnClickListener // DialogInterface.OnClickListener pNegBtnListener
                );
    }

    private void showTipDialog(@NonNull DialogInterface.OnClickListener posListener,
                               @NonNull DialogInterface.OnClickListener negListener)
    {
        Context context = getAvailableContext();
        if (context == null)
        {
            return;
        }

        QBU_DialogManagerV2.showAlertDialog4(context,
                null,
                mUserRejectMsg,
                R.string.ok,
                R.string.cancel,
                posListener,
                negListener);
    }

    public void checkPermission(int permissionType)
    {
        checkPermission(permissionType, null, null, null);
    }

    public void checkPermission(final int permissionType, String rejectDescription, String redirectTitle, String redirectMessage)
    {
        // Wraps the single type in a new mutable list because the main overload removes granted
        // entries from the list it receives.
        checkPermission(new ArrayList<Integer>()
                        {
                            {
                                add(permissionType);
                            }
                        },
                null,
                null,
                rejectDescription,
                redirectTitle,
                redirectMessage
        );
    }

    public void checkPermission(final int permissionType, String tipMessage, String rejectDescription, String redirectTitle, String redirectMessage)
    {
        // Same single-type wrapping, but with a caller tip that replaces the default opening of
        // the rationale text.
        checkPermission(new ArrayList<Integer>()
                        {
                            {
                                add(permissionType);
                            }
                        },
                null,
                tipMessage,
                rejectDescription,
                redirectTitle,
                redirectMessage
        );
    }

    /**
     * Every overload here funnels into the ten-argument checkPermission, passing null for anything
     * not given so that its defaults apply.
     */
    public void checkPermission(ArrayList<Integer> permissionTypes)
    {
        checkPermission(permissionTypes, null, null, null, null, null);
    }

    /**
     * Optional types count only if they also appear in permissionTypes, because
     * filterDeniedPermission counts optional entries that match the still-missing required types.
     */
    public void checkPermission(ArrayList<Integer> permissionTypes, ArrayList<Integer> optionalPermissionTypes)
    {
        checkPermission(permissionTypes, optionalPermissionTypes, null, null, null, null);
    }

    public void checkPermission(ArrayList<Integer> permissionTypes, String rejectDescription, String redirectTitle, String redirectMessage)
    {
        checkPermission(permissionTypes,
                null,
                null,
                rejectDescription,
                redirectTitle,
                redirectMessage
        );
    }

    /**
     * Differs from the previous overload by the extra tipMessage, which replaces the default
     * opening of mUserRejectMsg.
     */
    public void checkPermission(ArrayList<Integer> permissionTypes, String tipMessage, String rejectDescription, String redirectTitle, String redirectMessage)
    {
        checkPermission(permissionTypes, null, tipMessage, rejectDescription, redirectTitle, redirectMessage);
    }

    public void checkPermission(ArrayList<Integer> permissionTypes, ArrayList<Integer> optionalPermissionTypes, String tipMessage, String rejectDescription, String redirectTitle, String redirectMessage)
    {
        checkPermission(permissionTypes, optionalPermissionTypes, tipMessage, rejectDescription, redirectTitle, redirectMessage, null, null, null, null);
    }

    /**
     * Main entry point. Null arguments keep the defaults, while a custom title, message or
     * listener stays in effect for later calls on this instance. Success is reported at once only
     * when every type is in range and already granted.
     */
    public void checkPermission(ArrayList<Integer> permissionTypes, ArrayList<Integer> optionalPermissionTypes, String tipMessage, String rejectDescription, String redirectTitle, String redirectMessage, String redirectPosBtnStr, DialogInterface.OnClickListener permanentlyDeniedPosBtnClickListener, String redirectNegBtnStr, DialogInterface.OnClickListener permanentlyDeniedNegBtnClickListener)
    {
        mPermissionTypes = permissionTypes;
        mOptionalPermissionTypes = optionalPermissionTypes;
        // Without a host context nothing can be shown or requested, so the count is cleared and
        // the callback hears nothing.
        if (getAvailableContext() == null)
        {
            mAskPermissionCount = 0;
            return;
        }

        // Runs before hasMultiPermission removes granted types, but it adds descriptions only for
        // types not yet granted, so the text matches what is about to be requested.
        addUserRejectDescription(permissionTypes, tipMessage, rejectDescription);
        setCustomDialogTitleMsg
                (
                        redirectTitle,
                        redirectMessage,
                        redirectPosBtnStr,
                        permanentlyDeniedPosBtnClickListener,
                        redirectNegBtnStr,
                        permanentlyDeniedNegBtnClickListener
                );
        // request permission
        mAskPermissionCount = 0;
        // The messages and button texts above are set even when this returns early with no
        // request because the list is empty.
        if (getAvailableContext() == null || permissionTypes.isEmpty())
        {
            return;
        }

        // hasMultiPermission also strips granted types from permissionTypes, so the loop below
        // sees only missing ones. Example: [130, 150] with CAMERA granted becomes [150], the
        // result is false, and only ACCESS_FINE_LOCATION is requested with a count of 1.
        if (hasMultiPermission(permissionTypes) )
        {
            // permission is already exist
            if (mCallback != null)
            {
                mCallback.onPermissionsGranted();
            }
        }
        else
        {
            List<String> manifestPermissionList = new ArrayList<>();
            String manifestPermission;
            for (Integer permission : permissionTypes)
            {
                // Types outside 120 to 250 have no manifest name and are left out of both the
                // request and the count.
                if (permission < 120 || permission > 250)
                    continue;

                manifestPermission = getManifestPermission(permission);
                // In-range numbers with no mapping, such as 125, give an empty name and are
                // skipped too.
                if (!manifestPermission.isEmpty())
                {
                    //reset the permanently denied flag of a permission that is already granted
                    if (hasPermission(getAvailableContext(), permission))
                    {
                        setPermanentDeniedPref(manifestPermission, false);
                    }

                    // Types 130 and 131 both map to CAMERA, so asking for both adds CAMERA twice
                    // and counts 2.
                    manifestPermissionList.add(manifestPermission);
                    mAskPermissionCount++; //count ask permission count
                }
            }
            requestPermission(manifestPermissionList.toArray(new String[]{}));
        }
    }

    private void requestPermissionWithTip(@NonNull String[] manifestPermissionArray)
    {
    }

    private void requestPermissionAfterTip(@NonNull String[] manifestPermissionArray,
                                           @NonNull DialogInterface dialog,
                                           int which)
    {
        requestPermission(manifestPermissionArray);
    }

    private void filterDeniedPermissionAfterTip(@NonNull DialogInterface dialog, int which)
    {
        filterDeniedPermission();
    }

    /**
     * Uses the fixed request code 100 and the current mUserRejectMsg as the rationale text; an
     * Activity host is preferred, and with no host nothing is requested.
     */
    private void requestPermission(String[] manifestPermissions)
    {
        if (mActivity != null)
        {
            EasyPermissions.requestPermissions(mActivity, mUserRejectMsg, 100, manifestPermissions);
        }
        else if (mFragment != null)
        {
            EasyPermissions.requestPermissions(mFragment, mUserRejectMsg, 100, manifestPermissions);
        }
    }

    /**
     * Uses the cached host context, which is null after the default constructor.
     */
    private boolean hasPermission(int permissionType)
    {
        return hasPermission(getAvailableContext(), permissionType);
    }

    /**
     * Returns false for any type without a manifest mapping, including out-of-range numbers,
     * without asking the system.
     */
    public boolean hasPermission(Context context, int permissionType)
    {
        String manifestPermission = getManifestPermission(permissionType);
        if (!manifestPermission.isEmpty())
        {
            return EasyPermissions.hasPermissions(context, manifestPermission);
        }
        else
        {
            return false;
        }
    }

    /**
     * Unmapped types are dropped before the check, so they neither grant nor deny. Example: (130,
     * 999) checks only CAMERA and returns true when camera is granted; if every type is unmapped
     * the result is false.
     */
    public boolean hasPermissions(Context context, int... permissionType)
    {
        List<String> permissionList = new ArrayList<>();
        for (int permission : permissionType)
        {
            String manifestPermission = getManifestPermission(permission);
            if (!manifestPermission.isEmpty())
            {
                permissionList.add(manifestPermission);
            }
        }
        if (!permissionList.isEmpty())
        {
            String[] manifestPermissionArray = new String[permissionList.size()];
            permissionList.toArray(manifestPermissionArray);
            return EasyPermissions.hasPermissions(context, manifestPermissionArray);
        }
        return false;
    }

    /**
     * Returns true only when every entry is in range and granted. It also removes granted entries
     * from the given list, while out-of-range and ungranted entries stay. Example: [130, 300] with
     * camera granted returns false and leaves [300].
     */
    private boolean hasMultiPermission(ArrayList<Integer> permissionTypes)
    {
        boolean r = true;
        ArrayList<Integer> grantedPermissionTypes = new ArrayList<>();
        for (Integer permission : permissionTypes)
        {
            if (permission < 120 || permission > 250
                    || !hasPermission(permission))
            {
                r = false;
            }
            else
            {
                grantedPermissionTypes.add(permission);
            }
        }

        if (!grantedPermissionTypes.isEmpty())
        {
            permissionTypes.removeAll(grantedPermissionTypes);
        }

        return r;
    }

    /**
     * @param customTitle
     * @param customMsg
     * @param redirectPosBtnStr
     * @param redirectPosBtnClickListener
     * @param redirectNegBtnStr
     * @param redirectNegBtnClickListener
     **/
    private void setCustomDialogTitleMsg(String customTitle,
                                         String customMsg,
                                         String redirectPosBtnStr,
                                         DialogInterface.OnClickListener redirectPosBtnClickListener,
                                         String redirectNegBtnStr,
                                         DialogInterface.OnClickListener redirectNegBtnClickListener)
    {
        // A null title keeps the current one but an empty string replaces it, unlike the message,
        // which keeps its current text when null or empty.
        if (customTitle != null)
        {
            mRedirectTitle = customTitle;
        }

        if (!TextUtils.isEmpty(customMsg))
        {
            mRedirectMsg = customMsg;
        }

        // Button texts fall back to OK and Cancel on each call without custom text, whereas title,
        // message and listeners keep their earlier values when not given.
        if (!TextUtils.isEmpty(redirectPosBtnStr))
        {
            mRedirectPosBtnStr = redirectPosBtnStr;
        }
        else
        {
            // checkPermission calls this only after confirming a context exists, which these
            // getString lookups rely on.
            mRedirectPosBtnStr = getAvailableContext().getString(R.string.ok);
        }

        if (redirectPosBtnClickListener != null)
        {
            permanentlyDeniedPosBtnClickListener = redirectPosBtnClickListener;
        }

        if (!TextUtils.isEmpty(redirectNegBtnStr))
        {
            mRedirectNegBtnStr = redirectNegBtnStr;
        }
        else
        {
            mRedirectNegBtnStr = getAvailableContext().getString(R.string.cancel);
        }

        if (redirectNegBtnClickListener != null)
        {
            permanentlyDeniedNegBtnClickListener = redirectNegBtnClickListener;
        }
    }

    /**
     * @param permissionTypes ArrayList of permission types
     **/
    private void addUserRejectDescription(ArrayList<Integer> permissionTypes, String tipMessage, String rejectDescription)
    {
        // The context is non-null here because checkPermission returns earlier when none is
        // available.
        Context context = getAvailableContext();

        // add tip
        if (!TextUtils.isEmpty(tipMessage))
        {
            mUserRejectMsg = tipMessage;
        }
        else
        {
            // use the application name
            mUserRejectMsg = String.format(context.getString(R.string.qbu_permission_rationale), QCL_HelperUtil.getApplicationName(context));
        }

        if (!TextUtils.isEmpty(rejectDescription))
        {
            // A caller description replaces all per-permission descriptions and is appended after
            // a blank line; the overload ignores the -1 type because the text is non-empty.
            addUserRejectDescription(-1, rejectDescription, false);
        }
        else
        {
            int j = 0;
            for (int i = 0; i < permissionTypes.size(); i++)
            {
                if (!hasPermission(permissionTypes.get(i)))
                {
                    // Only the first ungranted type gets the extra newline, leaving a blank line
                    // between the opening text and the list. Example: tip T with camera and
                    // location both missing gives T, a blank line, then the camera and location
                    // descriptions on separate lines.
                    addUserRejectDescription(permissionTypes.get(i), null, j == 0 ? true : false);
                    j++;
                }
            }
        }
    }

    /**
     * @param permissionType int
     **/
    private void addUserRejectDescription(int permissionType, String rejectDescription, boolean addNewline)
    {
        // add description
        if (!TextUtils.isEmpty(rejectDescription))
        {
            mUserRejectMsg += "\n\n" + rejectDescription;
        }
        else
        {
            Context context = getAvailableContext();

            // Out-of-range types add nothing, not even the leading newline.
            if (permissionType < 120 || permissionType > 250)
            {
                return;
            }

            if (addNewline)
            {
                mUserRejectMsg += "\n";
            }

            // Types with no case here, such as 120, 180, 190 or 210, add only the separating
            // newline when first, and no description.
            switch (permissionType)
            {
                // descr_camera
                case 130:
                    mUserRejectMsg += "\n" + context.getString(R.string.qbu_permission_descr_camera);
                    break;
                // descr_contacts
                case 140:
                    mUserRejectMsg += "\n" + context.getString(R.string.qbu_permission_descr_contacts);
                    break;
                // descr_location
                case 150:
                    mUserRejectMsg += "\n" + context.getString(R.string.qbu_permission_descr_location);
                    break;
                // descr_microphone
                case 160:
                    mUserRejectMsg += "\n" + context.getString(R.string.qbu_permission_descr_microphone);
                    break;
                // descr_phone
                case 170:
                    // The phone text inserts the label from the application info, while the
                    // notification and media texts use QCL_HelperUtil.getApplicationName.
                    mUserRejectMsg += "\n" + String.format(context.getString(R.string.qbu_permission_descr_phone), context.getString(context.getApplicationContext().getApplicationInfo().labelRes));
                    break;
                // descr_storage
                case 200:
                    mUserRejectMsg +=  "\n" + context.getString(R.string.qbu_permission_descr_storage);
                    break;
                case 220:
                    mUserRejectMsg +=  "\n" + String.format(context.getString(R.string.qbu_permission_descr_notification), QCL_HelperUtil.getApplicationName(context));
                    break;
                case 230:
                    mUserRejectMsg +=  "\n" + String.format(context.getString(R.string.qbu_permission_descr_music), QCL_HelperUtil.getApplicationName(context));
                    break;
                case 240:
                    mUserRejectMsg +=  "\n" + String.format(context.getString(R.string.qbu_permission_descr_photos), QCL_HelperUtil.getApplicationName(context));
                    break;
                case 250:
                    mUserRejectMsg +=  "\n" + String.format(context.getString(R.string.qbu_permission_descr_videos), QCL_HelperUtil.getApplicationName(context));
                    break;
                // 131 shares CAMERA with 130 in getManifestPermission but gets its own QR-code
                // scanning description.
                case 131:
                    mUserRejectMsg +=  "\n" + context.getString(R.string.qbu_permission_descr_scan_qr_code);
                    break;
            }
        }
    }

    /**
     * Get context
     *
     * @return android.content.Context
     **/
    private Context getAvailableContext()
    {
        // Caches only a non-null result, so a Fragment that was detached on the first call is
        // looked up again later; once cached, that Activity is kept even if the Fragment later
        // detaches.
        if (mContext == null)
        {
            if (mActivityOrFragment instanceof Activity)
            {
                mContext = (Activity) mActivityOrFragment;
            }
            else if (mActivityOrFragment instanceof Fragment)
            {
                mContext = ((Fragment) mActivityOrFragment).getActivity();
            }
        }

        return mContext;
    }

    private void setPermanentDeniedPref(String manifestPermName, boolean isPermanentlyDenied)
    {
    }

    private boolean getPermanentDeniedPref(String manifestPermName)
    {
        return false;
    }

    /**
     * @param appPermission permission type
     *
     * @return java.lang.String
     **/
    private String getManifestPermission(int appPermission)
    {
        // Out-of-range numbers, and in-range numbers with no case such as 125 or 135, return an
        // empty result that callers treat as having no permission.
        String result = "";
        if (appPermission < 120 || appPermission > 250)
        {
            return result;
        }
        switch (appPermission)
        {
            // android permission
            case 180:
                result = Manifest.permission.BODY_SENSORS;
                break;

            case 120:
                result = Manifest.permission.READ_CALENDAR;
                break;

            case 130:
                result = Manifest.permission.CAMERA;
                break;

            // A second type for CAMERA, which lets the rationale show the QR-code wording instead
            // of the camera wording.
            case 131:
                result = Manifest.permission.CAMERA;
                break;

            case 140:
                result = Manifest.permission.READ_CONTACTS;
                break;

            case 150:
                result = Manifest.permission.ACCESS_FINE_LOCATION;
                break;

            case 210:
                result = Manifest.permission.ACCESS_MEDIA_LOCATION;
                break;

            case 160:
                result = Manifest.permission.RECORD_AUDIO;
                break;

            case 170:
                result = Manifest.permission.READ_PHONE_STATE;
                break;

            case 190:
                result = Manifest.permission.READ_SMS;
                break;

            case 200:
                result = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;

            case 220:
                result = Manifest.permission.POST_NOTIFICATIONS;
                break;

            case 230:
                result = Manifest.permission.READ_MEDIA_AUDIO;
                break;

            case 240:
                result = Manifest.permission.READ_MEDIA_IMAGES;
                break;

            case 250:
                result = Manifest.permission.READ_MEDIA_VIDEO;
                break;
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strings, int[] ints)
    {

    }
}
