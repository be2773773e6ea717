/*
 * Picks a printer command object by printer type and forwards connection and data calls to it,
 * over the transport type and address given at construction. open asks the connected printer for
 * its type and stores it; setTransAddr then builds a fresh command object for that stored type.
 * The static ConvertImage methods build a throwaway command object only to turn an image into
 * printer bytes, and the Wi-Fi discovery methods forward to the WifiPrinterIPUtil singleton.
 */
package com.dorvinix.printerlib;

import android.graphics.Bitmap;

import com.dorvinix.printerlib.cmd.TJmCmdBase;
import com.dorvinix.printerlib.cmd.TJmCmdDot24;
import com.dorvinix.printerlib.cmd.TJmCmdDot9;
import com.dorvinix.printerlib.cmd.TJmCmdThermal;
import com.dorvinix.printerlib.util.BmpToByteUtil;
import com.dorvinix.printerlib.util.WifiPrinterIPUtil;

public class RemotePrinter {
	private TJmCmdBase myJmCMD = null;
	/**
	 * Starts as thermal and is replaced by the type reported on each successful open.
	 */
	private VAR.PrinterType jmPrinterType = VAR.PrinterType.PT_THERMAL;
	private VAR.TransType fTransType = VAR.TransType.TRANS_WIFI;
	private String fTransAddr = "192.168.43.250:9100";
	
	public RemotePrinter(){
		createCMD(jmPrinterType);
	}
	
	public RemotePrinter(VAR.TransType transType, String transAddr){
		this.fTransType = transType;
		this.fTransAddr = transAddr;
		createCMD(jmPrinterType);
	}
	
	public VAR.PrinterType getPrinterType(){
		return this.jmPrinterType;
	}
	
	/**
	 * Only drops the reference; closing any transport is left to close.
	 */
	private void destroy(){
		if (null != myJmCMD){
			myJmCMD = null;
		}
	}
	
	//override the method to release the obj
	@Override
	protected void finalize() throws Throwable {
		destroy();
		super.finalize();
	}
	
	/**
	 * A new command object takes the address, so the next open reaches the printer there.
	 */
	public void setTransAddr(String transAddr){
		this.fTransAddr = transAddr;
		// The transport type stays, and the class built follows the type learned by the last open,
		// which can differ from the one used at construction.
		myJmCMD = createTmpCmd(jmPrinterType);
	}
	
	/**
	 * Keeps the current command object when it is already of the wanted class, so its transport
	 * settings survive; otherwise builds a new one from fTransType and fTransAddr. Only the
	 * constructors call it, while myJmCMD is still null.
	 */
	private boolean createCMD(VAR.PrinterType printerType){
		boolean RtnValue = false;
		
		jmPrinterType = printerType;
		switch (printerType) {
		case PT_DOT24:
			if (myJmCMD instanceof TJmCmdDot24) {
				RtnValue = true;
			}else{
				myJmCMD = null;
				myJmCMD = new TJmCmdDot24(fTransType,fTransAddr);
				RtnValue = true;
			}
			break;
		case PT_DOT9:
			if (!(myJmCMD instanceof TJmCmdDot9)) {
				myJmCMD = null;
				myJmCMD = new TJmCmdDot9(fTransType,fTransAddr);
				RtnValue = true;
			}
			break;
		case PT_THERMAL:					
			if (myJmCMD instanceof TJmCmdThermal) {
				RtnValue = true;
			}else{
				myJmCMD = null;
				myJmCMD = new TJmCmdThermal(fTransType,fTransAddr);
				RtnValue = true;
			}
			break;
		default:
				break;
		}
		
		return RtnValue;
	}
	
	/**
	 * Always builds a new object, unlike createCMD; a type with no case gives null.
	 */
	private TJmCmdBase createTmpCmd(VAR.PrinterType printerType){
		TJmCmdBase tmpJmCMD = null;
		switch (printerType) {
		case PT_DOT24:
			tmpJmCMD = new TJmCmdDot24(fTransType,fTransAddr);
			break;
		case PT_DOT9:
			tmpJmCMD = new TJmCmdDot9(fTransType,fTransAddr);
			break;
		case PT_THERMAL:					
			tmpJmCMD = new TJmCmdThermal(fTransType,fTransAddr);
			break;
		default:
				break;
		}
		
		return tmpJmCMD;
	}
	
