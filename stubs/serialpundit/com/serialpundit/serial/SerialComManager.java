/*
 * Stand-in for SerialPundit's SerialComManager: SerialPundit is not served by any registry here.
 * Only the members this program calls; jSerialComm does the port work. Reads never block.
 */
package com.serialpundit.serial;

import com.fazecast.jSerialComm.SerialPort;
import com.serialpundit.core.SerialComException;

import java.util.HashMap;
import java.util.Map;

public class SerialComManager {

    public enum DATABITS {
        DB_8(8);
        final int value;
        DATABITS(int value) { this.value = value; }
    }

    public enum STOPBITS {
        SB_1(SerialPort.ONE_STOP_BIT);
        final int value;
        STOPBITS(int value) { this.value = value; }
    }

    public enum PARITY {
        P_NONE(SerialPort.NO_PARITY);
        final int value;
        PARITY(int value) { this.value = value; }
    }

    public enum BAUDRATE {
        B1200(1200), B57600(57600);
        final int value;
        BAUDRATE(int value) { this.value = value; }
    }

    public enum FLOWCONTROL {
        NONE(SerialPort.FLOW_CONTROL_DISABLED);
        final int value;
        FLOWCONTROL(int value) { this.value = value; }
    }

    private final Map<Long, SerialPort> ports = new HashMap<>();
    private long lastHandle;

    public long openComPort(String portName, boolean enableRead, boolean enableWrite, boolean exclusiveOwnerShip)
            throws SerialComException {
        SerialPort port = SerialPort.getCommPort(portName);
        if (!port.openPort()) {
            throw new SerialComException("Unable to open " + portName);
        }
        port.setComPortTimeouts(SerialPort.TIMEOUT_NONBLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, 0, 0);
        ports.put(++lastHandle, port);
        return lastHandle;
    }

    public void configureComPortData(long handle, DATABITS dataBits, STOPBITS stopBits, PARITY parity,
            BAUDRATE baudRate, int custBaud) throws SerialComException {
        if (!port(handle).setComPortParameters(baudRate.value, dataBits.value, stopBits.value, parity.value)) {
            throw new SerialComException("Unable to configure the port");
        }
    }

    public void configureComPortControl(long handle, FLOWCONTROL flowctrl, char xon, char xoff,
            boolean parFraming, boolean overFlowErr) throws SerialComException {
        if (!port(handle).setFlowControl(flowctrl.value)) {
            throw new SerialComException("Unable to set flow control");
        }
    }

    public void writeString(long handle, String data, int delay) throws SerialComException {
        writeBytes(handle, data.getBytes());
    }

    public void writeBytes(long handle, byte[] buffer) throws SerialComException {
        if (port(handle).writeBytes(buffer, buffer.length) != buffer.length) {
            throw new SerialComException("Unable to write to the port");
        }
    }

    /** What waits in the port, at most byteCount bytes, or null when nothing does. */
    public byte[] readBytes(long handle, int byteCount) throws SerialComException {
        SerialPort port = port(handle);
        int available = Math.min(port.bytesAvailable(), byteCount);
        if (available <= 0) {
            return null;
        }
        byte[] buffer = new byte[available];
        return port.readBytes(buffer, available) == available ? buffer : null;
    }

    /** What waits in the port as text, or null when nothing does. */
    public String readString(long handle) throws SerialComException {
        byte[] data = readBytes(handle, Integer.MAX_VALUE);
        return data == null ? null : new String(data);
    }

    /**
     * Drops the bytes received and not yet read. Writes are handed to the system at once, so no
     * written byte waits here to be dropped.
     */
    public void clearPortIOBuffers(long handle, boolean clearRxPort, boolean clearTxPort) throws SerialComException {
        if (clearRxPort) {
            readBytes(handle, Integer.MAX_VALUE);
        }
    }

    /**
     * jSerialComm's close drops what the system has not yet passed to the other end, so the close
     * first gives the system a moment to pass on the last bytes written, as a device's driver does.
     */
    public void closeComPort(long handle) throws SerialComException {
        SerialPort port = ports.remove(handle);
        try {
            Thread.sleep(50);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        if (port == null || !port.closePort()) {
            throw new SerialComException("Unable to close the port");
        }
    }

    private SerialPort port(long handle) throws SerialComException {
        SerialPort port = ports.get(handle);
        if (port == null) {
            throw new SerialComException("No open port has handle " + handle);
        }
        return port;
    }
}
