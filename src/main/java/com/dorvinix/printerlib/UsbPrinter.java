/*
 * Drives a USB printer of one fixed vendor id through MyUsbDevice, writing with bulk sends on
 * interface 0 and reading back on the same interface. openUsbPrinter must succeed before the other
 * calls do anything; getPrinterType then runs a challenge exchange checked with CRC32.
 */
package com.dorvinix.printerlib;

import android.content.Context;

import java.util.Random;
import java.util.zip.CRC32;

public class UsbPrinter {
	private Context context;
	private MyUsbDevice myUsbDevice;
	private VAR.PrinterType printerType;
	
	public UsbPrinter(Context context){
		this.context = context;
	}
	
	public boolean openUsbPrinter(int timeout){
		// Closing first drops any earlier device, so each open searches again and asks for
		// permission again.
		closeUsbPrinter();
		myUsbDevice = new MyUsbDevice(context, 0x1BA0, 0);
		// The poll's result is not used; isConnected below decides, and on failure the device is
		// closed so later calls see no device.
		myUsbDevice.waitHasPermission(timeout);
		boolean flag;
		if(isConnected()==true)
			flag = true;
		else
		{
			flag = false;
			myUsbDevice.closeDevice();
		}
		return flag;		
	}
	
	public boolean isConnected(){
		return myUsbDevice != null && myUsbDevice.isConnected();
	}
	
	/**
	 * When not connected, returns the type cached by the last query, which is null before any
	 * query.
	 */
	public VAR.PrinterType getPrinterType(){
		if(isConnected()){
			int ret = getPrinterStyle();
			if (ret >= 0 && ret <= 2) {
				this.printerType = VAR.PrinterType.values()[ret];
			}else{
				this.printerType = null;
				System.out.println("打印机类型获取不成功");				
			}			
		}
		
		return printerType;		
	}

	/**
	 * Sends four random bytes and expects a reply of a type byte, a count byte and the CRC32 of
	 * those bytes in little-endian order. For example, reply {2, 4, b0, b1, b2, b3} returns 2 only
	 * when b0 + (b1<<8) + (b2<<16) + (b3<<24) equals the local CRC; otherwise it returns -1.
	 */
	private int getPrinterStyle(){
		byte[] RecvData = new byte[128];
		Random rnd = new Random();
		byte[] nums = new byte[4];
		int i, p, tmpPos=0;
		//生成随机数
		for(i=0; i<=3; i++){
			p = (int) ((Math.abs(rnd.nextInt(255))*System.currentTimeMillis())%256);
			nums[i] = (byte)p;
		}

		//指定CMD
		byte[] CmdData = new byte[]{0x1B,0x1D,0x1E,0x04,0x0F,0x04,nums[0],nums[1],nums[2],nums[3],0x1B,0x1D,0x1F};
		//生成校验值
		CRC32 cc = new CRC32();
		try{
			cc.update(nums);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		long SurValue = cc.getValue();
		//获取打印机返回值
		int ret = sendUsbPrinter(CmdData);
        try {
			// Waits 800 ms so the printer has time to answer before the 3000 ms read starts.
			Thread.sleep(800);
		} catch (InterruptedException e) {			
			e.printStackTrace();
		}
		if(ret>1){
			int RecSize = RecvData(RecvData);
				if(RecSize>=2){
					int RtnPrintType = RecvData[0];
					int RecCunt = RecvData[1];
					tmpPos+=2;
					if(RecCunt>=4){
						if(RecSize>=tmpPos+4){
							long DesValue = ((RecvData[tmpPos+0]&0xFF))+ 
									((long)(RecvData[tmpPos+1]&0xFF)<<8)+
									((long)(RecvData[tmpPos+2]&0xFF)<<16)+
									((long)(RecvData[tmpPos+3]&0xFF)<<24);
							tmpPos+=4;
							if(DesValue == SurValue)
								return RtnPrintType;
							else
								return -1;
						}else
							return -1;
					}else
						return -1;
				}else
					return -1;
		}else
			return -1;
	}
	
	public int sendUsbPrinter(byte[] data){
		int ret = -1;
		if (myUsbDevice != null && myUsbDevice.isConnected()) {
			ret = myUsbDevice.usbBulkSend(0, data, data.length, 1000);
		}else if(myUsbDevice != null && !myUsbDevice.isPermission){
			myUsbDevice.requestPermission();
		}
		
		return ret;
	}
	
	private int RecvData(byte[] data){
		int rtnValue = 0;
		if(isConnected()){
			rtnValue = myUsbDevice.usbBulkRecv(0, data, data.length, 3000);
		}
		
		return rtnValue;
	}
	
	/**
	 * Returns true whenever a device object exists, even one already closed; myUsbDevice is kept,
	 * so isConnected then reports false.
	 */
	public boolean closeUsbPrinter(){
		if(myUsbDevice != null){
			try {
				myUsbDevice.closeDevice();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
}