	public boolean open(){
		boolean RtnValue = myJmCMD.OpenTrans();
		
		// Every successful open asks the printer its type, as each printer may be of another type.
		if (RtnValue){				
			int ret = myJmCMD.getPrinterStyle();
			// Replies 0 to 2 are used as enum ordinals, so for example 1 selects the second
			// constant declared in VAR.PrinterType; any other reply fails the open and records
			// error 65534 in TErrCode.
			if (ret >= 0 && ret <= 2) {
				this.jmPrinterType = VAR.PrinterType.values()[ret];
				// The flag is a static field of BmpToByteUtil, so it is shared by every printer
				// object, not kept per printer.
				BmpToByteUtil.JmPrinterEnabled = true;
			}else{
				RtnValue = false;
				TErrCode.SetLastErrorCode(65534);
			}
		}
		
		return RtnValue;
	}
	
	public boolean close(){
		return myJmCMD.CloseTrans();
	}
	
	public boolean isConnected(){
		return myJmCMD.IsConnected();
	}
	
	public int sendData(byte[] data){
		return myJmCMD.SendData(data);
	}
	
	public int recvData(byte[] data){
		return myJmCMD.RecvData(data);
	}
	
	public int setBtAddrToPrinter(byte[] password){
		return myJmCMD.setBtAddrToPrinter(password);
	}
	
	/**
	 * Converts for the type learned by the last open, or thermal before any open.
	 */
	private byte[] convertImage(String srcFileName){
		return ConvertImage(jmPrinterType, srcFileName);
	}
	
	private byte[] convertImage(Bitmap srcImage){
		return ConvertImage(jmPrinterType, srcImage);
	}
	
	/**
	 * The transport given here is not opened in this method; the object serves only for its
	 * conversion code, so no printer needs to be connected.
	 */
	private static TJmCmdBase ConvertImageType(VAR.PrinterType printerType){
		TJmCmdBase tmpJmCMD = null;
		switch (printerType) {
		case PT_DOT24:
			tmpJmCMD = new TJmCmdDot24(VAR.TransType.TRANS_WIFI,"192.168.43.250:9100");
			break;
		case PT_DOT9:
			tmpJmCMD = new TJmCmdDot9(VAR.TransType.TRANS_WIFI,"192.168.43.250:9100");
			break;
		case PT_THERMAL:					
			tmpJmCMD = new TJmCmdThermal(VAR.TransType.TRANS_WIFI,"192.168.43.250:9100");
			break;
		default:
				break;
		}		
		return tmpJmCMD;
	}
	
	/**
	 * Returns null when ConvertImageType has no case for the type; otherwise returns whatever that
	 * command class's convertImage gives.
	 */
	public static byte[] ConvertImage(VAR.PrinterType printerType, String srcFileName){
    	byte[] rtnBuf = null;
    	
        TJmCmdBase tmpJmCMD = ConvertImageType(printerType);
        
        if (null != tmpJmCMD){
        	rtnBuf = tmpJmCMD.convertImage(srcFileName);
        }
        
        return rtnBuf;
    }
    
    public static byte[] ConvertImage(VAR.PrinterType printerType, Bitmap srcImage){
    	byte[] rtnBuf = null;
    	
        TJmCmdBase tmpJmCMD = ConvertImageType(printerType);
        if (null != tmpJmCMD){
        	rtnBuf = tmpJmCMD.convertImage(srcImage);
        }
        
        return rtnBuf;
    }
	
	/**
	 * Error codes are kept by TErrCode through static calls, not by this instance; open stores
	 * 65534 there on an unexpected type reply.
	 */
	public int getLastErrorCode(){
		return TErrCode.JmGetLastErrorCode();
	}
	
	public static void getWifiPrinterIP(int timeout, WifiPrinterIPUtil.RefleshHandler handler){
		WifiPrinterIPUtil.getInstance().getIPList(timeout, handler);
	}
	
	public static void cancelGetWifiPrinterIP(){
		WifiPrinterIPUtil.getInstance().concel();
	}
	
}
