/*
 * Sends and receives raw bytes over one TCP connection to the host and port given at construction.
 * The socket is static, so all instances share one connection, and OpenTrans on any of them drops
 * the current one first. SendData and RecvData return 0 with error 4099 until an open succeeds.
 * The receive timeout is fixed, and SetReadTimeOut has no effect.
 */
package com.dorvinix.printerlib.transtypes;

import com.dorvinix.printerlib.TErrCode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class TJmTransWiFi extends TJmTransBase {
	private String IP_Addr = "192.168.43.250";
	private int Port = 9100;
	static Socket wifiSocket = null;
	
	/**
	 * @param MyIPAddr (参数：前面为IP Address)
	 * @param MyPort (为端口号)
	 */
	public TJmTransWiFi(String MyIPAddr, int MyPort) {
		super();
		IP_Addr = MyIPAddr;
		Port = MyPort;
	}

	public void Destroy() {
		
	}

	@Override
	protected void finalize() throws Throwable {
		Destroy();
		super.finalize();
	}

	@Override
	public boolean OpenTrans(){
		this.CloseTrans();

		try {
			wifiSocket = new Socket(IP_Addr, Port);
			wifiSocket.setSoTimeout(GetReadTimeOut());
			wifiSocket.setTcpNoDelay(true);
			return true;
		} catch (UnknownHostException e) {
			TErrCode.SetLastErrorCode(4097);
			e.printStackTrace();
		} catch (IOException e) {
			TErrCode.SetLastErrorCode(4097);
			e.printStackTrace();
		}
		// Reached only after an exception. If the socket was created but setting an option failed,
		// it is kept and the open is reported as success, with 4097 already recorded.
		if (wifiSocket!=null)
			return true;
		TErrCode.SetLastErrorCode(4097);
		return false;
		
	}

	@Override
	public boolean CloseTrans(){
		if(wifiSocket != null) {
			try {
				wifiSocket.close();
			} catch (IOException e) {
				TErrCode.SetLastErrorCode(4098);
				e.printStackTrace();
			}
			wifiSocket = null;
		}
		// Returns true even when close threw; the socket is dropped either way.
		return true;
	}

	@Override
	public boolean IsConnected() {
		return wifiSocket != null;
	}

	@Override
	public int SendData(byte[] SData) {
        if (wifiSocket == null) {
            TErrCode.SetLastErrorCode(4099);
            return 0;
        }
        DataOutputStream out = null;
        int Ret = 0;
        try {
            out = new DataOutputStream(wifiSocket.getOutputStream());
            out.write(SData);
            out.flush();
        } catch (IOException e) {
            TErrCode.SetLastErrorCode(4100);
            e.printStackTrace();
        } finally {
            // Only bytes written through this wrapper are counted, so the result is 0 if write
            // threw, or if the stream could not be had.
            Ret = out == null ? 0 : out.size();
        }
        if (Ret <= 0) {
            TErrCode.SetLastErrorCode(4100);
        }
        return Ret;
	}

	@Override
	public void SetReadTimeOut(int ReadTimeOut) {

	}

    @Override
    public int GetReadTimeOut() {
        // OpenTrans sets this on the socket: a read with no data for 5 s fails with 4101.
        return 5000;
    }

    @Override
	public int RecvData(byte[] SData) {
		if (wifiSocket == null) {
			TErrCode.SetLastErrorCode(4099);
			return 0;
		}
		DataInputStream ins = null;
		int Ret = 0;
		try {
			ins = new DataInputStream(wifiSocket.getInputStream());

			// Makes one read that returns up to SData.length bytes already received. A -1 at end
			// of stream also falls under the check below and is returned unchanged, with 4101
			// recorded.
			Ret = ins.read(SData);
		} catch (IOException e) {
			TErrCode.SetLastErrorCode(4101);
			e.printStackTrace();
		}
		if (Ret <= 0) {
			TErrCode.SetLastErrorCode(4101);
		}
		return Ret;
	}

	@Override
	public int RecvDataII(byte[] SData,int dataLength) {
		return 0;
	}

}
