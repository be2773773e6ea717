/*
 * Keeps one Bluetooth RFCOMM link to a device address and moves raw bytes over it. The socket, the
 * previous socket and the address are static, so all instances share one link, and the last
 * instance constructed sets the address for all. OpenTrans must succeed before SendData, RecvData
 * or RecvDataII; until then each returns 0 and records error code 8195. RecvData reads on a
 * background thread and polls for its result, while RecvDataII polls the stream's available count
 * itself.
 */
package com.dorvinix.printerlib.transtypes;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.dorvinix.printerlib.TErrCode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;

public class TJmTransBT extends TJmTransBase {
	final static String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
	static BluetoothSocket btSocket = null;
	static BluetoothSocket PreSocket = null;
	static String BT_Addr = "";
	/**
	 * Receive wait in milliseconds; RecvData and RecvDataII check for data every 100 ms up to
	 * about this total.
	 */
	public int btReadTimeOut = 6000;
	
	private DataInputStream ins;
	private byte[] RecBufs = new byte[1024];
	/**
	 * Set by the reader thread and polled by RecvData; volatile so the poll sees the thread's
	 * write. A value of 0 or less means no reply is waiting to be claimed.
	 */
	volatile int RecvSize = 0;
	private Thread reader;
	
	/**
	 * @param MyBTAddr
	 */
	public TJmTransBT(String MyBTAddr) {
		super();
		BT_Addr = MyBTAddr;
	}

	public void Destroy() {
		RecBufs = null;
	}

	@Override
	protected void finalize() throws Throwable {
		Destroy();
		super.finalize();
	}

	@Override
	public boolean OpenTrans() {
		// Closes the link left by an earlier open and waits 3 s before a new socket is made.
		if (PreSocket != null) {
			try {
				PreSocket.close();
				Thread.sleep(3000);
			} catch (IOException e) {
				e.printStackTrace();
			}catch (InterruptedException e1) {
	            e1.printStackTrace();
	        }
		}

		boolean RtnValue = false;
		UUID uuid = UUID.fromString(SPP_UUID);
		BluetoothDevice remoteDevice = BluetoothAdapter.getDefaultAdapter()
				.getRemoteDevice(BT_Addr);
		try {
            btSocket = remoteDevice
					.createRfcommSocketToServiceRecord(uuid);
            Thread.sleep(500);
			btSocket.connect();
		} catch (IOException e) {
			CloseTrans();
			TErrCode.SetLastErrorCode(8193);
			return false;
        } catch (InterruptedException e1) {
            e1.printStackTrace();
            // Not connected: the socket is closed and the open fails.
            CloseTrans();
        }

		if (btSocket != null) {
			PreSocket = btSocket;
			RtnValue = true;
		} else {
			TErrCode.SetLastErrorCode(8193);
		}
		return RtnValue;
	}

	@Override
	public boolean CloseTrans() {
		// Returns true only when a socket existed and closed without error; both statics are
		// cleared in every case, so IsConnected reports false afterwards.
		boolean RtnValue = false;
		try {
			if (btSocket != null) {
				btSocket.close();
				RtnValue = true;
			}
		} catch (IOException e) {
			TErrCode.SetLastErrorCode(8194);
		} finally {
			PreSocket = null;
			btSocket = null;
		}
		return RtnValue;
	}

	@Override
	public boolean IsConnected() {
		// Reflects only whether a socket object is held, not whether the link is still up.
		return (btSocket != null);
	}

	@Override
	public int SendData(byte[] SData) {
		if (btSocket == null) {
			TErrCode.SetLastErrorCode(8195);
			return 0;
		}

		int Ret = 0;
		try {
			DataOutputStream out = new DataOutputStream(btSocket.getOutputStream());
			out.write(SData);
			// The wrapper is new on each call, so size() counts only this write: SData.length on
			// success, or 0 for an empty array, which then records 8196.
			Ret = out.size();
		} catch (IOException e) {
			TErrCode.SetLastErrorCode(8196);
			e.printStackTrace();
		}

		if (Ret <= 0) {
			TErrCode.SetLastErrorCode(8196);
		}
		return Ret;
	}

	@Override
	public void SetReadTimeOut(int ReadTimeOut) {
		btReadTimeOut = ReadTimeOut;
	}

    @Override
    public int GetReadTimeOut() {
        return btReadTimeOut;
    }

	@Override
	public synchronized int RecvData(byte[] SData) {
	    if (btSocket == null) {
            TErrCode.SetLastErrorCode(8195);
            return 0;
        }
		// A read that an earlier call left waiting, or its unclaimed reply, serves this call: a
		// second reader would race it for the same bytes.
		if (reader == null || !reader.isAlive() && RecvSize <= 0) {
			RecvSize = 0;
			// Read on a background thread so the wait below can time out
			reader = new Thread() {
				public void run() {
				    try {
	                    ins = new DataInputStream(btSocket.getInputStream());
	                    RecvSize = ins.read(RecBufs);
				    } catch (Exception e) {
				        try{
				           Log.d("Exception", ":::::" + e.getMessage());
				        }catch(Exception e1){
				            e1.printStackTrace();
				        }
				    }
				}
			};
			reader.start();
		}

		int Ret = 0;
		// Number of 100 ms polls: with the default 6000 this is 60, and the loop runs i = 0..60,
		// so there are up to 61 polls, about 6.1 s.
		int readTimeCout = btReadTimeOut / 100;
		for (int i = 0; i <= readTimeCout; i++) {
			if (RecvSize > 0) {
                // A reply longer than SData is dropped and 0 is returned. A reader still waiting
                // when the wait ends is left to the next call.
                if (SData.length >= RecvSize) {
                    System.arraycopy(RecBufs, 0, SData, 0, RecvSize);
                    Ret = RecvSize;
                } else Ret = 0;
				RecvSize = 0;
				break;
			} else {
				try {
					Thread.sleep(100);
				} catch (Exception e) {
				}
			}
		}

		ins = null;
		if (Ret <= 0) {
			TErrCode.SetLastErrorCode(8197);
		}
		return Ret;
	}

	/**
	 * Waits up to btReadTimeOut for any byte, then keeps waiting in 500 ms steps while the
	 * available count changes and stays below Length, then reads once. Example with Length 10: 4
	 * bytes are available, so preRecv becomes 4 after a 500 ms pause; if the count is still 4, the
	 * loop stops and the read returns up to 4 bytes.
	 */
	@Override
	public int RecvDataII(byte[] SData,int Length) {
		int Ret = 0;
		if (btSocket == null) {
			TErrCode.SetLastErrorCode(8195);
			return 0;
		}
		int preRecv = 0;
		try {
			DataInputStream ins = new DataInputStream(btSocket.getInputStream());

			//限时等待到够数据
			for (int i = 0; i <= btReadTimeOut/100; i++) {
				Ret = ins.available();
				if (Ret > 0) {
					break;
				} else {
					try {
						Thread.sleep(100);
					} catch (Exception e) {
					}
				}
			}

			//等待Socket链路无数据
			while (Ret > 0) {
				Ret = ins.available();
				if (Ret == preRecv) {
					break;
				}else{
					if( Length>Ret ){
						preRecv = Ret;
						try {
							Thread.sleep(500);
						} catch (Exception e) {
						}
					}else
						break;
				}
			}
			if(Ret>0)
				Ret = ins.read(SData);

		} catch (IOException e) {
			e.printStackTrace();
			TErrCode.SetLastErrorCode(8197);
		}
		if (Ret <= 0) {
			TErrCode.SetLastErrorCode(8197);
		}
		return Ret;
	}

}
