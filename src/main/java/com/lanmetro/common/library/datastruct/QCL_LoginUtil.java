package com.lanmetro.common.library.datastruct;

/** Builds the address items a login tries when the user set the ports by hand. */
public class QCL_LoginUtil {

    /**
     * An item for one address of the server with the port the user typed: the internal port for a
     * LAN address (port type 1), the external one otherwise (port type 2). The server's port
     * stands in for a port the user left empty. hostName is the host the user gave.
     */
    public static QCL_IPInfoItem getConnetItem(QCL_Server server, String hostName, String address, boolean oneTry,
                                               int connectIPType, boolean isLanAddress) {
        String port = isLanAddress ? server.getUserInputInternalPort() : server.getUserInputExternalPort();
        if (port == null || port.isEmpty()) {
            port = server.getPort();
        }
        QCL_IPInfoItem item = new QCL_IPInfoItem(address, port, -1, connectIPType, isLanAddress ? 1 : 2, oneTry, true);
        item.setHostName(hostName);
        return item;
    }
}
