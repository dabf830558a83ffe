/*
 * Drives a security-login screen for a second verification step or for passwordless login. It
 * picks a verification type and shows the matching layout: code entry, QR code, approve code,
 * security question or password. The login exchange itself is left to subclasses through abstract
 * hooks such as startSecurityLogin, getLoginStatus and cancelSecurityLogin. The integer
 * mLastVerifyType is the shared state that the layout, action-row, save/restore and login-button
 * switches all key on. initUI resolves it from arguments, stored preferences, or a choice returned
 * by another fragment into mOtherWayType. Subclasses push progress and results back through
 * protected methods such as updateTime, updateQrCode, updateApproveCode, showProgressInPage and
 * verifyFail, and instance state is saved per type so a rotation or restore keeps what was on
 * screen.
 */
package com.lanmetro.base.ui.widget.securitylogin;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentResultListener;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lanmetro.base.ui.R;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogFullScreenBase;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_GoogleAuthenticatorAutoPasteUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.common.library.util.QCL_ScreenUtil;
import com.lanmetro.debugtools.DebugLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

/**
 * Abstract base: subclasses supply the network side of the login and the navigation to the
 * other-way picker. The fragment is also the click listener for every button and row wired in
 * initUI, initActionUI and updateActionUI.
 */
public abstract class QBU_SecurityLoginFragment extends QBU_BaseFragment implements View.OnClickListener {
    /**
     * Boolean argument read in getLastVerifyType; it selects the preference file and the action
     * bar title.
     */
    public static final String ENABLED_PASSWORD_LESS = "EnabledPasswordLess";
    /**
     * Argument holding the enabled verification types; its first entry is the fallback when no
     * usable type was stored.
     */
    public static final String ENABLED_VERIFY_LIST = "EnabledVerifyList";
    /**
     * Argument key written in onClick before switching to the other-way fragment, and read back in
     * getLastVerifyType when the host package is the authenticator package.
     */
    public static final String LAST_VERIFY_TYPE = "LastVerifyType";
    /**
     * Result extra checked first in onActivityResult; the "Verify Code Result" extra is only used
     * when this one is empty.
     */
    public static final String OTP_RESULT_KEY = "otp_result";
    /**
     * Activity launched for type 1 from onClick; QNAP_AUTHENTICATOR_VERIFY_PAGE is launched for
     * types 2, 4, 8, 16 and 32.
     */
    public static final String QNAP_AUTHENTICATOR_OTP_PAGE = "com.zendavel.qnapauthenticator.OTP.ui.OTPActivity";
    public static final String QNAP_AUTHENTICATOR_VERIFY_PAGE =
            "com.zendavel.qnapauthenticator.otherapp.VerifyOtherAppActivity";

    /**
     * Preference file for the 2SV flow; PREFERENCE_NAME_PASSWORD_LESS is used instead when
     * passwordless login is enabled.
     */
    private static final String PREFERENCE_NAME_2SV = "preference_2sv_";
    private static final String PREFERENCE_NAME_PASSWORD_LESS = "preference_password_less";
    /**
     * Prefix combined with the server's unique ID, so each server remembers its own last type in
     * the selected file.
     */
    private static final String PREFERENCE_LAST_VERIFY_TYPE = "last_verify_type_";
    /**
     * Minimum code length that enables the login button for the numeric and emailed code types.
     */
    private static final int VERIFY_CODE_LENGTH = 6;
    protected static final String GOOGLE_AUTHENTICATOR_PACKAGE_NAME = "com.google.android.apps.authenticator2";
    private static final int OTP_CODE_LENGTH = 6;

