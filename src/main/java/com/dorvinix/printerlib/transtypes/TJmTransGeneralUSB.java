/*
 * Drives a USB printer through a native handle that OpenTrans opens from the device path and
 * CloseTrans releases. SendData and RecvData first check the device state with IsPrinterReady,
 * then pass the whole buffer to the native write or read and return its result unchanged. The read
 * timeout is not used, and RecvDataII always returns 0.
 */
package com.dorvinix.printerlib.transtypes;

import android.text.TextUtils;

import com.dorvinix.SerialPort;
import com.dorvinix.printerlib.TErrCode;

public class TJmTransGeneralUSB extends TJmTransBase {
    private SerialPort jni;
    private String usbDev = "";
    private int file_ID = -1;

    public TJmTransGeneralUSB(String usbDev) {
        this.usbDev = usbDev;
        jni = new SerialPort();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    public boolean OpenTrans() {
        if (!TextUtils.isEmpty(usbDev)) {
            file_ID = SerialPort.OpenSerial(usbDev);
            if(file_ID >= 0){
                return true;
            }else{
                TErrCode.SetLastErrorCode(12289);
                return false;
            }
        } else {
            TErrCode.SetLastErrorCode(12289);
            return false;
        }
    }
    @Override
    public boolean CloseTrans() {
        // file_ID is reset whatever the result, so IsConnected reports false after any close.
        int ret = jni.CloseSerial(file_ID);
        file_ID = -1;
        if(ret >= 0){
            return true;
        }else{
            TErrCode.SetLastErrorCode(12290);
            return false;
        }
    }

    @Override
    public boolean IsConnected() {
        int ret = jni.CheckUsbDevExists(usbDev);
        // Connected only when the native check on the device path is non-negative and a handle is
        // held; a last-error code is recorded on both branches.
        if(ret >= 0 && file_ID != -1){
            TErrCode.SetLastErrorCode(12289);
            return true;
        }else{
            TErrCode.SetLastErrorCode(12290);
            return false;
        }
    }

    @Override
    public int SendData(byte[] SData) {
        if (IsPrinterReady()){
            return jni.WriteSerial(file_ID, SData, SData.length);
        }else {
            TErrCode.SetLastErrorCode(12292);
            return 0;
        }
    }

    @Override
    public void SetReadTimeOut(int ReadTimeOut) {}

    @Override
    public int GetReadTimeOut() {
        return 0;
    }

    @Override
    public int RecvData(byte[] SData) {
        if (IsPrinterReady()){
            return jni.ReadSerial(file_ID, SData, SData.length);
        }else {
            TErrCode.SetLastErrorCode(12293);
            return 0;
        }
    }

    @Override
    public int RecvDataII(byte[] SData, int dataLength) {
        return 0;
    }

    /**
     * 检查usb打印机的状态返回值
     * @return true 表示打印机准备好了，可以打印，反之为false
     */
    public boolean IsPrinterReady() {
        // Reads the state up to three times. A low byte of 0xff counts as no reading and is
        // retried, and three such reads give false. Otherwise the printer is ready only when both
        // bits of 0x18 are set: 0x18 or 0x1F gives true, and 0x10 gives false.
        int mState = 0;
        for (int i = 0; i < 3; i++) {
            mState = jni.GetUsbState(file_ID);
            if ((mState&0xff) == 0xff) {
                if (i == 2) {
                    return false;
                }
                continue;
            }
            break;
        }
        return ((mState&0x18) == 0x18);
    }

    private enum USBType {
        PRINTER,
        VENDOR,
        EITHER
    }
}
