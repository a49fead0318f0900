/*
 * Wraps a BluetoothDevice, forwarding name and address and returning its RFCOMM sockets as
 * BluetoothSocketHelper.
 */
package com.zaldanix.clusbsync;

import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.util.UUID;

/**
 * This class wraps a BluetoothDevice.
 */
public class BluetoothDeviceHelper {
	protected BluetoothDevice m_device = null;
	
	public BluetoothDeviceHelper(BluetoothDevice device) { m_device = device; }
	
	public String getName() { return m_device.getName(); }
	public String getAddress() { return m_device.getAddress(); }
	/**
	 * The insecure variant needs no authenticated, encrypted link; both return unconnected sockets
	 * that need connect().
	 */
	public BluetoothSocketHelper createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return new BluetoothSocketHelper(m_device.createInsecureRfcommSocketToServiceRecord(uuid));
	}
	public BluetoothSocketHelper createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
		return new BluetoothSocketHelper(m_device.createRfcommSocketToServiceRecord(uuid));
	}
}