    protected Context mContext = null;
    /**
     * Type currently on screen. It is 0 before the first resolution, and 0 gets the same layout as
     * type 1.
     */
    protected int mLastVerifyType = 0;
    /**
     * Type picked in the other-way fragment and delivered by the fragment result listener. When
     * non-zero, it overrides resolution in initUI and is the launch target in onClick.
     */
    private int mOtherWayType = 0;
    /**
     * Set in the dialog's onDialogShow callback and reset to null by its cancel listener, so a
     * non-null value means the full-screen QR dialog is open.
     */
    private Dialog mFullScreenQrCodeDialog = null;
    /**
     * When non-null, supplies the fallback cuid in onClick and the host name shown next to the
     * user name.
     */
    protected QCL_IPInfoItem mSecurityLoginItem = null;
    private TextView mApproveCodeTxtView;
    private ImageView mQrCodeImg;
    private ViewGroup mQrCodeLayout;
    private AppCompatEditText mCodeEdit;
    protected TextInputEditText mPasswordEt;
    protected TextInputLayout mEnterPwLayout;
    private TextView mInputCodeTxtView;
    private Button mLoginBtn;
    private TextView mErrorMsgTxtView;
    protected ViewGroup mRootView;
    private ViewGroup mSendQrCodeViewGroup = null;
    private ViewGroup mResendRequestViewGroup = null;
    private ViewGroup mOpenQAuthViewGroup = null;
    private ViewGroup mKeepLoggedInLayout = null;
    /**
     * Mirrors the server's remember-password flag, where "1" means checked; toggling it writes "1"
     * or "0" back to mServer.
     */
    protected SwitchCompat mKeepLoggedInSwitch = null;
    private ViewGroup mProgressAnimatableLayout = null;
    private Animatable mProgressAnimatable = null;
    protected QCL_Server mServer;
    private TextView mTimeTxtView;
    private LinearLayout mUserNameLayout;
    private ImageView mUserImage;
    private TextView mUserName;
    protected ArrayList<Integer> mEnabledVerifyList;
    protected Group mSecurityCodeGroup;
    private TextView mResendTxtView;
    /**
     * Set in getLastVerifyType from the arguments; it chooses both the action bar title and the
     * preference file.
     */
    private boolean mIsEnablePasswordLess = false;
    /**
     * True between a rotation or state restore and the next initUI(rootView, type). In that window
     * initUI rebuilds the layout even for the same type, but does not cancel and restart the
     * login.
     */
    private boolean mIsConfigurationChanged = false;
    /**
     * Title of the page shown before this one, captured on first init and put back on the action
     * bar in onDestroy.
     */
    private String mPreviousPageTitle = "";
    protected boolean mIsInstallGoogleAuth;
    /**
     * Set in initActionUI from an install check. The clipboard auto-paste in onResume and onPause
     * only runs when mIsInstallGoogleAuth is true and this is false.
     */
    protected boolean mIsInstallQnapAuth;
    /**
     * Built in init and driven from onResume and onPause to paste a copied code into the code
     * field.
     */
    private QCL_GoogleAuthenticatorAutoPasteUtil mGoogleAuthenticatorAutoPasteCtrl = null;
    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            //Do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Re-evaluates the login button on every edit of the code field.
            updateLoginButtonStatus();
        }

        @Override
        public void afterTextChanged(Editable s) {
            //Do nothing
        }
    };


    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.qbu_fragment_security_login_v1;
    }

    @Override
    public String getActionBarTitleString() {
        if (mIsEnablePasswordLess) {
            // mIsEnablePasswordLess is only set inside getLastVerifyType, so a title read before
            // initUI runs gets the 2SV string.
            return mContext.getString(R.string.qbu_passwordless_login);
        } else {
            return mContext.getString(R.string.qbu_2sv_verification);
        }
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }


    @Override
    protected boolean init(ViewGroup rootView) {
        // Stored first because initUI, getLastVerifyType and the preference lookups all depend on
        // it.
        mContext = getContext();
        initUI(rootView);
        /*
         * paste google authenticator code automatically
         */
        mGoogleAuthenticatorAutoPasteCtrl = QCL_GoogleAuthenticatorAutoPasteUtil.build(getActivity());
        // Returning true lets the base fragment continue its setup; this is an override, so the
        // meaning of the value comes from the base class.
        return true;
    }

    /**
     * Rebuilds the view in place on a configuration change. Current values are saved into a fresh
     * bundle, the orientation layout is inflated, and the values are re-applied to the new views.
     */
    @Override
    protected void doConfigurationChanged(Configuration newConfig) {
        // Set before anything else so that initUI, if run for the new layout, reapplies the type's
        // views without cancelling and restarting the login.
        mIsConfigurationChanged = true;
        Bundle bundle = new Bundle();
        // Must happen before the new layout replaces the views, because the values are read from
        // the old views.
        onSaveInstanceState(bundle);
        populateViewForOrientation(LayoutInflater.from(getActivity()), (ViewGroup) getView(),
                R.layout.qbu_fragment_security_login_v1);
        // Re-applies the saved code, QR image, approve code and progress state to the freshly
        // inflated views.
        onViewStateRestored(bundle);
    }

    /**
     * Saves what the current type has on screen. Every branch also stores the in-page progress
     * flag and the previous title, and onViewStateRestored reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != mKeepLoggedInSwitch) {
            outState.putBoolean("keepLogin", mKeepLoggedInSwitch.isChecked());
        }
        outState.putInt("lastVerifyType", mLastVerifyType);
        // Types 1, 8, 64, 128 and 160 have a code field; 4 and 32 show an approve code; 2 and 16
        // show a QR image; 240 shows a password field.
        switch (mLastVerifyType) {
            case 1:
            case 8:
            case 64:
            case 128:
            case 160:
                outState.putString("inputCode", getInputCode());
                // Type 160 also stores the question text, because updateQuestion set that label at
                // run time and the layout alone would lose it.
                if(mLastVerifyType == 160){
                    if (mInputCodeTxtView != null) {
                        outState.putString("question", mInputCodeTxtView.getText().toString());
                    }
                }
                outState.putBoolean("loadingInPage",
                        mProgressAnimatableLayout != null && mProgressAnimatableLayout.getVisibility() == View.VISIBLE);
                outState.putString("prevPageTitle", mPreviousPageTitle);
                break;
            case 4:
            case 32:
                if (null != mApproveCodeTxtView) {
                    outState.putString("approveCode", mApproveCodeTxtView.getText().toString());
                }
                outState.putBoolean("loadingInPage",
                        mProgressAnimatableLayout != null && mProgressAnimatableLayout.getVisibility() == View.VISIBLE);
                outState.putString("prevPageTitle", mPreviousPageTitle);
                break;
            case 2:
            case 16:
                if (null != mFullScreenQrCodeDialog) {
                    outState.putBoolean("fullScreenQrcode", mFullScreenQrCodeDialog.isShowing());
                    // The dialog holds the old view's image, so it is closed here; the saved
                    // "fullScreenQrcode" flag reopens it on restore.
                    mFullScreenQrCodeDialog.cancel();
                }
                if (null != mQrCodeImg) {
                    // Re-encoded as JPEG bytes by getQrCodeBytes; null is stored if the image
                    // cannot be read.
                    outState.putByteArray("qrcode", getQrCodeBytes(mQrCodeImg));
                }
                outState.putBoolean("loadingInPage",
                        mProgressAnimatableLayout != null && mProgressAnimatableLayout.getVisibility() == View.VISIBLE);
                outState.putString("prevPageTitle", mPreviousPageTitle);
                break;
            case 240:
                if (null != mPasswordEt && null != mPasswordEt.getText()) {
                    outState.putString("password", mPasswordEt.getText().toString());
                }
                outState.putBoolean("loadingInPage",
                        mProgressAnimatableLayout != null && mProgressAnimatableLayout.getVisibility() == View.VISIBLE);
                outState.putString("prevPageTitle", mPreviousPageTitle);
                break;
            default:
                outState.putBoolean("loadingInPage",
                        mProgressAnimatableLayout != null && mProgressAnimatableLayout.getVisibility() == View.VISIBLE);
                outState.putString("prevPageTitle", mPreviousPageTitle);
        }
    }

    /**
     * Reads back the keys from onSaveInstanceState. It relies on mLastVerifyType already matching
     * the saved type: onViewCreated sets it before calling this, and doConfigurationChanged never
     * changes it.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (null != savedInstanceState) {
            mPreviousPageTitle = savedInstanceState.getString("prevPageTitle");
            boolean isInProgress = savedInstanceState.getBoolean("loadingInPage");
            // Progress is applied first, then updateUI and updateActionUI run with verifyFailed
            // false, which leaves the resend row invisible.
            showProgressInPage(isInProgress);
            // For types 8 and 160, updateUI clears the code field, so the saved code is written
            // back only afterwards, in the switch below.
            updateUI(isInProgress, false);
            updateActionUI(isInProgress, false);
            mKeepLoggedInSwitch.setChecked(savedInstanceState.getBoolean("keepLogin"));
            switch (mLastVerifyType) {
                case 240:
                    if (null != savedInstanceState.getString("password")) {
                        if (null != mPasswordEt) {
                            mPasswordEt.setText(savedInstanceState.getString("password"));
                        }
                    }
                    break;
                case 1:
                case 8:
                case 64:
                case 128:
                case 160:
                    if (null != savedInstanceState.getString("inputCode")) {
                        if (null != mCodeEdit) {
                            mCodeEdit.setText(savedInstanceState.getString("inputCode"));
                        }
                    }
                     if(mLastVerifyType == 160){
                         if (null != mInputCodeTxtView) {
                             mInputCodeTxtView.setText(savedInstanceState.getString("question"));
                         }
                     }
                    break;
                case 4:
                case 32:
                    // updateApproveCode ignores a null or empty code, so a missing key leaves the
                    // label as it is.
                    updateApproveCode(savedInstanceState.getString("approveCode"));
                    break;
                case 2:
                case 16:
                    if (null != savedInstanceState.getByteArray("qrcode")) {
                        updateQrCode(savedInstanceState.getByteArray("qrcode"));
                    }
                    if (savedInstanceState.getBoolean("fullScreenQrcode")) {
                        // The dialog takes its image from mQrCodeImg, so it is reopened only after
                        // updateQrCode has restored that image.
                        showFullScreenQrCodeDialog(mContext);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu so this screen shows no option items.
        menu.clear();
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * When the fragment is shown again, it backs out if offline; isNetworkAvailable has already
     * shown a toast. Otherwise initUI runs on the same root, picking up any type chosen in the
     * other-way fragment.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            refreshActionBarTitle();
            if (!isNetworkAvailable() && null != getActivity()) {
                getActivity().onBackPressed();
            } else {
                initUI(mRootView);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Offline leaves the screen at once; the return skips the toolbar and clipboard work.
        if(!isNetworkAvailable() && null!=getActivity()){
            getActivity().onBackPressed();
            return;
        }

        if (getActivity() instanceof QBU_Toolbar) {
            if (((QBU_Toolbar) getActivity()).getSupportActionBar() != null) {
                ((QBU_Toolbar) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
        /*
         * paste google authenticator code automatically
         */
        if (!mIsInstallQnapAuth && mIsInstallGoogleAuth) {
            // Auto-paste only applies to the numeric code layout, type 1 or the unresolved 0.
            if (mLastVerifyType == 1 || mLastVerifyType == 0) {
                mGoogleAuthenticatorAutoPasteCtrl.activityOnResume();
                if (mGoogleAuthenticatorAutoPasteCtrl.isClipboardChanged()) {
                    if (null != mCodeEdit) {
                        // Posted so the text is set on the view's message queue. The selection
                        // then puts the cursor after the pasted code.
                        mCodeEdit.post(() -> {
                            mCodeEdit.setText(mGoogleAuthenticatorAutoPasteCtrl.getClipboardText());
                            mCodeEdit.setSelection(Objects.requireNonNull(mCodeEdit.getText()).length());
                        });
                    }
                }
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Same condition as in onResume, so activityOnPause only runs when activityOnResume did.
        if (!mIsInstallQnapAuth && mIsInstallGoogleAuth) {
            if (mLastVerifyType == 1 || mLastVerifyType == 0) {
                mGoogleAuthenticatorAutoPasteCtrl.activityOnPause();
            }
        }
    }

    /**
     * On restore, the saved type is written into both mLastVerifyType and mOtherWayType. When
     * initUI runs, it then takes the mOtherWayType branch and shows that type instead of
     * re-resolving from preferences, and the set flag keeps it from restarting the login.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (null != savedInstanceState) {
            mIsConfigurationChanged = true;
            mOtherWayType = mLastVerifyType = savedInstanceState.getInt("lastVerifyType");
            super.onViewCreated(view, savedInstanceState);
            onViewStateRestored(savedInstanceState);
            // The countdown is restarted after restore. Types that finish outside the app (QR
            // scan, approval) need a new status query, because the earlier request outcome is not
            // kept.
            startCountDownTimer();

            if (isNeedCheckLoginStatusType(mLastVerifyType)) {
                getLoginStatus();
            }
        } else {
            super.onViewCreated(view, savedInstanceState);
        }
    }

    /**
     * Returns true only for 2, 4, 16 and 32, the QR-code and approve-code layouts, where no code
     * is typed and the result must be polled.
     */
    protected boolean isNeedCheckLoginStatusType(int type) {
        switch (type) {
            case 2:
            case 4:
            case 16:
            case 32:
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Dark mode maps to the Dark status bar state and light mode to Light; nothing happens when
     * the host is not a QBU_Toolbar.
     */
    public void setStatusBarTextColor() {
        if (getActivity() instanceof QBU_Toolbar) {
            boolean isDarkMode = QCL_ScreenUtil.isDarkMode(getActivity());
            ((QBU_Toolbar) getActivity()).setStatusBarTextColor(
                    isDarkMode ? QBU_Toolbar.StatusBarState.Dark : QBU_Toolbar.StatusBarState.Light);
        }
    }

    @Override
    protected void deinit() {
        // Closes the full-screen QR dialog; its cancel listener then clears
        // mFullScreenQrCodeDialog.
        if (null != mFullScreenQrCodeDialog) {
            mFullScreenQrCodeDialog.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the overlay, shows the action bar again and restores the title captured when this
        // page first opened.
        if (getActivity() instanceof QBU_Toolbar) {
            ((QBU_Toolbar) getActivity()).enableActionBarOverlay2(false);
            if (((QBU_Toolbar) getActivity()).getSupportActionBar() != null) {
                ((QBU_Toolbar) getActivity()).getSupportActionBar().show();
                ((QBU_Toolbar) getActivity()).getSupportActionBar().setTitle(mPreviousPageTitle);
            }
        }
        // The keyboard is hidden for both fields because either one may have focus, depending on
        // the type.
        if (null != mCodeEdit) {
            QCL_ScreenUtil.hideSoftInput(mContext, mCodeEdit.getWindowToken());
        }
        if (null != mPasswordEt) {
            QCL_ScreenUtil.hideSoftInput(mContext, mPasswordEt.getWindowToken());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // Two extras are accepted: the OTP result is preferred, and the verify-code result is
            // used only when the OTP extra is empty.
            String resultOTPQModule = data.getStringExtra(OTP_RESULT_KEY);
            String resultVDQModule = data.getStringExtra("Verify Code Result");
            if (!TextUtils.isEmpty(resultOTPQModule)) {
                mCodeEdit.setText(resultOTPQModule);
            } else if (!TextUtils.isEmpty(resultVDQModule)) {
                mCodeEdit.setText(resultVDQModule);
            }
            // The cursor moves to the end even when neither extra had text; a null editable throws
            // here.
            mCodeEdit.setSelection(Objects.requireNonNull(mCodeEdit.getText()).length());
        }
    }

    /**
     * One dispatcher for all the buttons and rows registered with this listener.
     */
    @Override
    public void onClick(View v) {
        if (R.id.another_way_btn == v.getId()) {
            if (getActivity() instanceof QBU_Toolbar) {
                if (getArguments() == null) {
                    return;
                }
                // Records the displayed type in the arguments for the other-way flow.
                // mOtherWayType is reset, so only a new result from the listener overrides the
                // type.
                getArguments().putInt(LAST_VERIFY_TYPE, mLastVerifyType);
                mOtherWayType = 0;
                gotoAnotherWayFragment();
            }
        } else if (R.id.login_btn == v.getId()) {
            // Hides the previous error before a new status query; verifyFail shows it again if the
            // check fails.
            mErrorMsgTxtView.setVisibility(View.INVISIBLE);
            getLoginStatus();
        } else if (R.id.layout_keep_logged_in == v.getId()) {
            if (null != mKeepLoggedInSwitch) {
                mKeepLoggedInSwitch.toggle();
                // The server object keeps the new state as "1" or "0", which initActionUI reads
                // back on the next layout.
                mServer.setRememberPassword(mKeepLoggedInSwitch.isChecked() ? "1" : "0");
            }
        } else if (R.id.btn_security_login_zoom_in == v.getId()) {
            showFullScreenQrCodeDialog(mContext);
        } else if (R.id.layout_open_qauth == v.getId() || R.id.layout_send_qrcode == v.getId()) {
            // Hides the keyboard before handing off to another app.
            QCL_ScreenUtil.hideSoftInput(mContext, mCodeEdit.getWindowToken());
            // A pending other-way choice wins. For example, mOtherWayType 0 with mLastVerifyType
            // 16 gives 16, while mOtherWayType 4 gives 4.
            int verifyType = (mOtherWayType != 0) ? mOtherWayType : mLastVerifyType;
            ComponentName componentName;
            Intent intent = new Intent();
            intent.putExtra("Open from other app", true);
            // Type 1 opens the OTP page. Types 2, 4, 8, 16 and 32 open the verify page with type,
            // cuid and user name. Any other type returns without launching.
            switch (verifyType) {
                case 1:
                    componentName = new ComponentName(
                            "com.zendavel.qnapauthenticator",
                            QNAP_AUTHENTICATOR_OTP_PAGE);
                    break;
                case 2:
                case 4:
                case 8:
                case 16:
                case 32:
                    componentName = new ComponentName(
                            "com.zendavel.qnapauthenticator",
                            QNAP_AUTHENTICATOR_VERIFY_PAGE);
                    Bundle bundle = new Bundle();
                    bundle.putInt("Verify Type", verifyType);
                    // Uses the login item's cuid only when the server's cuid is empty and the item
                    // exists. For example, server cuid "" and item cuid "abc" gives "abc".
                    bundle.putString("Cuid", TextUtils.isEmpty(mServer.getCuid()) && mSecurityLoginItem != null ?
                            mSecurityLoginItem.getCuid() : mServer.getCuid());
                    bundle.putString("Username", mServer.getUsername());
                    // Only the QR layouts pass the image, re-encoded by getQrCodeBytes, so the
                    // other app can work with the same code.
                    if (verifyType == 2 || verifyType == 16) {
                        bundle.putByteArray("QrCodeByte", getQrCodeBytes(mQrCodeImg));
                    }
                    intent.putExtras(bundle);
                    break;
                default:
                    return;
            }
            intent.setComponent(componentName);
            // The returned code is written into mCodeEdit by onActivityResult.
            startActivityForResult(intent, 1000);
        } else if (R.id.layout_resent_request == v.getId()) {
            // Resend cancels the pending request before starting a new one; initUI uses the same
            // pair.
            cancelSecurityLogin();
            startSecurityLogin();
        }
    }

    /**
     * Opens the screen for choosing another verification type; the choice comes back through the
     * REQUEST_OTHER_VERIFY_TYPE result listener registered in initUI.
     */
    protected abstract void gotoAnotherWayFragment();

    /**
     * Started by initUI when the layout changes outside a configuration change, and by the resend
     * row; it always runs right after cancelSecurityLogin.
     */
    protected abstract void startSecurityLogin();

    /**
     * Called after a state restore in onViewCreated to resume the timer that feeds updateTime.
     */
    protected abstract void startCountDownTimer();

    /**
     * Called before every startSecurityLogin in this class.
     */
    protected abstract void cancelSecurityLogin();

    /**
     * Returning false leaves back handling to the host.
     */
    @Override
    public boolean processBackPressed() {
        return false;
    }

    /**
     * Called by the login button and, after restore, for the polled types from
     * isNeedCheckLoginStatusType.
     */
    protected abstract void getLoginStatus();

    /**
     * Blocking progress dialog. The countdown is hidden while it shows and shown again afterwards,
     * except for type 240, which has no timer.
     */
    protected void showProgressDialog(boolean bShow) {
        if (bShow) {
            QBU_DialogManagerV2.showColorfulProgressDialog(getActivity(), null);
            mTimeTxtView.setVisibility(View.INVISIBLE);
        } else {
            QBU_DialogMgr.getInstance().closeDialog();
            if (mLastVerifyType != 240) {
                mTimeTxtView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * In-page spinner. Both fields stay null when the layout has no progress_view, and the method
     * then does nothing.
     */
    protected void showProgressInPage(boolean bShow) {
        if (null == mProgressAnimatableLayout || null == mProgressAnimatable) {
            return;
        }

        if (bShow) {
            mProgressAnimatableLayout.setVisibility(View.VISIBLE);
            mProgressAnimatable.start();
            mTimeTxtView.setVisibility(View.INVISIBLE);
        } else {
            mProgressAnimatableLayout.setVisibility(View.GONE);
            mProgressAnimatable.stop();
            if (mLastVerifyType != 240) {
                mTimeTxtView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Formats seconds as mm:ss; for example, 125 becomes "02:05". Zero or less shows "00:00". The
     * text uses the normal color above 60 seconds and the error color at 60 or below, so 60 shows
     * "01:00" in red.
     */
    protected void updateTime(int secure) {
        if (null != mTimeTxtView) {
            mTimeTxtView.setVisibility(View.VISIBLE);
            if (secure > 0) {
                int min = secure / 60;
                int sec = secure % 60;
                mTimeTxtView.setText(String.format(Locale.ENGLISH, "%02d:%02d", min, sec));
            } else {
                mTimeTxtView.setText("00:00");
            }
            if (getActivity() != null) {
                if (secure > 60) {
                    mTimeTxtView.setTextColor(ContextCompat.getColor(getActivity(),
                            R.color.qbu_2sv_otp_secure_code_text_color));
                } else {
                    mTimeTxtView.setTextColor(ContextCompat.getColor(getActivity(), R.color.qbu_error_message_color));
                }
            }
        }
    }

    /**
     * Only code-entry types show the error line; for other types a failure leaves it unchanged.
     */
    protected void updateErrMsg() {
        if (null != mErrorMsgTxtView) {
            switch (mLastVerifyType) {
                case 1:
                case 8:
                case 64:
                case 128:
                case 160:
                    mErrorMsgTxtView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A null or empty code is ignored so an earlier value stays shown.
     */
    protected void updateApproveCode(String code) {
        if (null != mApproveCodeTxtView && !TextUtils.isEmpty(code)) {
            mApproveCodeTxtView.setText(code);
        }
    }

    /**
     * Decodes the bytes into a bitmap and reveals the QR layout. Null or empty bytes leave the
     * layout as it was.
     */
    protected void updateQrCode(byte[] qrByte) {
        if (null == mQrCodeLayout || null == mQrCodeImg) {
            return;
        }
        if (null != qrByte && qrByte.length > 0) {
            Drawable drawable = new BitmapDrawable(mContext.getResources(),
                    BitmapFactory.decodeByteArray(qrByte, 0, qrByte.length));
            mQrCodeImg.setImageDrawable(drawable);
            mQrCodeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the type-160 question label; a null or empty question keeps the current text.
     */
    protected void updateQuestion(String question) {
        if (null != mInputCodeTxtView && !TextUtils.isEmpty(question)) {
            mInputCodeTxtView.setText(question);
        }
    }

    /**
     * Returns "" when the field is hidden, so text left in a hidden field is neither saved nor
     * used.
     */
    protected String getInputCode() {
        if (null != mCodeEdit && null != mCodeEdit.getText() && mCodeEdit.getVisibility() == View.VISIBLE) {
            return mCodeEdit.getText().toString();
        }
        return "";
    }

    protected void verifyFail() {
        // The subclass reports a failed check here; only the error line is updated.
        updateErrMsg();
    }

    /**
     * A denied request ends the flow: pressing OK on the message triggers back on the activity.
     */
    protected void showVerifyDenied() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        QBU_DialogManagerV2.showMessageDialog(activity, "",
                getString(R.string.qbu_2sv_login_request_denied_msg), R.string.ok,
                (dialog, which) -> activity.onBackPressed());
    }

    /**
     * Informs the user that the try limit was reached; dismissing it does nothing further.
     */
    protected void showTryLimitFailed() {
        FragmentActivity activity = getActivity();
        if (null == activity) {
            return;
        }
        QBU_DialogManagerV2.showMessageDialog(activity, "", getString(R.string.have_reached_maximum), R.string
                .confirm, null);
    }

    /**
     * Re-reads the server and the enabled types from the arguments on each call, then picks the
     * type and builds the layout. The previous title is captured only while mLastVerifyType is
     * still 0, that is, on the first init.
     */
    protected void initUI(ViewGroup rootView) {
        Bundle arguments = null;
        if (null != getArguments()) {
            arguments = getArguments();
            if (arguments.containsKey("server")) {
                mServer = arguments.getParcelable("server");
            }
            mEnabledVerifyList = arguments.getIntegerArrayList(ENABLED_VERIFY_LIST);
        }
        if (null != arguments && mOtherWayType == 0) {
            if (getActivity() instanceof QBU_Toolbar) {
                if (((QBU_Toolbar) getActivity()).getSupportActionBar() != null && mLastVerifyType == 0) {
                    mPreviousPageTitle = ((QBU_Toolbar) getActivity()).getSupportActionBar().getTitle().toString();
                }
            }
            // Without a pending other-way choice, the type comes from arguments or preferences.
            initUI(rootView, getLastVerifyType(arguments));
        } else {
            initUI(rootView, mOtherWayType);
        }
        // Registered against the view lifecycle, so the listener is removed with the view.
        // Registering again for the same key replaces the earlier listener.
        requireActivity().getSupportFragmentManager().setFragmentResultListener(QBU_VerifyAnotherWayFragment
                .REQUEST_OTHER_VERIFY_TYPE, getViewLifecycleOwner(), new FragmentResultListener() {
            @Override
            public void onFragmentResult(String requestKey, Bundle result) {
                // Only stores the choice; it takes effect on the next initUI, for example from
                // onHiddenChanged, and in onClick.
                mOtherWayType = result.getInt(QBU_VerifyAnotherWayFragment.KEY_OTHER_VERIFY_TYPE);
            }
        });
    }

    /**
     * Inside the authenticator package the argument alone decides. Elsewhere, an already shown
     * type is kept unless an other-way choice is pending. Otherwise the type saved for this server
     * is used if it is still enabled, else the first enabled type. For example, stored 8 with
     * enabled [1, 4] gives 1.
     */
    private int getLastVerifyType(Bundle arguments) {
        String packageName = QCL_HelperUtil.getVlinkAppPackageName(mContext);
        if (packageName.equalsIgnoreCase("com.zendavel.qnapauthenticator")) {
            return arguments.getInt(LAST_VERIFY_TYPE);
        } else {
            try {
                if (mLastVerifyType != 0 && mOtherWayType == 0) {
                    return mLastVerifyType;
                }
                // Read here so the right preference file is chosen; this also fixes the title that
                // getActionBarTitleString returns.
                mIsEnablePasswordLess = arguments.getBoolean(ENABLED_PASSWORD_LESS);
                SharedPreferences prefs = mIsEnablePasswordLess ? mContext.getSharedPreferences
                        (PREFERENCE_NAME_PASSWORD_LESS, Context.MODE_PRIVATE) : mContext.getSharedPreferences(
                                PREFERENCE_NAME_2SV,
                                Context.MODE_PRIVATE);
                int lastType = prefs.getInt(PREFERENCE_LAST_VERIFY_TYPE + mServer.getUniqueID(), 0);
                if (lastType != 0 && mEnabledVerifyList.contains(lastType)) {
                    return lastType;
                } else {
                    return mEnabledVerifyList.get(0);
                }
            } catch (Exception e) {
                // Any failure, such as an empty enabled list or a missing server, is logged and
                // gives 0, which shows the type-1 layout.
                DebugLog.log(e);
                return 0;
            }
        }
    }

    /**
     * Remembers the chosen type per server for the next login. It does nothing inside the
     * authenticator package.
     */
    protected void setLastVerifyType(int verifyType) {
        String packageName = QCL_HelperUtil.getVlinkAppPackageName(mContext);
        if (!packageName.equalsIgnoreCase("com.zendavel.qnapauthenticator")) {
            SharedPreferences prefs = mIsEnablePasswordLess ? mContext.getSharedPreferences
                    (PREFERENCE_NAME_PASSWORD_LESS, Context.MODE_PRIVATE) : mContext.getSharedPreferences(PREFERENCE_NAME_2SV, Context.MODE_PRIVATE);
            // Types 64, 128 and 160 are never stored, so the next login falls back to an earlier
            // stored type or the first enabled one.
            if (verifyType == 64 || verifyType == 128 || verifyType == 160) {
                return;
            }
            prefs.edit().putInt(PREFERENCE_LAST_VERIFY_TYPE + mServer.getUniqueID(), verifyType).apply();
        }
    }

    /**
     * Binds views and builds the layout for one type. sameType is computed before mLastVerifyType
     * is overwritten; it is false whenever an other-way choice is pending.
     */
    protected void initUI(ViewGroup rootView, int verifyType) {
        boolean sameType = (mLastVerifyType == verifyType) && (mOtherWayType == 0);
        // Views are looked up again on every call because the root may be a freshly inflated
        // layout after a rotation.
        mRootView = rootView;
        mLastVerifyType = verifyType;


        TextView msgTxtView = (TextView) rootView.findViewById(R.id.textView_msg);
        mRootView.findViewById(R.id.another_way_btn).setOnClickListener(this);
        mErrorMsgTxtView = (TextView) (mRootView.findViewById(R.id.textView_error_msg));
        mErrorMsgTxtView.setVisibility(View.INVISIBLE);
        mLoginBtn = (Button) mRootView.findViewById(R.id.login_btn);
        mLoginBtn.setOnClickListener(this);
        mCodeEdit = (AppCompatEditText) mRootView.findViewById(R.id.editText_code);
        mCodeEdit.addTextChangedListener(mTextWatcher);
        mTimeTxtView = (TextView) mRootView.findViewById(R.id.textView_time);
        mInputCodeTxtView = mRootView.findViewById(R.id.tv_input_code);
        mQrCodeImg = (ImageView) mRootView.findViewById(R.id.imageView_qr_code);
        mQrCodeLayout = (ViewGroup) mRootView.findViewById(R.id.layout_qr_code);
        mApproveCodeTxtView = (TextView) mRootView.findViewById(R.id.textView_approve_code);
        mSecurityCodeGroup = mRootView.findViewById(R.id.group_security_code);
        mEnterPwLayout = mRootView.findViewById(R.id.til_enter_password);
        mPasswordEt = mRootView.findViewById(R.id.tiet_enter_password);
        mUserNameLayout = mRootView.findViewById(R.id.linearLayout_account);
        mUserImage = mRootView.findViewById(R.id.iv_user);
        mUserName = mRootView.findViewById(R.id.tv_username);

        ((Button) mRootView.findViewById(R.id.btn_security_login_zoom_in)).setOnClickListener(this);
        mRootView.findViewById(R.id.layout_open_qauth).setOnClickListener(this);
        ImageView mProgressIv;
        if ((mProgressIv = rootView.findViewById(R.id.progress_view)) != null) {
            mProgressIv.setImageDrawable(
                    AnimatedVectorDrawableCompat.create(mContext, R.drawable.qbu_svg_ic_progress));
            mProgressAnimatableLayout = rootView.findViewById(R.id.layout_progress);
            mProgressAnimatable = (Animatable) mProgressIv.getDrawable();
        }

        updateLoginButtonStatus();
        updateUsernameUI();
        // The same type outside a configuration change stops here, so typed input, progress and
        // the running login are left untouched.
        if (sameType && !mIsConfigurationChanged) {
            return;
        }

        // Everything starts hidden except the message and timer, and each case turns on only what
        // its type needs.
        int codeEdtVisible = View.GONE;
        int getSecurityGroupVisible = View.GONE;
        int loginBtnVisible = View.GONE;
        int msgTxtViewVisible = View.VISIBLE;
        int timeTxtViewVisible = View.VISIBLE;
        int approveCodeTxtViewVisible = View.GONE;
        int qrCodeLayoutVisible = View.GONE;
        int enterPwVisible = View.GONE;
        switch (mLastVerifyType) {
            case 1:
            // 0 shares the type-1 numeric code layout.
            case 0:
                msgTxtView.setText(getResources().getString(R.string.qbu_2sv_otp_msg));
                mInputCodeTxtView.setText(R.string.qbu_2sv_security_code);
                mCodeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                codeEdtVisible = View.VISIBLE;
                getSecurityGroupVisible = View.VISIBLE;
                loginBtnVisible = View.VISIBLE;
                break;
            case 64:
            case 128:
                msgTxtView.setText(getResources().getString(R.string.qbu_2sv_verify_code_by_email_msg));
                mInputCodeTxtView.setText(R.string.qbu_2sv_verification_code);
                codeEdtVisible = View.VISIBLE;
                getSecurityGroupVisible = View.VISIBLE;
                loginBtnVisible = View.VISIBLE;
                break;
            case 4:
            case 32:
                msgTxtView.setText(getResources().getString(R.string.qbu_2sv_approve_msg));
                // The approve code starts INVISIBLE, keeping its space; updateUI reveals it when
                // progress ends.
                approveCodeTxtViewVisible = View.INVISIBLE;
                break;
            case 2:
            case 16:
                msgTxtView.setText(getResources().getString(R.string.qbu_2sv_qr_code_msg));
                // Like the approve code, the QR layout stays INVISIBLE until updateUI or
                // updateQrCode shows it.
                qrCodeLayoutVisible = View.INVISIBLE;
                break;
            case 8:
                msgTxtView.setText(getResources().getString(R.string.qbu_2sv_verify_code_msg));
                mInputCodeTxtView.setText(R.string.qbu_2sv_verification_code);
                mCodeEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                // Type 8 also starts hidden; updateUI makes the field and group visible once
                // progress ends.
                codeEdtVisible = View.INVISIBLE;
                loginBtnVisible = View.VISIBLE;
                getSecurityGroupVisible = View.INVISIBLE;
                break;
            case 160:
                msgTxtView.setText(getResources().getString(R.string.qbu_2sv_security_question_title));
                // The label is blank until updateQuestion supplies the question for type 160.
                mInputCodeTxtView.setText("");
                mCodeEdit.setInputType(InputType.TYPE_CLASS_TEXT);

                codeEdtVisible = View.VISIBLE;
                getSecurityGroupVisible = View.VISIBLE;
                loginBtnVisible = View.VISIBLE;
                break;
            case 240:
                // Enabled at once, because updateLoginButtonStatus only handles the code-field
                // types.
                mLoginBtn.setEnabled(true);
                loginBtnVisible = View.VISIBLE;
                enterPwVisible = View.VISIBLE;
                getSecurityGroupVisible = View.GONE;
                timeTxtViewVisible = View.GONE;
                msgTxtViewVisible = View.GONE;
                codeEdtVisible = View.GONE;
                break;
            default:
                break;
        }
        mLoginBtn.setVisibility(loginBtnVisible);
        mCodeEdit.setVisibility(codeEdtVisible);
        mSecurityCodeGroup.setVisibility(getSecurityGroupVisible);
        mApproveCodeTxtView.setVisibility(approveCodeTxtViewVisible);
        mQrCodeLayout.setVisibility(qrCodeLayoutVisible);
        // Clears a code left from a previous type whenever the field is shown.
        if (mCodeEdit.getVisibility() == View.VISIBLE && (null != mCodeEdit.getText())) {
            mCodeEdit.getText().clear();
        }

        mEnterPwLayout.setVisibility(enterPwVisible);
        msgTxtView.setVisibility(msgTxtViewVisible);
        mTimeTxtView.setVisibility(timeTxtViewVisible);

        initActionUI(rootView, mLastVerifyType);
        // The login restarts only for a real type change. The flag is then reset, so the next type
        // switch starts the login again.
        if (!mIsConfigurationChanged) {
            cancelSecurityLogin();
            startSecurityLogin();
        }
        mIsConfigurationChanged = false;
    }

    /**
     * Sets up the optional rows under the main content. If any required row is missing from the
     * layout, only the install check takes effect and the method returns early.
     */
    protected void initActionUI(ViewGroup rootView, final int verifyType) {
        mSendQrCodeViewGroup = (ViewGroup) rootView.findViewById(R.id.layout_send_qrcode);
        mResendRequestViewGroup = (ViewGroup) rootView.findViewById(R.id.layout_resent_request);
        mResendTxtView = rootView.findViewById(R.id.tv_resend_request_title);
        mOpenQAuthViewGroup = (ViewGroup) rootView.findViewById(R.id.layout_open_qauth);
        mKeepLoggedInLayout = (ViewGroup) rootView.findViewById(R.id.layout_keep_logged_in);
        mKeepLoggedInSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_keep_logged_in);
        mIsInstallQnapAuth = QCL_HelperUtil.isApplicationInstalled(getActivity
                (), "com.zendavel.qnapauthenticator");

        if (mSendQrCodeViewGroup == null ||
                mResendRequestViewGroup == null ||
                mOpenQAuthViewGroup == null ||
                mKeepLoggedInSwitch == null) {
            return;
        }

        mSecurityCodeGroup.setOnClickListener(this);
        mResendRequestViewGroup.setOnClickListener(this);
        mOpenQAuthViewGroup.setOnClickListener(this);
        mKeepLoggedInLayout.setOnClickListener(this);
        // The switch reflects the server's remember-password value, where "1" means on.
        mKeepLoggedInSwitch.setChecked(mServer.getDoRememberPassword().equals("1"));

        switch (verifyType) {
            case 1:
                mSendQrCodeViewGroup.setVisibility(View.GONE);
                mResendRequestViewGroup.setVisibility(View.GONE);
                // For type 1, the open-app row appears only when the authenticator app is
                // installed.
                mOpenQAuthViewGroup.setVisibility(mIsInstallQnapAuth ? View.VISIBLE : View.GONE);
                break;
            case 4:
            case 8:
            case 32:
                mSendQrCodeViewGroup.setVisibility(View.GONE);
                // Resend stays INVISIBLE until updateActionUI is called with verifyFailed true.
                mResendRequestViewGroup.setVisibility(View.INVISIBLE);
                mOpenQAuthViewGroup.setVisibility(mIsInstallQnapAuth ? View.INVISIBLE : View.GONE);
                if(verifyType == 8){
                    mResendTxtView.setText(R.string.qbu_2sv_resend_verification_code);
                }else{
                    mResendTxtView.setText(R.string.qbu_2sv_resend_request);
                }
                break;
            case 2:
            case 16:
                // The send-QR row is reserved only when the app is installed; updateActionUI shows
                // it and attaches the click listener.
                mSendQrCodeViewGroup.setVisibility(mIsInstallQnapAuth ? View.INVISIBLE : View.GONE);
                mResendRequestViewGroup.setVisibility(View.GONE);
                mOpenQAuthViewGroup.setVisibility(View.GONE);
                break;
            case 64:
            case 128:
            case 160:
            case 240:
                mSendQrCodeViewGroup.setVisibility(View.GONE);
                mResendRequestViewGroup.setVisibility(View.GONE);
                mOpenQAuthViewGroup.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Hides the type's main content while a request is in progress. For types 8 and 160, it also
     * empties the code field on every call.
     */
    protected void updateUI(boolean inProgressing, boolean loginSuccess) {
        switch (mLastVerifyType) {
            case 2:
            case 16:
                mQrCodeLayout.setVisibility(inProgressing ? View.INVISIBLE : View.VISIBLE);
                break;
            case 4:
            case 32:
                mApproveCodeTxtView.setVisibility(inProgressing ? View.INVISIBLE : View.VISIBLE);
                break;
            case 8:
            case 160:
                mCodeEdit.setVisibility(inProgressing ? View.INVISIBLE : View.VISIBLE);
                mCodeEdit.setText("");
                mSecurityCodeGroup.setVisibility(inProgressing ? View.INVISIBLE : View.VISIBLE);
                break;
            default:
                break;
        }

    }

    /**
     * Shows or hides the action rows for the current type. Resend appears only after a failure,
     * and the app-dependent rows only when the app is installed.
     */
    protected void updateActionUI(boolean bProgress, boolean verifyFailed) {
        if (null == mSendQrCodeViewGroup || null == mResendRequestViewGroup || null == mOpenQAuthViewGroup) {
            return;
        }

        switch (mLastVerifyType) {
            case 2:
            case 16:
                if (mIsInstallQnapAuth) {
                    mSendQrCodeViewGroup.setVisibility(bProgress ? View.INVISIBLE : View.VISIBLE);
                    mSendQrCodeViewGroup.setOnClickListener(this);
                }
                break;
            case 4:
            case 8:
            case 32:
                mResendRequestViewGroup.setVisibility(verifyFailed ? View.VISIBLE : View.INVISIBLE);
                if (mIsInstallQnapAuth) {
                    mOpenQAuthViewGroup.setVisibility(bProgress ? View.INVISIBLE : View.VISIBLE);

                }
                break;
            default:
                break;
        }
    }

    /**
     * Type 240 shows a left-aligned medium name with an account icon; every other type shows a
     * centered small name with a host icon.
     */
    private void updateUsernameUI() {
        mUserName.setText(getUserNameWithHostName(mServer, mSecurityLoginItem));

        if (mLastVerifyType == 240) {
            mUserNameLayout.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            mUserImage.setImageResource(R.drawable.qbu_icon_account);
            TextViewCompat.setTextAppearance(mUserName, android.R.style.TextAppearance_Medium);
        } else {
            mUserNameLayout.setGravity(Gravity.CENTER);
            TextViewCompat.setTextAppearance(mUserName, android.R.style.TextAppearance_Small);
            mUserImage.setImageResource(R.drawable.qbu_2sv_user_host);
        }
        mUserName.setTextColor(ContextCompat.getColor(mContext, R.color.qbu_text_color_primary));
    }

    private void updateBtnStatus(Button btn, boolean isEnable) {
        // Does nothing when detached or when the button is missing.
        if (btn == null || getActivity() == null) {
            return;
        }
        btn.setEnabled(isEnable);
    }

    /**
     * Types 1, 8, 64 and 128 need at least 6 characters: "12345" leaves the button disabled and
     * "123456" enables it. Type 160 needs any text. Other types keep the current state.
     */
    private void updateLoginButtonStatus() {
        if (null == mCodeEdit || null == mCodeEdit.getText()) {
            return;
        }

        switch (mLastVerifyType) {
            case 1:
            case 8:
            case 64:
            case 128:
                updateBtnStatus(mLoginBtn, !mCodeEdit.getText().toString().isEmpty()
                        && mCodeEdit.getText().toString().length() >= VERIFY_CODE_LENGTH);
                break;
            case 160:
                updateBtnStatus(mLoginBtn, !mCodeEdit.getText().toString().isEmpty());
                break;
            default:
                break;
        }
    }

    /**
     * Shows the small QR drawable in a full-screen dialog. The close icon and the outside area
     * both cancel it. Its reference is stored on show and cleared on cancel, and any failure is
     * logged instead of thrown.
     */
    protected void showFullScreenQrCodeDialog(Context context) {
        try {
            Drawable mFullScreenQrCodeImgDrawable = mQrCodeImg.getDrawable();
            View fullScreenView = View.inflate(context, R.layout.qbu_fullscreen_qrcode_dialog, null);
            ImageView mFullScreenQrCodeImg = fullScreenView.findViewById(R.id.iv_fullscreen_qr_code);
            mFullScreenQrCodeImg.setImageDrawable(mFullScreenQrCodeImgDrawable);
            ImageView mQuitFullScreenImg = fullScreenView.findViewById(R.id.iv_fullscreen_close);
            mQuitFullScreenImg.setOnClickListener((View v) -> {
                if (null != mFullScreenQrCodeDialog) {
                    mFullScreenQrCodeDialog.cancel();
                }
            });

            View mOutSide = fullScreenView.findViewById(R.id.view_fullscreen_outside);
            mOutSide.setOnClickListener((View v) -> {
                if (null != mFullScreenQrCodeDialog) {
                    mFullScreenQrCodeDialog.cancel();
                }
            });

            final QBU_DialogFullScreenBase fullScreenBaseDialog = new QBU_DialogFullScreenBase("", fullScreenView);
            fullScreenBaseDialog.setIsShowToolbar(false);
            fullScreenBaseDialog.setCallback(new QBU_DialogFullScreenBase.NoticeDialogListener() {
                @Override
                public void onDialogShow(Dialog dialog) {
                    // The cancel listener is set before the reference is stored, so every later
                    // cancel resets it to null.
                    dialog.setOnCancelListener((DialogInterface dialogInterface) -> mFullScreenQrCodeDialog = null);
                    mFullScreenQrCodeDialog = dialog;
                }

                @Override
                public void onDialogDismiss() {
                    //Do nothing
                }
            });
            if (getFragmentManager() != null) {
                fullScreenBaseDialog.show(getFragmentManager(), null);
            } else {
                DebugLog.log("showFullScreenQrCodeDialog failed. getFragmentManager() is null");
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Re-encodes the shown image as JPEG at quality 100. A null or non-bitmap drawable throws
     * inside the try, and the method returns null.
     */
    private byte[] getQrCodeBytes(ImageView imageView) {
        if (null == imageView) {
            return null;
        }

        try {
            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            stream.close();

            return byteArray;
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return null;
    }

    /**
     * Besides the check, an offline result shows a short toast, so callers don't show their own
     * message.
     */
    private boolean isNetworkAvailable() {
        boolean isAvailable = QCL_NetworkCheck.networkIsAvailable(mContext);
        if(!isAvailable){
            Toast.makeText(getActivity(), R.string.noNetwork, Toast.LENGTH_SHORT).show();
        }
        return isAvailable;
    }

    /**
     * Returns only the user name for type 240 or when no host name is known. Otherwise it returns
     * name@host; for example, "admin" and "nas1" give "admin@nas1". A null server gives "".
     */
    private String getUserNameWithHostName(QCL_Server server, QCL_IPInfoItem securityLoginItem) {
        if (null == server) {
            return "";
        }
        if ((mLastVerifyType == 240) || (securityLoginItem == null) ||
        TextUtils.isEmpty(securityLoginItem.getHostName())) {
            return server.getUsername();
        } else {
            return server.getUsername() + "@" + securityLoginItem.getHostName();
        }
    }
}
