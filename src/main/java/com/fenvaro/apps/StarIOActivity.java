/*
 * Shows a web page for this device's restaurant and keeps a Star printer connection open while the
 * screen is visible. It also polls a print queue every second and prints a downloaded bill image
 * when the button is pressed. onCreate reads ANDROID_ID and runs AsyncTaskRunner if the network is
 * up; otherwise netconnetion retries until it is, and the lookup result picks the page the WebView
 * loads. The runnable tick calls dining_butler, which takes the head of printList while status is
 * true and sets status to false; runnable2 is what sets status back to true. PrintTask downloads
 * the bill, turns it into raster commands with createRasterData and sends them through
 * Communication, with mCallback toasting the outcome.
 */
package com.fenvaro.apps;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.epson.epos2.Log;
import com.epson.epos2.printer.Printer;
import com.fenvaro.apps.module.ResponseModule;
import com.fenvaro.apps.pojo.PrintReceiptRes;
import com.fenvaro.apps.stario.Communication;
import com.fenvaro.apps.stario.PrinterSetting;
import com.fenvaro.apps.utill.CommonUtill;
import com.fenvaro.apps.utill.DetectConnection;
import com.fenvaro.apps.utill.PrinterManager;
import com.fenvaro.apps.utill.ToastUtil;
import com.starmicronics.cloudservices.CloudServices;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.IConnectionCallback;
import com.starmicronics.starioextension.StarIoExt;
import com.starmicronics.starioextension.StarIoExtManager;
import com.starmicronics.starioextension.StarIoExtManagerListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class StarIOActivity extends Activity implements IConnectionCallback {

    private EditText mEdtTarget;
    private EditText mEditTarget = null;
    private Printer mPrinter = null;
    private Spinner mSpnSeries = null;
    private Spinner mSpnLang = null;
    private Context mContext = this;
    private  String print_status = "Ok";
    /**
     * Consumed from index 0 by dining_butler, at most one entry per tick and only while status is
     * true.
     */
    private ArrayList<PrintReceiptRes> printList=new ArrayList<PrintReceiptRes>();
    private PrintReceiptRes getobjprint=new PrintReceiptRes();
    private PrintReceiptRes objprint = new PrintReceiptRes();
    private Handler handler = new Handler();
    /**
     * Gate for the print queue: dining_butler sets it to false when it takes an entry, and
     * runnable2 sets it back to true.
     */
    private boolean status = true;
    private int i = 0;

    private String android_id,restaurant_id;
    private WebView webview;
    private boolean net_status;
    private PowerManager powermanager;
    private PowerManager.WakeLock wakelock;
    private MyApplication myapplication;

    private final static int REQUEST_APP_SETTINGS = 168;

    private StarIoExtManager mStarIoExtManager;
    private PrinterManager printerManager = null;
    private boolean isPrinting = false;
    private TextView deviceID;
    private Context context = this;
    // The Star printer's port name; the setting "star.printer" replaces the fixed address.
    private final String printerPortName = System.getProperty("star.printer", "TCP:192.168.2.84");


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.print_main);
        // The device id is both shown on screen and passed to getsection to look up restaurant_id.
        android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        powermanager = (PowerManager) getSystemService(POWER_SERVICE);
        wakelock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ReceiptPrinter");

        myapplication = (MyApplication) getApplication();
        myapplication.addActivity(this);
        printerManager = myapplication.getPrinterManager();
        deviceID = findViewById(R.id.device_id);
        deviceID.setText("Android_Id :" + android_id);


        mContext = this;

        printerManager = myapplication.getPrinterManager();

        Button setting_btn = findViewById(R.id.settings);
        setting_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new PrintTask is made on each click because an AsyncTask instance can be
                // executed only once.
                PrintTask printTask = new PrintTask();
                printTask.execute();
            }
        });

        int btnId_array[] = {R.id.btnDiscovery, R.id.btnSampleReceipt, R.id.btnSampleCoupon};

        webview = findViewById(R.id.webiew);

        // When online, the lookup runs now and any pending retry is removed. When offline,
        // netconnetion is first posted after 100 ms and then rechecks on its own schedule.
        net_status = DetectConnection.checkInternetConnection(this);
        if (net_status) {
            handler.removeCallbacks(netconnetion);
            AsyncTaskRunner ontask = new AsyncTaskRunner();
            ontask.execute();
        } else {
            handler.postDelayed(netconnetion, 100);
        }

        powermanager = (PowerManager) getSystemService(POWER_SERVICE);
        wakelock = powermanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ReceiptPrinter");

        try {
            // Any exception from the Epson log setup is swallowed so the activity still starts.
            Log.setLogSettings(mContext, 0, 1, null, 0, 1, 0);
        } catch (Exception e) {
        }


        // Starts the one-second queue polling loop in runnable; onDestroy ends it.
        handler.postDelayed(runnable, 1000);

        PrinterSetting setting = new PrinterSetting(StarIOActivity.this);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor editor = preferences.edit();
        // Writes the port name under PREF_KEY_PORT_NAME in the default shared preferences; apply()
        // persists it asynchronously.
        editor.putString("PREF_KEY_PORT_NAME", printerPortName);
        editor.apply();

        // Only builds the manager, with a 10000 ms timeout and the port settings from
        // PrinterSetting; the connection itself is opened in onStart.
        mStarIoExtManager = new StarIoExtManager(StarIoExtManager.Type.Standard, printerPortName, setting.getPortSettings(), 10000, this);

        mStarIoExtManager.setCashDrawerOpenActiveHigh(setting.getCashDrawerOpenActiveHigh());

    }



    @Override
    public void onStart() {
        super.onStart();

        // The listener is attached before connect so that status events from this connection reach
        // it, though every handler in it is empty.
        mStarIoExtManager.setListener(mStarIoExtManagerListener);

        // The outcome of the connection is reported back through onConnected, since this activity
        // is the IConnectionCallback.
        mStarIoExtManager.connect(this);

    }
    @Override
    public void onStop() {
        super.onStop();

        // Pairs with connect in onStart, so the printer is held only between onStart and onStop.
        mStarIoExtManager.disconnect(this);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing both callbacks stops the polling loop and any pending network retry once the
        // activity is gone.
        handler.removeCallbacks(runnable);
        handler.removeCallbacks(netconnetion);
    }
    @Override
    public void onConnected(final ConnectResult connectResult) {
        // Success and AlreadyConnected are treated alike, and the branch takes no action.
        if (connectResult == ConnectResult.Success || connectResult == ConnectResult.AlreadyConnected) {
        }
    }
    @Override
    public void onDisconnected() {
    }
    /**
     * Builds a single document in the given emulation: the bitmap fitted to width dots, followed
     * by a partial cut with feed. It returns the raw command bytes; PrintTask, for example, passes
     * a width of 576 with bothScale set to true.
     */
    public static byte[] createRasterData(StarIoExt.Emulation emulation, Bitmap bitmap, int width, boolean bothScale) {
        ICommandBuilder builder = StarIoExt.createCommandBuilder(emulation);

        builder.beginDocument();

        builder.appendBitmap(bitmap, true, width, bothScale);

        builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);

        builder.endDocument();

        return builder.getCommands();
    }
    /**
     * Every callback is empty, so printer status changes such as paper empty or cover open are
     * received but never acted on.
     */
    private final StarIoExtManagerListener mStarIoExtManagerListener = new StarIoExtManagerListener() {
        @Override
        public void onPrinterImpossible() {}

        @Override
        public void onPrinterOnline() {}

        @Override
        public void onPrinterOffline() {}

        @Override
        public void onPrinterPaperReady() {}

        @Override
        public void onPrinterPaperNearEmpty() {}

        @Override
        public void onPrinterPaperEmpty() {}

        @Override
        public void onPrinterCoverOpen() {}

        @Override
        public void onPrinterCoverClose() {}

        @Override
        public void onAccessoryConnectSuccess() {
        }

        @Override
        public void onAccessoryConnectFailure() {
        }

        @Override
        public void onStatusUpdate(String status){}

        @Override
        public void onAccessoryDisconnect(){}
    };

    /**
     * Rechecks the network every 1000 ms. Once connected it runs the lookup, which posts this
     * again only if it fails.
     */
    public Runnable netconnetion = new Runnable() {
        public void run() {

            net_status = DetectConnection.checkInternetConnection(StarIOActivity.this);
            if (net_status) {

                AsyncTaskRunner ontask = new AsyncTaskRunner();
                ontask.execute();
            } else {
                handler.postDelayed(this, 1000);

            }
        }
    };


    /**
     * Takes one queue entry per call, and only while status is true and the list is non-empty. For
     * example, with [A(Codesoft), B(other)] the first tick sets getobjprint to A, leaves [B] and
     * sets status to false. Later ticks skip until status returns to true; B is then removed
     * without becoming getobjprint. Any exception is printed and swallowed so the polling tick
     * goes on.
     */
    public void dining_butler() {
        try {
            if (status && printList != null && printList.size() > 0) {
                status = false;
                if (printList.get(0).getPrinter_brand().equals("Codesoft")) {
                    getobjprint = printList.get(0);
                    printerManager = myapplication.getPrinterManager();
                }
                printList.remove(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Closes the printer manager, clears the current job and reopens the queue by setting status
     * to true. removeCallbacks drops any other pending posts of this runnable.
     */
    public Runnable runnable2 = new Runnable() {
        @Override
        public void run() {
            System.out.println("dev_Close --------------- Close connection(sucess)");
            printerManager.close();
            System.out.println("dev_status --------------- true(sucess)");
            status = true;
            getobjprint=null;
            handler.removeCallbacks(runnable2);
        }
    };


    /**
     * Looks up restaurant_id for android_id in the background, then loads that restaurant's home
     * page in the WebView on the UI thread.
     */
    private class AsyncTaskRunner extends AsyncTask<String, String, String> {


        /**
         * Runs off the UI thread. On any failure restaurant_id keeps its previous value, which is
         * null on the first run, and the lookup is asked again as when the network is down.
         */
        @Override
        protected synchronized String doInBackground(final String... params) {
            try {
                ResponseModule objmodule = new ResponseModule();
                restaurant_id = objmodule.getsection(android_id);
            } catch (Exception e) {
                if (!isDestroyed()) {
                    handler.postDelayed(netconnetion, 1000);
                }
            }
            return null;
        }

        @Override
        protected synchronized void onPostExecute(String result) {
            if (restaurant_id != null) {
                // The URL is getUrl2() + "home/" + restaurant_id; if the lookup left the id null,
                // the page stays as it was.
                webview.loadUrl(CommonUtill.getUrl2() + "home/" + restaurant_id);
            }
        }
    }

    /**
     * The wake lock is acquired and released within one tick, so it is not held between ticks. The
     * loop reposts itself every 1000 ms until onDestroy removes it.
     */
    public Runnable runnable = new Runnable() {
        @Override
        public void run() {
            wakelock.acquire();
            if (status) {
                dining_butler();
            }
            handler.postDelayed(runnable, 1000);
            wakelock.release();
        }
    };

    /**
     * Prints a bill downloaded as an image on the Star printer at printerPortName, using the
     * emulation and port settings from PrinterSetting.
     */
    private class PrintTask extends AsyncTask<Void, Void, Communication.Result> {
        @Override
        protected void onPreExecute() {
        }

        /**
         * Maps each Communication.Result to a short toast message, and any value not listed shows
         * "Unknown error"; the boolean result parameter is not consulted.
         */
        private Communication.SendCallback mCallback = new Communication.SendCallback() {
            @Override
            public void onStatus(boolean result, Communication.Result communicateResult) {
                String msg;
                switch (communicateResult) {
                    case Success:
                        msg = "Success!";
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
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT ).show();
            }
        };

        @Override
        protected Communication.Result doInBackground(Void... params) {
            PrinterSetting setting = new PrinterSetting(StarIOActivity.this);
            StarIoExt.Emulation emulation = setting.getEmulation();

            CloudServices.isRegistered(context);
            Bitmap bitmap = null;
            try {
                // The bill is fetched from a fixed bill_id query. Try-with-resources closes the
                // stream even if decoding throws, and an IOException leaves bitmap null.
                URL obtainUrl = new URL(CommonUtill.getUrl2() + "printer/v1/receipt/bill?bill_id=278");
                try (InputStream in = obtainUrl.openConnection().getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // decodeStream also yields null for data that is not an image, so download and decode
            // failures both end here.
            if (bitmap == null) {
                // nothing to print
                ToastUtil.show(mContext, "Fail to download the bill");
                return null;
            }

            byte [] commands = createRasterData(emulation, bitmap, 576, true);

            // Sends the commands to the same port with a 10000 ms timeout. doInBackground returns
            // null on every path, so the outcome is reported only through mCallback.
            Communication.sendCommands(this,commands, printerPortName, setting.getPortSettings(), 10000, context,mCallback);

            return null;
        }
    }

}
