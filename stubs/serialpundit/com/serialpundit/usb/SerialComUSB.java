/*
 * Stand-in for SerialPundit's SerialComUSB: SerialPundit is not served by any registry here. Only
 * the members this program calls; jSerialComm lists the ports.
 */
package com.serialpundit.usb;

import com.fazecast.jSerialComm.SerialPort;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SerialComUSB {

    /** Kept for the callers' form; jSerialComm loads its own native library. */
    public SerialComUSB(String libDirectory, String loadedLibName) {
    }

    /**
     * Ports whose USB vendor and product id match (and serial number, where one is given). A port
     * with no USB bus, such as a pty, is named by the system property serialpundit.port.vvvv_pppp
     * (the ids in lower-case hex) and comes first while it exists.
     */
    public String[] findComPortFromUSBAttributes(int usbVidToMatch, int usbPidToMatch, String serialNumber) {
        List<String> ports = new ArrayList<>();
        String setting = System.getProperty(String.format("serialpundit.port.%04x_%04x", usbVidToMatch, usbPidToMatch));
        if (setting != null && new File(setting).exists()) {
            ports.add(setting);
        }
        for (SerialPort port : SerialPort.getCommPorts()) {
            if (port.getVendorID() == usbVidToMatch && port.getProductID() == usbPidToMatch
                    && (serialNumber == null || serialNumber.equals(port.getSerialNumber()))) {
                ports.add(port.getSystemPortPath());
            }
        }
        return ports.toArray(new String[0]);
    }
}
