/*
 * Runs a print station in which a WebView page queues receipt jobs through the AndroidBox
 * JavaScript bridge, and a polling loop on the main handler sends those jobs to network printers
 * one at a time. The page's URL is loaded only after the device's restaurant id has been fetched.
 * JsInterface.print_receipt appends a PrintReceiptRes to printList on the UI thread. Every 100 ms
 * dining_butler hands the head of that list to a DownloadImage task, which fetches the image,
 * connects the shared PrinterManager and sends converted bytes on a worker thread. The status flag
 * covers preparing a job and isPrinting covers sending it; isPrinting is reset only when a
 * SendEvent arrives.
 */
package com.fenvaro.apps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.epson.epos2.Log;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;
import com.dorvinix.printerlib.RemotePrinter;
import com.dorvinix.printerlib.VAR;
import com.fenvaro.apps.event.SendEvent;
import com.fenvaro.apps.module.ResponseModule;
import com.fenvaro.apps.pojo.PrintReceiptRes;
import com.fenvaro.apps.utill.ByteArrayUtils;
import com.fenvaro.apps.utill.Command;
import com.fenvaro.apps.utill.CommonUtill;
import com.fenvaro.apps.utill.DetectConnection;
import com.fenvaro.apps.utill.PrinterManager;
import com.fenvaro.apps.utill.ToastUtil;

import de.greenrobot.event.EventBus;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Implements the Epson ReceiveListener so that printer status callbacks can show warnings, while
 * the job queue sends through printerManager.
 */
