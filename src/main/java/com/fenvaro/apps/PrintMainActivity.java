/*
 * Runs as a kiosk-style print station: a WebView page, loaded for this device's restaurant, queues
 * print and cash-drawer jobs through a JavaScript bridge, and a one-second poll on the UI thread
 * sends them one at a time to Epson, Star or CodeSoftImage-handled printers. The `status` flag is
 * the only gate: dispatch clears it and each completion or failure path sets it back. Each job
 * sits in both printList (awaiting dispatch) and QueueList (awaiting confirmation). A job leaves
 * QueueList when its printer path reports completion. Jobs still there when printList drains are
 * re-dispatched in rounds until the round counter reaches 5, then dropped.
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.epson.epos2.Log;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;
import com.dorvinix.printerlib.RemotePrinter;
import com.dorvinix.printerlib.VAR;
import com.fenvaro.apps.epson.EpsonHelper;
import com.fenvaro.apps.module.ResponseModule;
import com.fenvaro.apps.pojo.PrintReceiptRes;
import com.fenvaro.apps.stario.Communication;
import com.fenvaro.apps.stario.PrinterSetting;
import com.fenvaro.apps.stario.StarIOHelper;
import com.fenvaro.apps.utill.ByteArrayUtils;
import com.fenvaro.apps.utill.Command;
import com.fenvaro.apps.utill.CommonUtill;
import com.fenvaro.apps.utill.DetectConnection;
import com.fenvaro.apps.utill.PrinterManager;
import com.starmicronics.starioextension.StarIoExt;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrintMainActivity extends Activity implements ReceiveListener{

	// variables
	private Printer mPrinter = null;
	/**
	 * android_id is read once in onCreate and is the key sent to the section lookup; restaurant_id
	 * is filled by that lookup and becomes the last path segment of the page URL.
	 */
	private String android_id, restaurant_id;

	// setting variables
	private Spinner mSpnSeries = null,mSpnLang = null;
	/**
	 * Reassigned in onCreate and again by the JsInterface constructor, always to this activity.
	 */
	private Context mContext = this;
	
	// connection Variables
	private List<PrintReceiptRes> printList = new ArrayList<PrintReceiptRes>();
	/**
	 * Holds the same objects as printList, but only loses a job when its print path reports
	 * completion, so failed jobs survive to be re-dispatched.
	 */
	private List<PrintReceiptRes> QueueList = new ArrayList<PrintReceiptRes>();
	/**
	 * The job currently in flight; completion paths match it against QueueList by image URL, then
	 * set it to null.
	 */
	private PrintReceiptRes getobjprint = new PrintReceiptRes();
	/**
	 * Scratch job filled by each bridge call and then replaced, so a job already posted to the
	 * queues is not overwritten by the next call.
	 */
	private PrintReceiptRes objprint = new PrintReceiptRes();
	/**
	 * A partial wake lock keeps the CPU running with the screen off, so the poll and network work
	 * continue.
	 */
	private PowerManager.WakeLock wakelock;
	private Handler handler = new Handler();
	/**
	 * True when no job is in flight; dining_butler dispatches only while it is true.
	 */
	public boolean status = true;
	// answers still to come from the sends of the current Star job
	private int starReplies;
	
	// Codesoft Variables
	private PrinterManager printerManager = null;
	/**
	 * Same activity as mContext; used by the Star and CodeSoftImage paths.
	 */
	private Context context=this;
	/**
	 * Set before a CodeSoftImage send thread starts and cleared by runnable2, so a second send
	 * cannot start while one is pending.
	 */
	private boolean isPrinting = false;
	
	// controls
	private WebView webview;
	/**
	 * Shared retry-round counter for the whole queue, advanced in dining_butler each time
	 * QueueList is copied back into printList.
	 */
	private int i = 1;
	
	//helpers
	private EpsonHelper objhelper = new EpsonHelper();
	
	// Check the status of inner thread in 1sec interval
	public Runnable runnable = new Runnable() {
	 
		   @Override
		   public void run() {	
			   if(status)
			   {
				   dining_butler();
			   }
			   // Reposts itself whether or not a job ran, so polling continues until onDestroy
			   // removes it.
			   handler.postDelayed(runnable, 1000);
		   }
	};
	
	
	// check for internet connection
	private boolean net_status;
	public Runnable netconnetion = new Runnable() 
	{
			   public void run() 
			   {
				   // Connectivity poll: once online it starts the section lookup and stops
				   // reposting; while offline it checks again every 5 s.
				   net_status = DetectConnection.checkInternetConnection(PrintMainActivity.this);
				   if(net_status)
				   {
					   // call get section
					   AsyncTaskRunner ontask = new AsyncTaskRunner();
					   ontask.execute();
				   }
				   else
				   {
					   handler.postDelayed(this,5000);
				   }
			   }
	};
	
	// close the codesoft connection and drop the finished job from the queue
	public Runnable runnable2 = new Runnable() {
	 
		   @Override
		   public void run() {	
			   System.out.println("vicky_Close --------------- Close connection(sucess)");
			   // Runs on the handler's thread 1.5 s after a CodeSoftImage send. It closes the
			   // connection and treats the job as done, whatever the printer reported.
			   printerManager.close();
			   System.out.println("vicky_status --------------- true(sucess)");
				Iterator<PrintReceiptRes> iter = QueueList.iterator();
				while (iter.hasNext()) 
				{
						// Removes only the first entry with the in-flight job's image URL, so an
						// identical duplicate job stays queued.
						if(iter.next().getImgurl().equals(getobjprint.getImgurl()))
						{
							iter.remove();
							break;
						}
				}
				getobjprint = null;
				status = true;	
				isPrinting = false;
				// Drops any other pending post of this runnable so the finish steps are not
				// repeated.
				handler.removeCallbacks(runnable2);
		   }
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		 super.onCreate(savedInstanceState);
		 try
		 { 
			 setContentView(R.layout.print_main);
			 // Device identity shown on screen and used for the section lookup.
			 android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			 MyApplication myapplication = ((MyApplication)getApplication());
		     myapplication.addActivity(this);
		     // The printer manager is owned by the application object and shared with this
		     // activity.
		     printerManager = myapplication.getPrinterManager();
			 PowerManager powermanager = (PowerManager)getSystemService(Context.POWER_SERVICE);
			 
			 if (powermanager != null) {
				 wakelock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DiningButler"); 
				 wakelock.acquire();
			 }
		 
			 TextView deviceID = findViewById(R.id.device_id);
			 deviceID.setText("Android_Id :" + android_id);
			 mContext = this;
			 Button settings = findViewById(R.id.settings);
			 
			 // setting button
			 settings.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
						startActivityForResult(new Intent (Settings.ACTION_SETTINGS), 0);
					}
				 });
			
			 int[] ControlIds = { R.id.btnDiscovery, R.id.btnSampleReceipt, R.id.btnSampleCoupon };
			 webview = findViewById(R.id.webiew);
			 webview.getSettings().setJavaScriptEnabled(true);
			 // Page script calls JsInterface.print_receipt under the name AndroidBox.
			 webview.addJavascriptInterface(new JsInterface(this), "AndroidBox");
			 net_status = DetectConnection.checkInternetConnection(PrintMainActivity.this);
			 		
			 // check for internet connection, if not connected infinite loop
			 if(net_status)
			 {
				 handler.removeCallbacks(netconnetion);
				 AsyncTaskRunner ontask = new AsyncTaskRunner();
				 ontask.execute();
			 }
			 else
			 {
				 // Offline at start: hand the check to netconnetion, which retries every 5 s.
				 handler.postDelayed(netconnetion, 100);
			 }
			 
			 // printer family
			 mSpnSeries = findViewById(R.id.spnModel);
			 ArrayAdapter<SpnModelsItem> adapterSeries;
			 adapterSeries = new ArrayAdapter<SpnModelsItem>(this, android.R.layout.simple_spinner_item);
			 adapterSeries.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			 // Each spinner holds a single entry, so initializeObject always builds its Printer
			 // from these two constants.
			 adapterSeries.add(new SpnModelsItem(getString(R.string.printerseries_t88), 12));
			 // series
			 mSpnSeries.setAdapter(adapterSeries);
			 mSpnSeries.setSelection(0);
			 
			// printer language
			 mSpnLang = findViewById(R.id.spnLang);
			 ArrayAdapter<SpnModelsItem> adapterLang;
			 adapterLang = new ArrayAdapter<SpnModelsItem>(this, android.R.layout.simple_spinner_item);
			 adapterLang.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			 adapterLang.add(new SpnModelsItem(getString(R.string.lang_ank), 0));
			 mSpnLang.setAdapter(adapterLang);
			 mSpnLang.setSelection(0);
			 
			 try {
				 	Log.setLogSettings(mContext, 0, 1, null, 0, 1, 0);
	
			 } catch (Exception e) {
			 }
			 
			 // Calling runnable for first time
	     	 handler.postDelayed(runnable, 1000);
		 }
		 catch(Exception e)
		 {
			 // Any setup failure is only logged; the poll posted at the end of the try block is
			 // then skipped.
			 android.util.Log.e("Error - MainActivity", e.getMessage()); 
		 }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	 
	public boolean open_cashier_drawer()
	{
		 // No Epson printer object exists yet, so there is no buffer to add to.
		 if (mPrinter == null) {
		        return false;
		 }
		 
		 try {
		        // Only adds the drawer pulse command to mPrinter's command buffer; the caller
		        // decides what is sent.
		        mPrinter.addPulse(Printer.PARAM_DEFAULT, 0);
		 }
		 catch (Exception e) {
		        return false;
		 }
		 return true;
	}
	
	// codesoft initialisation
	public boolean codesoftInitaliseobject(String ipaddress,String port)
	{
		try
		{
			// Builds the target as "ip:port" over Wi-Fi; the result is whether connect succeeded,
			// and any exception counts as failure.
			printerManager.initRemotePrinter(VAR.TransType.TRANS_WIFI,ipaddress+":"+port);
			return printerManager.connect();
		}
		catch(Exception e)
		{
			return false;
		}
		
	}
	
	// dispatch the next queued print job to its printer brand
	public void dining_butler()
	{
		try 
		{
				if(status)
				{
					if(printList!=null && printList.size()>0)
					{ 
						 // Cleared before dispatch so the next poll tick does not start a second
						 // job; the chosen path must set it back to true.
						 status = false;
						 getobjprint = printList.get(0);
						 // Ids are only ever set to 1 by the bridge or 2 to 5 by the rotation
						 // below, so this test holds for every job queued here.
						 if(printList.get(0).getId()<=5)
						 {
								  if(printList.get(0).getPrinter_brand().equals("Codesoft"))
								  {
									   if(printList.get(0).getPrinter_name().equals("print_receipt"))
									   {
											CodeSoftImage di = new CodeSoftImage();
											di.execute(printList.get(0).getImgurl(),printList.get(0).getPrinter_name(), printList.get(0).getIp_address(), String.valueOf(printList.get(0).getId()),String.valueOf(printList.get(0).getPort_number()));
								   	   }
									   else if(printList.get(0).getPrinter_name().equals("print_receipt_open_cashier"))
									   {
											CodeSoftImage di = new CodeSoftImage();
											di.execute(printList.get(0).getImgurl(),printList.get(0).getPrinter_name(), printList.get(0).getIp_address(), String.valueOf(printList.get(0).getId()),String.valueOf(printList.get(0).getPort_number()));
									   }
									   else if(printList.get(0).getPrinter_name().equals("open_cashier"))
									   {
									   		CodeSoftImage di = new CodeSoftImage();
											di.execute(printList.get(0).getImgurl(),printList.get(0).getPrinter_name(), printList.get(0).getIp_address(), String.valueOf(printList.get(0).getId()),String.valueOf(printList.get(0).getPort_number()));
									   }
								  }
								  else if(printList.get(0).getPrinter_brand().equals("Star"))
								  {
									  if(printList.get(0).getPrinter_name().equals("print_receipt"))
										{
											 PrintTask di = new PrintTask();
										     di.execute(printList.get(0).getImgurl(),printList.get(0).getPrinter_name(), printList.get(0).getIp_address(), String.valueOf(printList.get(0).getId()),String.valueOf(printList.get(0).getPort_number())); 
										}
									  else if(printList.get(0).getPrinter_name().equals("print_receipt_open_cashier"))
									   {
										     PrintTask di = new PrintTask();
										     di.execute(printList.get(0).getImgurl(),printList.get(0).getPrinter_name(), printList.get(0).getIp_address(), String.valueOf(printList.get(0).getId()),String.valueOf(printList.get(0).getPort_number()));
									   }
									  else if(printList.get(0).getPrinter_name().equals("open_cashier"))
									   {
									   		PrintTask di = new PrintTask();
										    di.execute(printList.get(0).getImgurl(),printList.get(0).getPrinter_name(), printList.get(0).getIp_address(), String.valueOf(printList.get(0).getId()),String.valueOf(printList.get(0).getPort_number()));
									   }
								  }
								  else
								  {
					 					 if(printList.get(0).getPrinter_name().equals("print_receipt"))
									   	 {
										   DownloadImage di = new DownloadImage();
										   di.execute(printList.get(0).getImgurl(),printList.get(0).getPrinter_name(), printList.get(0).getIp_address(), String.valueOf(printList.get(0).getId()));
										 }
										 else if(printList.get(0).getPrinter_name().equals("print_receipt_open_cashier"))
										 {
									   		DownloadImage di = new DownloadImage();
									   		di.execute(printList.get(0).getImgurl(),printList.get(0).getPrinter_name(), printList.get(0).getIp_address(), String.valueOf(printList.get(0).getId()));
										 }
										 else if(printList.get(0).getPrinter_name().equals("open_cashier"))
										 {
										   	open_cashier(String.valueOf(printList.get(0).getIp_address()));
										 }
									}
						}									 
					 // The job is removed from printList right after dispatch; the task already
					 // got its fields as execute arguments, and QueueList still holds the object
					 // for a retry.
					 printList.remove(0);
				}
				// Re-queue only when nothing is in flight, printList is empty and unconfirmed jobs
				// remain.
				if(status && printList!=null && printList.size()==0 && QueueList != null && QueueList.size()>0)
				{
					// Example: a job that never confirms is sent with id 1. The next rounds then
					// send it with ids 2, 3 and 4. At i = 5 it is copied once more with id 5 and
					// dropped from QueueList, and i returns to 1, so it is attempted five times.
					i= i+1;
					for(PrintReceiptRes objprintres: QueueList)
					{
						 objprintres.setId(i);
						 printList.add(objprintres);
					}
						
					if(i==5)
					{
						i = 1;
						Iterator<PrintReceiptRes> iter = QueueList.iterator();
						while (iter.hasNext()) 
						{
								// Every entry was just set to 5, so this empties QueueList; the
								// copies already in printList still get their last dispatch.
								if(iter.next().getId()==5)
								{
									iter.remove();
								}
						}
					}
					else
					{
						Iterator<PrintReceiptRes> iter = QueueList.iterator();
						while (iter.hasNext()) 
						{
								(iter.next()).setId(i);
						}
					}
				}
			}
		}
			catch (Exception ex) 
			{
				 ex.printStackTrace();
			}
		
	}
	
	// homest to cashier
	public void open_cashier(String ip_address)
	{
				// initialise the object
		    	if(!initializeObject())
		    	{
		    		 // Drawer-only Epson job: on failure status is restored at once. On success
		    		 // status stays false until the printer answers through onPtrReceive, whose
		    		 // disconnect path restores it.
		    		 status = true;
					 return;
		    	}
		    	
		    	// cashier
		    	if (!open_cashier_drawer()) 
		    	{
					finalizeObject();
					return;
		    	}
		    	
		    	// cashier
				if(!objhelper.printbill(ip_address,mPrinter))
				{
					finalizeObject();
					return;
				}
				
		    	
	}
	
	// code for homest
	public boolean initializeObject() {
		try {
			
			// Builds the Printer from the model and language constants of the single spinner
			// entries.
			mPrinter = new Printer(((SpnModelsItem)mSpnSeries.getSelectedItem()).getModelConstant(),((SpnModelsItem)mSpnLang.getSelectedItem()).getModelConstant(),mContext); 

		} 
		catch (Exception e) {
				return false;
		}
		
		// This activity gets the print-complete callback, which drives disconnect and job
		// completion.
		mPrinter.setReceiveEventListener(this);
		return true;
	}
	
	@Override
	public void onPtrReceive(final Printer printerObj, final int code, final PrinterStatusInfo status, final String printJobId) {
		runOnUiThread(new Runnable() {
				@Override
				public synchronized void run() {
				try{
					// disconnectPrinter runs on a new thread, so neither the SDK callback thread
					// nor the UI thread waits on endTransaction and disconnect.
					new Thread(new Runnable() {
						@Override
						public void run() {
							disconnectPrinter();
						}
					}).start();
				} catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
		});
	}
	
	
	public void disconnectPrinter() {
		
		try {
			if (mPrinter == null) {
				return;
			}
		} catch (Exception e) {
				e.printStackTrace();
		}
		
		
		try {
			if (mPrinter != null) {
				// endTransaction and disconnect are tried separately, and their exceptions are
				// ignored, so a failure in one still lets the other run.
				mPrinter.endTransaction();
			}
		} catch (final Exception e) {
		}
		
		
		try {
			if (mPrinter != null) {
				mPrinter.disconnect();
			}
			
		} catch (final Exception e) {
		}
		
		// mPrinter is checked again before it is released.
		if (mPrinter == null) {
			return;
		}
		mPrinter.clearCommandBuffer();
		mPrinter.setReceiveEventListener(null);
		// Dropping the reference lets initializeObject create a fresh Printer for the next Epson
		// job.
		mPrinter = null;
		
		// the queue and the current job belong to the UI thread
		runOnUiThread(new Runnable() {
			public void run() {
				// Posted to the UI thread so the queue and the current job are changed only there.
				// This removes the first QueueList entry with the in-flight image URL.
				Iterator<PrintReceiptRes> iter = QueueList.iterator();
				while (iter.hasNext()) 
				{
						if(iter.next().getImgurl().equals(getobjprint.getImgurl()))
						{
							iter.remove();
							break;
						}
				}
		
				getobjprint = null;
				// Completion of an Epson job: the poll may now dispatch the next one.
				status = true;
			}
		});
	}
	
	
	public void finalizeObject() {
		// Used on failure: the printer is released without disconnecting, and status is restored
		// only when a printer object existed.
		if (mPrinter == null) {
			return;
		}
		mPrinter.clearCommandBuffer();
		mPrinter.setReceiveEventListener(null);
		mPrinter = null;
		status = true;
	}
	
	//Remove the handler thread
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		try
		{	
			// Stops the dispatch poll, the CodeSoftImage finish step and the connectivity retry,
			// so none runs after the activity is gone.
			handler.removeCallbacks(runnable);
			handler.removeCallbacks(runnable2);
			handler.removeCallbacks(netconnetion);
			if(wakelock!=null)
			{
				// Releases the lock taken in onCreate; it stays null when no PowerManager was
				// available.
				wakelock.release();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	//Exit application on back button
	@Override
	public void onBackPressed() {
	  super.onBackPressed();
	  finish();
	}
	
	// Asynk task for to get the section
	private class AsyncTaskRunner extends AsyncTask<String, String, String> {

		@Override
		protected synchronized String doInBackground(String... params) 
		{
			try 
			{
				ResponseModule objmodule = new ResponseModule();
				// The result is written to the activity field and read in onPostExecute; it stays
				// null on failure.
				restaurant_id =	objmodule.getsection(android_id); 
			} 
			catch (Exception e) 
			{
				// the lookup failed: ask again as when the network is down
				if (!isDestroyed()) {
					// Not posted once the activity is destroyed, so the retry loop ends with it.
					handler.postDelayed(netconnetion, 5000);
				}
			}	
				return null;
		}

		@Override
		protected synchronized void onPostExecute(String result)
		{
			// A null or empty section loads nothing, and the page stays blank until another lookup
			// succeeds.
			if (restaurant_id != null && !restaurant_id.isEmpty()) 
			{
				// The page at the shared base URL plus "home/" plus the section id supplies the
				// print jobs.
				webview.loadUrl(CommonUtill.getUrl2()+"home/"+ restaurant_id);
			}
		}

	}
	
	// Cashier printing
	private class PrintTask extends AsyncTask<String,String,Communication.Result>
	{

		private String imageURL;
		private String print_status;
		private String ip_address;
		private String id;
		private String port;

		@Override
        protected void onPreExecute() { }

        @Override  
        protected Communication.Result doInBackground(String...urls) 
        {
        	try
        	{
        		
        		imageURL= urls[0];
        		print_status = urls[1];
        		ip_address = urls[2];
        		id = urls[3];
        		port = urls[4];
        		// A combined job makes two sends, and each answers through mCallback, so the
        		// callback must count two replies before releasing the queue.
        		starReplies = print_status.equals("print_receipt_open_cashier") ? 2 : 1;
        		
	        	    PrinterSetting setting = new PrinterSetting(context);
		    		StarIoExt.Emulation emulation = setting.getEmulation();
		    		byte[] commands;
		    		
		    		if(print_status.equals("print_receipt") || print_status.equals("print_receipt_open_cashier"))
		    		{
		    			URL url = new URL(imageURL);
					    Bitmap mBitmap;
					    try (InputStream in = url.openConnection().getInputStream()) {
					    	mBitmap = BitmapFactory.decodeStream(in);
					    }
		    			// Each receipt is rasterised at 576 dots wide with the StarGraphic
		    			// emulation, whatever emulation the settings hold.
		    			commands = StarIOHelper.createRasterData(StarIoExt.Emulation.StarGraphic, mBitmap, 576,true);
		    			// Sends with a 10 s timeout; the result arrives later through mCallback,
		    			// not as this task's return value.
		    			Communication.sendCommands(context, commands, "TCP:"+ip_address, setting.getPortSettings(), 10000, context, mCallback);	    			
		    		}
		    		
		    		if(print_status.equals("open_cashier") || print_status.equals("print_receipt_open_cashier"))
		    		{
		    			commands = StarIOHelper.createData(emulation);
		    			// The drawer command is built with the configured emulation and sent
		    			// without the condition check used for the receipt.
		    			Communication.sendCommandsDoNotCheckCondition(context, commands, "TCP:"+ip_address, setting.getPortSettings(), 10000, context, mCallback);
		    		}
		    		
	            }
	            catch(Exception e)
	            {
	            	e.printStackTrace();
	            	// A failure before or during the sends restores status directly, since
	            	// mCallback may never be called.
	            	status = true;
	            }
        	
            return null;
       }
    }
	
	// print_receipt
	private class DownloadImage extends AsyncTask<String, Void, Bitmap> {
		private String print_status;
		private Bitmap bitmap_new;
		private String ip_address;
		private String id;
		@Override
		protected synchronized void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected synchronized Bitmap doInBackground(String... urls) {
			Bitmap mBitmap = null;
			try 
			{
				String imageURL= urls[0];
				print_status = urls[1];
				ip_address = urls[2];
				id = urls[3];
				URL url = new URL(imageURL);
				try (InputStream in = url.openConnection().getInputStream()) {
					// onPostExecute prints from the bitmap_new field; the mBitmap returned here is
					// never assigned.
					bitmap_new  = BitmapFactory.decodeStream(in);
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				status = true;
			}
			return mBitmap;
		}

		@Override
		protected synchronized void onPostExecute(Bitmap result) {

			// initialise the object
	    	if(!initializeObject())
	    	{
	    		 // Printer creation failed: release the gate so the poll moves on, and the job
	    		 // remains in QueueList for a retry round.
	    		 status = true;
				 return;
	    	}
	    	
	    	// The helper is given the job type with the image, then printbill with the IP address.
	    	// Either failing frees the printer and restores status. On success status waits for
	    	// onPtrReceive.
	    	if (!objhelper.print_receipt(print_status,bitmap_new, mPrinter)) {
				finalizeObject();
				return;
		    	}
			 
			if(!objhelper.printbill(ip_address,mPrinter))
			{
				finalizeObject();
				return;
			}
			
			if(bitmap_new!=null)
			{
				// The bitmap is recycled only on the success path; the early returns above leave
				// it to garbage collection.
				bitmap_new.recycle();
				bitmap_new = null;
			}
		}
	}
	
	// print_receipt
	private class CodeSoftImage extends AsyncTask<String, Void, Bitmap> {
		private String imageURL;
		private String print_status;
		private String ip_address;
		private String id;
		private String port;
		private byte[] comStr = new byte []{};

		@Override
		protected synchronized void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected synchronized Bitmap doInBackground(String... urls) {
			Bitmap mBitmap = null;
			try 
			{
				imageURL= urls[0];
				print_status = urls[1];
				ip_address = urls[2];
				id = urls[3];
				port = urls[4];
				byte[] tmpBUf=null;
				// Opens the shared printer manager connection to the job's IP and port before any
				// data is built.
				boolean res = codesoftInitaliseobject(ip_address,port);
				
				if(res)
				{
					comStr = new byte []{};
										
					if(print_status.equals("print_receipt") || print_status.equals("print_receipt_open_cashier"))
					{
						// The printer type comes from the manager's singleton instance; if it is
						// null, the image is not converted.
						VAR.PrinterType printerType = PrinterManager.getInstance().getPrinterType();
						URL url = new URL(imageURL);
						try (InputStream in = url.openConnection().getInputStream()) {
							mBitmap= BitmapFactory.decodeStream(in);
						}
						// Starts the concatenation from null; the resulting buffer is the command
						// bytes, the image data, feed, cut and beep, in that order.
						comStr = null;
						
						if (mBitmap != null && printerType !=null) 
					    {
							tmpBUf = RemotePrinter.ConvertImage(printerType, mBitmap);
					    }
						
						if (mBitmap != null) {
							mBitmap.recycle();
							mBitmap = null;
						}
						comStr = ByteArrayUtils.twoToOne(comStr, Command.a17);
						comStr = ByteArrayUtils.twoToOne(comStr, tmpBUf);
						comStr = ByteArrayUtils.twoToOne(comStr, Command.feed);
						comStr = ByteArrayUtils.twoToOne(comStr, Command.papercut);
						comStr = ByteArrayUtils.twoToOne(comStr, Command.beep);
						
						if(print_status.equals("print_receipt_open_cashier"))
		    			{
							// For a combined job the drawer command follows the beep, after the
							// paper cut.
							comStr = ByteArrayUtils.twoToOne(comStr, Command.open_cashier);
		    			}
					}
					else if (print_status.equals("open_cashier")) 
					{
						comStr = ByteArrayUtils.twoToOne(comStr, Command.open_cashier);
					}
					
					// print data
					if(comStr !=null)
					{
						// A send starts only when no other send is pending and the printer type is
						// known.
						if(!isPrinting && printerManager.getPrinterType() != null)
							{
								isPrinting = true;
								new Thread()
									{
										public void run()
												{
													// The send runs on its own thread; the finish step
													// is posted 1.5 s after sendData returns, not on a
													// printer reply.
													printerManager.sendData(comStr);
													handler.postDelayed(runnable2, 1500);
												}
									}.start();
							}
						else
						{
							// not sent: the job stays queued for the next round
							printerManager.close();
							status = true;
						}
					}
					else
					{
						System.out.println("vicky_status --------------- status-true(no_img)");
						// A null command buffer still finishes the job through runnable2, which
						// removes it from QueueList.
						handler.postDelayed(runnable2, 1500);
					}
				}
				else
				{
					// Connection failed: the job stays in QueueList and is retried in a later
					// round.
					status = true;
					System.out.println("vicky_status --------------- status-true(conn_failed)");
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				// Any exception closes the connection and releases the gate; the job stays queued.
				printerManager.close();
				status = true;
			}
			return mBitmap;
		}

		@Override
		protected synchronized void onPostExecute(Bitmap result) {
			
		}
	}
	
	// javascript to java
	private class JsInterface {
		JsInterface(Context context) {
			// Points the activity's mContext at the given context, which here is the activity
			// itself.
			mContext = context;
		}

		@JavascriptInterface 
		public void print_receipt(String name,String img_url,String ipaddress,String port_number,String printer_brand,String printer_model) {		
			 // Bridge methods are called on a WebView thread, so the job is filled here but added
			 // to the lists on the UI thread.
			 objprint.setIp_address(ipaddress);
			 objprint.setPrinter_name(name);
			 objprint.setImgurl(img_url);
			 objprint.setStatus("New");
			 objprint.setPort_number(port_number);
			 objprint.setPrinter_brand(printer_brand);
			 objprint.setPrinter_model(printer_model);
			 objprint.setId(1);
			 // The final local is what the posted runnable adds, so replacing objprint below
			 // leaves the queued job unchanged.
			 final PrintReceiptRes job = objprint;
			 // the queues belong to the UI thread, which dispatches from them
			 runOnUiThread(new Runnable() {
				 public void run() {
					 printList.add(job);
					 QueueList.add(job);
				 }
			 });
			 // A fresh object for the next call, so the next call never writes to the job just
			 // queued.
			 objprint = new PrintReceiptRes();
		}
	}
	
	// callback for cashier
	private Communication.SendCallback mCallback = new Communication.SendCallback() {
	    // Only Success removes the job from QueueList; every error result leaves it there for a
	    // retry round.
	    public void onStatus(boolean communicateResult, Communication.Result result) {
	    	String msg;
	    	
	    	switch(result)
	    	{
	    		 case Success:
	    		 	 msg = "Success!";
	    		 	Iterator<PrintReceiptRes> iter = QueueList.iterator();
					 // The null check matters for a combined job: its first Success clears
					 // getobjprint, and the second Success then skips the loop.
					 while (getobjprint != null && iter.hasNext()) 
					 {
							 if(iter.next().getImgurl().equals(getobjprint.getImgurl()))
							 {
								iter.remove();
								break;
							 }
					 }
				getobjprint = null;

	    		 	break;    
	    		 case ErrorOpenPort:
	    		 	 msg = "Fail to openPort";
	    		 	break;
	    		 case ErrorBeginCheckedBlock:
	    		 	msg = "Printer is offline (beginCheckedBlock)";
	    		 	break;    
	    		 case ErrorEndCheckedBlock:
	    		 	msg = "Printer is offline (endCheckedBlock)";
	    		 	break;   
	    		 case ErrorReadPort:
	    		 	msg = "Read port error (readPort)";
	    		 	break;
	    		 case ErrorWritePort:
	    		 	msg = "Write port error (writePort)";
	    		 	break;
	    		 default:
	    		 	msg = "Unknown error";
	    		 	break;
	    	}
	    	// the next job waits until the last send of this one has answered
	    	if (--starReplies <= 0) {
	    		// Example: a combined job sets starReplies to 2; the first reply leaves 1 and
	    		// status false, and the second leaves 0 and releases the queue.
	    		status = true;
	    	}
	    	// Every reply shows its message, so a combined job shows two.
	    	Toast.makeText(context,msg, Toast.LENGTH_SHORT).show();
	    }
	};  
}
