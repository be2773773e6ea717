/*
 * Drives an Epson ePOS2 Printer over TCP. print_receipt fills the printer's command buffer with a
 * centred image, a cut and an optional drawer pulse. printbill then connects, checks status and
 * sends that buffer. Each method reports failure by returning false rather than throwing, and it
 * disconnects where a connection was made.
 */
package com.fenvaro.apps.epson;

import android.graphics.Bitmap;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;

public class EpsonHelper {

    public EpsonHelper() {}

    /**
     * Returns false if the printer is null, the connection fails, the status is not printable or
     * sendData throws, disconnecting in the last two cases. On success it returns true and leaves
     * the connection open.
     */
    public boolean printbill(String ip_address, Printer mPrinter) {

        if (mPrinter == null) {
            return false;
        }
        if (!connectPrinter(ip_address, mPrinter)) {
            return false;
        }
        PrinterStatusInfo Status = mPrinter.getStatus();

        if (!isPrintable(Status)) {
            try {
                mPrinter.disconnect();
            }
            catch (Exception ex) {
                // Do nothing
            }

            return false;
        }

        try {
            mPrinter.sendData(Printer.PARAM_DEFAULT);
        }
        catch (Exception e) {
            try {
                mPrinter.disconnect();
            }
            catch (Exception ex) {
                // Do nothing
            }
            return false;
        }

        return true;
    }

    /**
     * Printable only when the status is non-null and both getConnection() and getOnline() are
     * non-zero; for example, connection 1 with online 0 gives false.
     */
    public boolean isPrintable(PrinterStatusInfo status) {
        if (status == null) {
            return false;
        }

        if (status.getConnection() == 0) {
            return false;
        }
        else if (status.getOnline() == 0) {
            return false;
        }
        else {
            ;//print available
        }

        return true;
    }

    /**
     * The address is prefixed with "TCP:". A failed beginTransaction disconnects the printer and
     * gives false.
     */
    public boolean connectPrinter(String ip_address, Printer mPrinter) {
        boolean isBeginTransaction = false;

        if (mPrinter == null) {
            return false;
        }

        try {
            mPrinter.connect("TCP:" + ip_address, Printer.PARAM_DEFAULT);
        }
        catch (Exception e) {
            return false;
        }

        try {
            mPrinter.beginTransaction();
            isBeginTransaction = true;
        }
        catch (Exception e) {
        }

        if (isBeginTransaction == false) {
            try {
                if (mPrinter == null) {
                    return false;
                }
                mPrinter.disconnect();
            }
            catch (Epos2Exception e) {
                // Do nothing
                return false;
            }
            return false;
        }

        return true;
    }

    /**
     * Only adds commands to the printer buffer and sends nothing; any exception from an add call
     * gives false. The drawer pulse is added only when print_status equals
     * "print_receipt_open_cashier", so a null status means no pulse.
     */
    public boolean print_receipt(String print_status, Bitmap receipt_image, Printer mPrinter)
    {
        if (mPrinter == null) {
            return false;
        }

        try {
            mPrinter.addTextAlign(1);

            mPrinter.addFeedLine(1);
            mPrinter.addImage(receipt_image, 0, 0,
                    receipt_image.getWidth(),
                    receipt_image.getHeight(),
                    1,
                    0,
                    0,
                    Printer.PARAM_DEFAULT,
                    0);


            mPrinter.addCut(1);
            if (print_status != null && print_status.equals("print_receipt_open_cashier")) {
                mPrinter.addPulse(Printer.PARAM_DEFAULT, 0);
            }

        } catch (Exception e)
        {
            return false;
        }

        return true;
    }

}
