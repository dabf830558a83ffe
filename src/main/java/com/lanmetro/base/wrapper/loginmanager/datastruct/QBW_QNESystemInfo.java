package com.lanmetro.base.wrapper.loginmanager.datastruct;

/**
 * JSON answer of /info/system on NAS models of the other OS flavour; code 200 means found.
 */
public class QBW_QNESystemInfo {
    public int code = 0;
    public Firmware firmware = new Firmware();
    public Model model = new Model();

    public static class Firmware {
        public String version = "";
    }

    public static class Model {
        public String server_name = "";
        public String cuid = "";
    }
}
