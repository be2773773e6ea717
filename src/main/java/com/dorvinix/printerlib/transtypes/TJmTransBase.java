package com.dorvinix.printerlib.transtypes;

/**
 * One way of reaching a printer. Failures are reported through TErrCode.
 */
public abstract class TJmTransBase {

	public abstract boolean OpenTrans();

	public abstract boolean CloseTrans();

	public abstract boolean IsConnected();

	public abstract int SendData(byte[] SData);

	public abstract void SetReadTimeOut(int ReadTimeOut);

	public abstract int GetReadTimeOut();

	public abstract int RecvData(byte[] SData);

	public abstract int RecvDataII(byte[] SData, int Length);
}