public class CodesoftActivity extends Activity implements
		ReceiveListener {
	private EditText mEditTarget = null;
	private Printer mPrinter = null;
	private Spinner mSpnSeries = null;
	private Spinner mSpnLang = null;
	private Context mContext = this;
	private String print_status = "Ok";
	/**
	 * Pending jobs in arrival order; both adding and removing run on the main thread, through
	 * runOnUiThread and the handler created with the activity, so the list is not locked.
	 */
	private ArrayList<PrintReceiptRes> printList = new ArrayList();
	/**
	 * Working job filled by the bridge; it is swapped for a fresh instance after each enqueue so
	 * that queued jobs never share an object.
	 */
	private PrintReceiptRes objprint = new PrintReceiptRes();
	private Handler handler=new Handler();
	/**
	 * True when dining_butler may start the next job; it is cleared when a job is dequeued and set
	 * again in DownloadImage's finally block, or at once for open_cashier.
	 */
	private boolean status=true;
	/**
	 * Sequence stamped as each job's id and incremented per bridge call, so the first job gets 0
	 * and the next gets 1.
	 */
	private int i=0;
	private String restaurant_id;
	private String android_id;
	private PowerManager powermanager;
	private PowerManager.WakeLock wakelock;
	private MyApplication myapplication;
	private PrinterManager printerManager = null;// 将sdk作为对象引入
	/**
	 * Set in sendData before the worker thread starts and cleared only in onEventMainThread, so
	 * the queue waits for the send result.
	 */
	private boolean isPrinting = false; //是否正在打印
	//network availability
	private boolean net_status;
	private static final int REQUEST_APP_SETTINGS = 168;
	private TextView deviceID;
    private EditText mEdtTarget;
	/**
	 * Holds a partial wake lock around each dining_butler tick so the CPU stays awake, reposting
	 * itself 100 ms later; it is first posted 500 ms after onCreate and removed in onDestroy.
	 */
	public Runnable runnable = new Runnable() {

		public void run() {
			wakelock.acquire();
			dining_butler();
			handler.postDelayed(this, 100);
			wakelock.release();
		}
	};
	//Webview object
	private WebView webview;
	//checking network status
	public Runnable netconnetion = new Runnable() {

		// Polls every 100 ms until DetectConnection reports a connection, then starts one
		// AsyncTaskRunner; AsyncTaskRunner also reposts it when the lookup throws.
		public void run() {
			net_status=DetectConnection.checkInternetConnection(CodesoftActivity.this);
			if(net_status){
				// Drops any other pending copy of this runnable so that only one lookup starts.
				handler.removeCallbacks(netconnetion);
				AsyncTaskRunner ontask=new AsyncTaskRunner();
				ontask.execute();
			}else{
				handler.postDelayed(this, 100);
			}

		}
	};

    @Override
	public void onCreate(Bundle savedInstanceState) {

		// Call onCreate() of super class
		super.onCreate(savedInstanceState);

		// Set layout
		setContentView(R.layout.print_main);


		// The device id keys the server lookup in AsyncTaskRunner and is also shown on screen.
		android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		powermanager=(PowerManager) getSystemService(Context.POWER_SERVICE);
		wakelock = powermanager.newWakeLock (PowerManager.PARTIAL_WAKE_LOCK, "DiningButler");
		//initialize the application object
		myapplication = (MyApplication) getApplication();
		//add the activity to the application
		myapplication.addActivity(CodesoftActivity.this);
		//get the printerManager from the application
		printerManager = myapplication.getPrinterManager();
		//initialize the event bus
		EventBus.getDefault().register(this);
		deviceID= findViewById(R.id.device_id);
		deviceID.setText("Android_Id :"+android_id);
		mContext = CodesoftActivity.this; //注意此处是在activity中
		Button setting=findViewById(R.id.settings);
		//open setting screen
		setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent=new Intent(Settings.ACTION_SETTINGS);
				// Request code 0; onActivityResult ignores the code and reacts only to RESULT_OK
				// with a target extra.
				startActivityForResult(intent,0);
			}
		});
		int[] ids = {
				R.id.btnDiscovery,
				R.id.btnSampleReceipt,
				R.id.btnSampleCoupon,
		};
		//find the id
		webview=findViewById(R.id.webiew);
		//enable the java script
		webview.getSettings().setJavaScriptEnabled(true);
		//call the javascript interfacre
		webview.addJavascriptInterface(new JsInterface(this),"AndroidBox");
		//check internet is available or not
		net_status=DetectConnection.checkInternetConnection(this);
		// Either branch ends with the restaurant id lookup, immediately or after connectivity
		// returns.
		if(net_status){
			//if network is available remove the hander
			handler.removeCallbacks(netconnetion);
			AsyncTaskRunner ontask=new AsyncTaskRunner();
			ontask.execute();
		}else{
			//if network is not availble, post runnable to check network
			handler.postDelayed(netconnetion, 100);
		}

		powermanager=(PowerManager)getSystemService(Context.POWER_SERVICE);
		wakelock = powermanager.newWakeLock (PowerManager.PARTIAL_WAKE_LOCK, "DiningButler");

		mSpnSeries = findViewById(R.id.spnModel);
		ArrayAdapter<SpnModelsItem> seriesAdapter = new ArrayAdapter<SpnModelsItem>(this, android.R.layout.simple_spinner_item);
		seriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// With a single entry, the selection 0 below always picks this item with value 12.
		seriesAdapter.add(new SpnModelsItem(getString(R.string.printerseries_t88), 12));
		mSpnSeries.setAdapter(seriesAdapter);
		mSpnSeries.setSelection(0);

		mSpnLang = findViewById(R.id.spnLang);

		ArrayAdapter<SpnModelsItem> langAdapter = new ArrayAdapter<SpnModelsItem>(this, android.R.layout.simple_spinner_item);
		langAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		langAdapter.add(new SpnModelsItem(getString(R.string.lang_ank), 0));

		mSpnLang.setAdapter(langAdapter);
		mSpnLang.setSelection(0);

		try {
			// Exceptions while configuring the Epson SDK log are swallowed so that setup
			// continues.
			Log.setLogSettings(mContext, 0, 1, null, 0, 1, 0);
		}
		catch (Exception e) {
			// Do nothing
		}

		mEditTarget = findViewById(R.id.edtTarget);

		// Starts the dispatch loop; jobs added before it runs wait in printList.
		handler.postDelayed(runnable,500);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops EventBus from delivering SendEvents to a destroyed activity, and the
		// two removals stop both polling loops.
		EventBus.getDefault().unregister(this);
		handler.removeCallbacks(runnable);
		handler.removeCallbacks(netconnetion);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String target;

		if (data != null && resultCode == RESULT_OK) {
			// The extra is looked up under the title_target string resource as its key.
			target = data.getStringExtra(getString(R.string.title_target));
			if (target != null) {
				mEditTarget.setText(target);
			}
		}
	}

	/**
	 * Points the shared PrinterManager at a Wi-Fi target written as address and port joined by a
	 * colon, for example port 9100 gives "host:9100", then connects; any exception yields false,
	 * and DownloadImage then skips sending.
	 */
	public boolean initializeObject(String PRINTER_IP_ADDRESS,String PRINTER_PORT) {

		try {
			printerManager.initRemotePrinter(VAR.TransType.TRANS_WIFI,PRINTER_IP_ADDRESS+":"+PRINTER_PORT);
			printerManager.connect();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Refuses while a send is under way, when not connected unless the transport is USB, or when
	 * the printer type is unknown; each refusal only shows a toast and leaves isPrinting false, so
	 * the queue moves on. Otherwise it sends on a new thread so the caller is not blocked.
	 */
	private void sendData(final byte[] data) {
		if (isPrinting) {
			ToastUtil.show(this, "Please wait while printing...");
		} else {
			if (printerManager.isConnected() == false
					&& (printerManager.getTransType() == null || printerManager
					.getTransType().equals(VAR.TransType.TRANS_USB) == false)) {
				ToastUtil.show(this, "Please connect first！");
			} else { //如果已经连接了，可以继续执行发送数据的动作
				if (printerManager.getPrinterType() == null) {
					ToastUtil
							.show(this, "Unknown printer type, can not print");
					return;
				}
				//那么先设置 当前正在打印的标志为true。
				isPrinting = true;
				status=true;
				//开启一个线程发送打印的数据。
				new Thread() {
					public void run() {
						printerManager.sendData(data);
					}
				}.start();
			}
		}
	}


	/**
	 * Buffers a drawer pulse, centered alignment and one line feed on the Epson printer object,
	 * returning false if there is no object or the SDK throws; nothing here transmits the buffer.
	 */
	public boolean open_cashier_drawer() {
		if (mPrinter == null) {
			return false;
		}

		try {
			mPrinter.addPulse(Printer.PARAM_DEFAULT, 0);
			mPrinter.addTextAlign(1);
			mPrinter.addFeedLine(1);
		}
		catch (Exception e) {
			return false;
		}

		return true;
	}
   //disply the printer warnings
	public void dispPrinterWarnings(PrinterStatusInfo status) {
		EditText edtWarnings = findViewById(R.id.edtWarnings);
		String warningsMsg = "";

		if (status == null) {
			return;
		}

		if (status.getPaper() == 1) {
			warningsMsg += getString(R.string.handlingmsg_warn_receipt_near_end);
		}

		if (status.getBatteryLevel() == 1) {
			warningsMsg += getString(R.string.handlingmsg_warn_battery_near_end);
		}

		// Messages are joined without separators, and an empty string clears the field when no
		// warning applies.
		edtWarnings.setText(warningsMsg);
	}

	/**
	 * Displaying the warnings touches views, so the work is moved onto the UI thread.
	 */
	public void onPtrReceive(final Printer printerObj, final int code, final PrinterStatusInfo status, final String printJobId) {
		runOnUiThread(new Runnable() {
			@Override
			public synchronized void run() {
				try {

					dispPrinterWarnings(status);

					new Thread(new Runnable() {
						@Override
						public void run() {


						}
					}).start();
				}

				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Starts at most one job per call: when status is set and isPrinting is clear, it passes the
	 * head job's url, name, ip, id and port as strings to DownloadImage for both receipt names, or
	 * drops it for open_cashier.
	 */
	public void dining_butler() {
		// the next job waits until the send of the last one has reported
		if (status==true && !isPrinting) {
			if(printList != null) {
				if(printList.size()>0){
					// Cleared before dispatch so that the tick 100 ms later cannot start a second
					// download while this one runs.
					status=false;
					if (printList.get(0).getPrinter_name().equals("print_receipt")) {
						DownloadImage di = new DownloadImage();
						di.execute(printList.get(0).getImgurl(), printList.get(0).getPrinter_name(), printList.get(0).getIp_address(), String.valueOf(printList.get(0).getId()), String.valueOf(printList.get(0).getPort_number()));
					} else if (printList.get(0).getPrinter_name().equals("print_receipt_open_cashier")) {
						DownloadImage di = new DownloadImage();
						di.execute(printList.get(0).getImgurl(), printList.get(0).getPrinter_name(), printList.get(0).getIp_address(), String.valueOf(printList.get(0).getId()), String.valueOf(printList.get(0).getPort_number()));
					} else if (printList.get(0).getPrinter_name().equals("open_cashier")) {
						// drawer-only requests are dropped without printing
						status = true;
					}
					// The head is removed as soon as it is dispatched, so a job that fails is not
					// retried.
					printList.remove(0);
				}
			}
		}
	}

	// Download Async task.
	private class DownloadImage extends AsyncTask<String, Void, Bitmap> {
		/**
		 * Filled from the execute arguments in the order dining_butler passes them: url, name, ip,
		 * id, port.
		 */
		private String id, imageURL, print_status, ip_address,port;
		private Bitmap bitmap_new;

		@Override
		protected synchronized void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected synchronized Bitmap doInBackground(String... urls) {
			Bitmap bitmap = null;
			try {
				imageURL = urls[0];
				print_status = urls[1];
				ip_address = urls[2];
				id = urls[3];
				port = urls[4];
				URL url = new URL(imageURL);

				try (InputStream in = url.openConnection().getInputStream()) {
					bitmap_new = BitmapFactory.decodeStream(in);
				}
				boolean res = initializeObject(ip_address, port);
				if (res) {
					byte[] com = null;
					VAR.PrinterType mType = PrinterManager.getInstance().getPrinterType();
					byte[] tmpBUf = RemotePrinter.ConvertImage(mType,bitmap_new);
					// twoToOne appends its second array to the first; the first call starts from
					// null, so the command bytes come before the image bytes.
					com = ByteArrayUtils.twoToOne(com,Command.a17);
					com = ByteArrayUtils.twoToOne(com,tmpBUf);
					sendData(com);
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// done with this job, sent or not; a send under way still holds isPrinting
				status = true;
			}
			return bitmap;
		}

		@Override
		protected synchronized void onPostExecute(Bitmap result) {
		}
	}

	/**
	 * Buffers an Epson job: a drawer pulse first only for print_receipt_open_cashier (a null name
	 * means no pulse), then centered alignment, a feed, the whole image at full size and a cut;
	 * returns false if there is no printer or the SDK throws.
	 */
	public boolean print_receipt(String print_status,Bitmap receipt_image) {
		try {
			if (mPrinter == null) {
				return false;
			}
			if (print_status != null) {
				if (print_status.equals("print_receipt_open_cashier")) {
					mPrinter.addPulse(Printer.PARAM_DEFAULT, 0);
				}
			}
			mPrinter.addTextAlign(1);
			mPrinter.addFeedLine(1);
			mPrinter.addImage(receipt_image, 0, 0,
					receipt_image.getWidth(), receipt_image.getHeight(),
					1,
					0,
					0,
					Printer.PARAM_DEFAULT,
					0);
			mPrinter.addCut(1);
		}
		catch (Exception e) {
			return false;
		}

		return true;
	}
	/**
	 * EventBus calls this method on the main thread; clearing isPrinting for every message,
	 * success included, is what lets dining_butler dispatch the next job.
	 */
	public void onEventMainThread(SendEvent sendEvent) {
		isPrinting = false;
		switch (sendEvent.msg) {
			case PrinterManager.MSG_NO_PRINTER:
				ToastUtil.show(this, R.string.no_choose);
				break;
			case PrinterManager.MSG_SEND_FAILED:
				ToastUtil.show(this, "Failed to send");
				break;
			case PrinterManager.MSG_DATA_EMPTY:
				ToastUtil.show(this, "The data is empty");
				break;
			default:
				break;
		}
	}

	//get the restaurant id background thread
	private class AsyncTaskRunner extends AsyncTask<String, String, String> {
		// fetch the restaurant id for this device
		protected synchronized String doInBackground(String... params) {

			try {
				ResponseModule objmodule = new ResponseModule();
				// A blocking server call on the background thread; the result is kept in the field
				// for onPostExecute to read.
				restaurant_id=objmodule.getsection(android_id);
			} catch (Exception e) {
				// the lookup failed: ask again as when the network is down
				if (!isDestroyed()) {
					// The isDestroyed check avoids reposting after onDestroy has removed the
					// callbacks.
					handler.postDelayed(netconnetion, 100);
				}
			}

			return null;
		}

		// Run on UI thread after doInBackground()
		protected synchronized void onPostExecute(String result) {
			// The field is null when the lookup threw or returned nothing; the page then stays
			// unloaded and the retry posted in doInBackground runs instead.
			if(restaurant_id!=null) {
				webview.loadUrl(CommonUtill.getUrl2()+"home/" + restaurant_id);
			}
		}
	}
	//java script interface class
	public class JsInterface{
		JsInterface(Context context){
			// Overwrites the activity's mContext with the context passed in, which onCreate gives
			// as the activity itself.
			mContext=context;
		}

		@JavascriptInterface
		public void print_receipt(String name,String img_url,String ipaddress,String port_number,String printer_brand,String printer_model){
			objprint.setIp_address(ipaddress);
			objprint.setPrinter_name(name);
			objprint.setImgurl(img_url);
			objprint.setStatus("New");
			objprint.setPort_number(port_number);
			objprint.setPrinter_brand(printer_brand);
			objprint.setPrinter_model(printer_model);
			objprint.setId(i);
			final PrintReceiptRes job = objprint;
			// the queue belongs to the UI thread, which dispatches from it
			runOnUiThread(new Runnable() {
				public void run() {
					printList.add(job);
				}
			});
			// A new instance is created before the next bridge call so that it cannot change the
			// job already queued.
			objprint=new PrintReceiptRes();
			i++;

		}
	}
}
