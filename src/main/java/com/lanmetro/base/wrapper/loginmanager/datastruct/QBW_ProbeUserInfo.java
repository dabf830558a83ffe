package com.lanmetro.base.wrapper.loginmanager.datastruct;

/**
 * JSON answer of the NAS's per-user login probe: which ways of logging in are switched on.
 */
public class QBW_ProbeUserInfo {
    public int status = 0;
    public int error_code = 0;
    public Data data = new Data();

    public boolean isPasswordlessEnable() {
        return data != null && data.passwordless_en == 1;
    }

    public static class Data {
        public int approve_login_en = 0;
        public int last_passwordless_type = 0;
        public int qrcode_en = 0;
        public int passwordless_en = 0;
        public int password_en = 1;
    }
}
