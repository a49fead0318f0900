/*
 * Wraps a BluetoothServerSocket so accepted connections come back as BluetoothSocketHelper.
 */
package com.zaldanix.clusbsync;

import android.bluetooth.BluetoothServerSocket;

import java.io.IOException;

/**
 * This class wraps a BluetoothServerSocket.
 */
public class BluetoothServerSocketHelper {
	protected BluetoothServerSocket m_btServerSocket = null;
	
	public BluetoothServerSocketHelper(BluetoothServerSocket btServerSocket) { m_btServerSocket = btServerSocket; }
	
	/**
	 * Blocks up to timeout milliseconds and throws IOException on timeout or close.
	 */
	public BluetoothSocketHelper accept(int timeout) throws IOException { return new BluetoothSocketHelper( m_btServerSocket.accept(timeout)); }
	public void close() throws IOException { m_btServerSocket.close(); }
}
