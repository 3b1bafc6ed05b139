/*
 * Sends a prepared byte payload to a network printer over a raw TCP socket off the UI thread,
 * showing a progress dialog meanwhile and an error dialog if the send fails. Callers pass
 * execute(host, port, bytes): the host as anything whose toString gives a name or address, the
 * port as an Integer and the payload as a byte[]. doInBackground returns a status code that
 * onPostExecute uses to decide whether to show the error dialog.
 */
package com.peltezo.aisfbb.thermal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class PrintDirectTask extends AsyncTask<Object, Void, Integer> {
    ProgressDialog dialog;
    Activity act;
    public PrintDirectTask(Activity act){
        this.act = act;
    }

    @Override
    protected Integer doInBackground(Object... params) {
        // 0 means sent, -1003 means the host could not be resolved, and -1004 means connecting or
        // writing failed; any other exception is logged and leaves 0.
        int RESULT = 0;
        String ip = params[0].toString();
        int RAWPrinterPort = (Integer) params[1];

        try {
            InetAddress addr = InetAddress.getByName(ip);

            Log.e("TCP Client", "C: Connecting...");

            // try-with-resources closes the socket once the payload is flushed or an error is
            // thrown.
            try (Socket client = new Socket(addr, RAWPrinterPort)) {
                DataOutputStream out = new DataOutputStream(client.getOutputStream());
                out.write((byte[]) params[2]);
                out.flush();
            } catch (UnknownHostException uh) {
                RESULT = -1003;
            } catch (IOException io) {
                RESULT = -1004;
            }

        } catch (UnknownHostException uh) {
            RESULT = -1003;
        } catch (Exception e) {

            Log.e("TCP", "C: Error", e);

        }

        return RESULT;
    }
    @Override
    protected void onPreExecute() {
        // onPreExecute runs on the UI thread, so runOnUiThread in showAlert runs at once and the
        // dialog exists before doInBackground starts.
        if (dialog == null) {
            showAlert(act);
        }
    }

    @Override
    protected void onPostExecute(Integer exec) {
        // The progress dialog is dismissed before any error dialog is shown, so the two never
        // overlap.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (exec != 0) {
            displayDialog(act, "เกิดข้อผิดพลาด ไม่พบ IP/Port Printer");
        }
    }

    private void showAlert(final Activity act){
        act.runOnUiThread( new Runnable() {
            public void run() {
                dialog = ProgressDialog.show(act, "", "กำลังพิมพ์ กรุณารอ...");
                dialog.setTitle("AIS Mobile Shop");
                dialog.setCanceledOnTouchOutside(false);
                dialog.setIndeterminate(true);
                new Thread(new Runnable() {
                    public void run() {
                    }
                }).start();
            }
        });
    }

    private void displayDialog(final Activity context,
                               final String info) {
        context.runOnUiThread( new Runnable() {
            public void run() {
                AlertDialog dialog = new AlertDialog.Builder(context).create();
                dialog.setMessage(info);

                // Back presses do not close it, so the dialog's own button is what dismisses it.
                dialog.setCancelable(false);
                dialog.setButton("", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                dialog.show();
            }

        });

    }

}
