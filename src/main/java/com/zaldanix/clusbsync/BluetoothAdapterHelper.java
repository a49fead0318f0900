/*
 * Thin wrapper around a BluetoothAdapter. Every method forwards to m_adapter, and results come
 * back as BluetoothDeviceHelper or BluetoothServerSocketHelper instead of the platform types.
 */
package com.zaldanix.clusbsync;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 * This class wraps a BluetoothAdapter.
 */
public class BluetoothAdapterHelper {
	protected BluetoothAdapter m_adapter = null;
	
	public BluetoothAdapterHelper(BluetoothAdapter adapter) { m_adapter = adapter; }
	
	/**
	 * On a device without Bluetooth the platform returns a null adapter, yet a helper is still
	 * returned, so instance methods would then throw.
	 */
	public static BluetoothAdapterHelper getDefaultAdapter() { return new BluetoothAdapterHelper(BluetoothAdapter.getDefaultAdapter()); }
	public boolean isEnabled() {return m_adapter.isEnabled(); }
	public static String get_ACTION_REQUEST_ENABLE() { return BluetoothAdapter.ACTION_REQUEST_ENABLE; }
	public ArrayList<BluetoothDeviceHelper> getBondedDevices() { 
		ArrayList<BluetoothDeviceHelper> result = new ArrayList<BluetoothDeviceHelper>();
		final Set<BluetoothDevice> btDevices = m_adapter.getBondedDevices();
		
		// Null entries are skipped, so the list holds only usable wrappers; an empty set gives an
		// empty list.
		for(BluetoothDevice btDevice : btDevices) {
			if(btDevice != null)
				result.add(new BluetoothDeviceHelper(btDevice));
		}
		
		return result;
	}
	/**
	 * Any IOException from the platform passes through; the returned server socket stays open
	 * until closed.
	 */
	public BluetoothServerSocketHelper listenUsingRfcommWithServiceRecord(String sServiceName, UUID uuid) throws IOException {
		return new BluetoothServerSocketHelper(m_adapter.listenUsingRfcommWithServiceRecord(sServiceName, uuid));
	}
	/**
	 * The platform rejects a badly formed address with IllegalArgumentException.
	 */
	public BluetoothDeviceHelper getRemoteDevice(String sAddress) {
		return new BluetoothDeviceHelper(m_adapter.getRemoteDevice(sAddress));
	}
	public String getAddress() { return m_adapter.getAddress(); }
	public String getName() { return m_adapter.getName(); }
}
