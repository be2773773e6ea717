/*
 * Finds a USB device by vendor id through UsbManager, asks the user for access to it, and then
 * runs bulk and control transfers over one shared UsbDeviceConnection. The constructor picks the
 * device and starts the permission request; callers then poll waitHasPermission or isConnected
 * before moving data. Each transfer method opens and claims into the connection field only when
 * none is kept, so whichever transfer runs first decides which interface is claimed. closeDevice
 * clears the device, manager and connection; after that, each method returns its no-device result.
 */
package com.dorvinix.printerlib;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Wraps one Android USB device found by vendor id. The connection is opened by the first transfer
 * and reused until closeDevice; one whose interface claim fails is closed and not kept.
 */
public class MyUsbDevice {	
	/**
	 * The action string goes into the PendingIntent handed to the permission request, so the
	 * system's reply broadcast carries it.
	 */
	protected static final String ACTION_USB_PERMISSION = "com.dorvinix.android.USB_PERMISSION";

	UsbManager manager;
	UsbDevice mUsbDevice = null;
	UsbDeviceConnection connection = null;

	Context permissionContext;
	/**
	 * Set true only in requestPermission when access was already granted; a grant given later
	 * through the dialog does not change it in the shown code.
	 */
	boolean isPermission = false;
	boolean isSendBroadcast = false;
	protected MyUsbDevice(final Context context, final int VendorId, final int ProductId)
	{
		permissionContext = context;
		manager = (UsbManager)permissionContext.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = manager.getDeviceList();

		// Only the vendor id is matched; the first matching device is used
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		while(deviceIterator.hasNext()) {
			UsbDevice device = deviceIterator.next();
			if(device.getVendorId() == VendorId){
				mUsbDevice = device;
				requestPermission();
				break;
			}
		}

	}

	/**
	 * Asks only when access is missing, since UsbManager.requestPermission shows a dialog and
	 * answers asynchronously; when access already exists, both flags are set at once.
	 */
	protected void requestPermission() {
		if (mUsbDevice == null) return;

		final IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(permissionContext, 0, new Intent(
				ACTION_USB_PERMISSION), 0);
		if (!manager.hasPermission(mUsbDevice)) {
			manager.requestPermission(this.mUsbDevice, pendingIntent);
		} else {
			isPermission = true;
			isSendBroadcast = true;
		}

	}

	/**
	 * Clearing mUsbDevice means every other method returns early on its null check, so none of
	 * them touches the nulled manager.
	 */
	protected void closeDevice() {
		manager = null;
		mUsbDevice = null;

		if(connection != null) {
			connection.close();
		}
		connection = null;
	}

	// Polls the permission state about once per millisecond, up to timeout times
	protected boolean waitHasPermission(final int timeout) {
		if (mUsbDevice == null) {
			return false;
		}

		for (int i = 0; i < timeout; i++) {
			if (manager.hasPermission(mUsbDevice)) {
				return true;
			}
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
				return false;
			}
		}

		return false;
	}

	/**
	 * True once a device was found and access is currently granted; it does not mean a connection
	 * has been opened.
	 */
	protected boolean isConnected(){
		if(mUsbDevice == null) return false;
		if (!manager.hasPermission(mUsbDevice)) return false;
		return true;
	}

	/**
	 * Writes Data to the interface's OUT endpoint and returns the byte count or negative failure
	 * from bulkTransfer. It returns -2 for no device, -3 when open fails, -4 when the claim fails,
	 * -5 for no interface and -6 for no OUT endpoint.
	 */
	protected int usbBulkSend(int InterfaceIndex, byte[] Data, int len, int timeout){
		UsbEndpoint mUsbEndpoint = null;

		if (mUsbDevice == null) 
			return -2;

		// Only the first transfer with no kept connection opens and claims. The interface claimed
		// is the one passed on that call, with force true so a kernel driver is detached.
		if(connection == null){
			connection = manager.openDevice(mUsbDevice);
			if(connection == null) {
				return -3;
			}
			if(!connection.claimInterface(mUsbDevice.getInterface(InterfaceIndex), true)){
				connection.close();
				connection = null;
				return -4;
			}
		}

		// A kept connection is reused as is, so a call with an index other than the first call's
		// does not claim that interface here.
		UsbInterface usbIf = mUsbDevice.getInterface(InterfaceIndex);
		if(usbIf == null) {
			return -5;
		}

		// When several OUT endpoints exist, the loop keeps overwriting, so the last one in
		// endpoint order is used.
		for (int i = 0; i < usbIf.getEndpointCount(); i++) {			
			if (usbIf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
				mUsbEndpoint = usbIf.getEndpoint(i);
			}
		}

		if(mUsbEndpoint == null) {
			return -6;
		}

		return connection.bulkTransfer(mUsbEndpoint, Data, len, timeout);

	}

	/**
	 * Same steps and return codes as usbBulkSend, but reads into Data from the last IN endpoint of
	 * the interface.
	 */
	protected int usbBulkRecv(int InterfaceIndex, byte[] Data, int len, int timeout){
		UsbEndpoint mUsbEndpoint = null;

		if (mUsbDevice == null) 
			return -2;

		if(connection == null){
			connection = manager.openDevice(mUsbDevice);
			if(connection == null) {
				return -3;
			}
			if(!connection.claimInterface(mUsbDevice.getInterface(InterfaceIndex), true)){
				connection.close();
				connection = null;
				return -4;
			}
		}

		UsbInterface usbIf = mUsbDevice.getInterface(InterfaceIndex);
		if(usbIf == null) {
			return -5;
		}

		for (int i = 0; i < usbIf.getEndpointCount(); i++) {			
			if (usbIf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
				mUsbEndpoint = usbIf.getEndpoint(i);
			}
		}

		if(mUsbEndpoint == null) {
			return -6;
		}

		return connection.bulkTransfer(mUsbEndpoint, Data, len, timeout);

	}

	/**
	 * Takes the endpoint by index instead of by direction, so that endpoint's own direction
	 * decides whether Data is written or read.
	 */
	protected int usbBulkTransfer(int InterfaceIndex, int EndpointIndex, byte[] Data, int len, int timeout){
		if (mUsbDevice == null) 
			return -2;

		if(connection == null){
			connection = manager.openDevice(mUsbDevice);
			if(connection == null) {
				return -3;
			}
			if(!connection.claimInterface(mUsbDevice.getInterface(InterfaceIndex), true)){
				connection.close();
				connection = null;
				return -4;
			}
		}

		UsbInterface usbIf = mUsbDevice.getInterface(InterfaceIndex);
		if(usbIf == null) {
			return -5;
		}
		UsbEndpoint mUsbEndpoint = usbIf.getEndpoint(EndpointIndex);

		if(mUsbEndpoint == null) {
			return -6;
		}

		return connection.bulkTransfer(mUsbEndpoint, Data, len, timeout);

	}

	/**
	 * Opening here claims interface 0; the control request itself goes over the default control
	 * endpoint and needs no endpoint lookup.
	 */
	protected int usbControlTransfer(int requestType, int request, int value, int index, byte[] buffer, int buffer_len, int timeout){
		if (mUsbDevice == null) 
			return -2;

		if(connection == null){
			connection = manager.openDevice(mUsbDevice);
			if(connection == null) {
				return -3;
			}
			if(!connection.claimInterface(mUsbDevice.getInterface(0), true)){
				connection.close();
				connection = null;
				return -4;
			}
		}

		return connection.controlTransfer(requestType, request, value, index, buffer, buffer_len, timeout);

	}

}
