/*
 * Shows a login dialog prefilled from a server record and returns the typed username, the password
 * and the remember-me choice through LoginConfirmListener. Show inflates the layout and wires a
 * label that toggles the password between masked and visible. It shows or hides the guest-login
 * row and locks or unlocks the username field according to server.isQGenie(). OK and Cancel both
 * hide the soft keyboard and cancel the dialog, but only OK calls the listener, and it does so
 * before the dialog closes. If activity or server is null, nothing is built or shown.
 */
package com.zendavel.qphoto.widget.dialog.login;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qphoto.R;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_ScreenUtil;

public class AccountPasswordInputDialog {
    public interface LoginConfirmListener{
        void OnLoginConFirm(String username, String password, boolean isRememberMe);
    }

    /**
     * The listener may be null; the dialog still opens and closes, but OK then reports nothing.
     */
    public static void Show(final Activity activity, final QCL_Server server, final LoginConfirmListener listener){
        if (activity != null && server != null){
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_username_or_password);
            // Turning off cancel means Back and outside taps do nothing, so the OK and Cancel
            // buttons are the only ways to close the dialog.
            dialog.setCancelable(false);


            EditText editTextUsername = dialog.findViewById(R.id.editText_username);
            final EditText editTextUserpassword = dialog.findViewById(R.id.editText_userpassword);
            final CheckBox checkBoxRememberPassword = dialog.findViewById(R.id.checkBox_RememberPassword);
            RelativeLayout layout = dialog.findViewById(R.id.relativeLayout_GuestLogin);
            final CheckBox checkBoxGuestLogin = dialog.findViewById(R.id.checkBox_GuestLogin);
            final TextView mShowPasswordDetail    = dialog.findViewById(R.id.showpassword_toggle);

            mShowPasswordDetail.setOnClickListener(new View.OnClickListener (){
                @Override
                public void onClick(View view) {

                    // The label names the action it will perform. While it reads "show" the field
                    // is masked, so a click makes the text visible and switches the label to
                    // "hide". Any other label text falls to the masking branch.
                    if ( mShowPasswordDetail.getText().equals(activity.getString(R.string.show))){
                        editTextUserpassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        mShowPasswordDetail.setText(R.string.hide);
                    } else {
                        editTextUserpassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        mShowPasswordDetail.setText(R.string.show);
                    }
                    // Setting the caret to the end of the existing text keeps typing after a
                    // toggle appending rather than inserting mid-text.
                    editTextUserpassword.setSelection(editTextUserpassword.getText().length());
                }
            });


            // When isQGenie() is true the guest-login row appears and the username cannot be
            // edited, so the prefilled name is what OK submits.
            if (server.isQGenie()){
                layout.setVisibility(View.VISIBLE);
                editTextUsername.setEnabled(false);
            }else{
                layout.setVisibility(View.GONE);
                editTextUsername.setEnabled(true);
            }

            String username = server.getUsername();
            // Only the exact string "1" checks the box; "0", "true" or anything else leaves it
            // unchecked.
            boolean isRememberPassword = server.getDoRememberPassword().equals("1");

            editTextUsername.setText(username);
            checkBoxRememberPassword.setChecked(isRememberPassword);

            Button buttonOk = (Button) dialog.findViewById(R.id.btn_ok);
            Button buttonCancel = (Button) dialog.findViewById(R.id.btn_cancel);
            buttonOk.setText(activity.getString(R.string.login));
            // The anonymous click listeners below capture the username field through this final
            // copy.
            final EditText finalEditTextUsername = editTextUsername;
            buttonOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    String username = "";
                    String password = "";
                    boolean isRememberMe = false;
                    
                    // An empty field yields "" rather than null, so the listener always receives
                    // non-null strings.
                    if ( finalEditTextUsername != null && finalEditTextUsername.length() > 0){
                        username = finalEditTextUsername.getText().toString();
                    }
                    if( editTextUserpassword != null && editTextUserpassword.length() > 0 ){
                        password = editTextUserpassword.getText().toString();
                    }
                    if ( checkBoxRememberPassword != null ){
                        isRememberMe = checkBoxRememberPassword.isChecked();
                    }

                    // The callback runs first, and the keyboard is hidden and the dialog cancelled
                    // only after it returns.
                    if(listener != null){
                        listener.OnLoginConFirm(username, password, isRememberMe);
                    }

                    QCL_ScreenUtil.hideSoftInput(activity, finalEditTextUsername.getWindowToken());
                    dialog.cancel();
                }

            });
            buttonCancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    // Cancel never calls the listener, so the caller gets no signal that login was
                    // abandoned.
                    QCL_ScreenUtil.hideSoftInput(activity, finalEditTextUsername.getWindowToken());
                    dialog.cancel();

                }

            });

            dialog.show();
        }
    }
}
