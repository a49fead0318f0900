/*
 * Wraps a BluetoothSocket: connect first, then use the streams, then close.
 */
package com.zaldanix.clusbsync;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class wraps a BluetoothSocket.
 */
public class BluetoothSocketHelper {
	protected BluetoothSocket m_btSocket = null;
	
	public BluetoothSocketHelper(BluetoothSocket btSocket) { m_btSocket = btSocket; }
	
	/**
	 * Blocks until connected and throws IOException if the connection fails.
	 */
	public void connect() throws IOException { m_btSocket.connect(); }
	public void close() throws IOException { m_btSocket.close(); }
	public OutputStream getOutputStream() throws IOException { return m_btSocket.getOutputStream(); }
	public InputStream getInputStream() throws IOException { return m_btSocket.getInputStream(); }
	/**
	 * Each call builds a new wrapper around the same remote device.
	 */
	public BluetoothDeviceHelper getRemoteDevice() { return new BluetoothDeviceHelper(m_btSocket.getRemoteDevice()) ; }
}
