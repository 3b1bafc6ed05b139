/*
 * AsyncTask that reads the card on a background thread. doInBackground takes the data and photo
 * flags, runs ThaiNidCard.loadAll and reports the outcome through the IDCardListener, which also
 * receives progress from the reader. These callbacks therefore arrive on the background thread.
 * The AsyncTask progress and post-execute hooks do nothing.
 */
package com.peltezo.idthaibaselib;

import android.os.AsyncTask;

import java.util.HashMap;

public class TaskLoadCard extends AsyncTask<Boolean, Integer, Boolean> {

    private IDCardListener _listener;
    private ICardTerminal _terminal;

    public TaskLoadCard(IDCardListener listener, ICardTerminal terminal) {
        _listener = listener;
        _terminal = terminal;
    }

    @Override
    protected void onPreExecute(){

    }
    @Override
    protected Boolean doInBackground(Boolean... params) {
        // Exactly two parameters are expected, data then photo, in the order
        // IDThaiBase.taskLoadData passes them.
        Boolean bValue = params[0];
        Boolean bPhoto = params[1];

        ThaiNidCard thaiNidCard = new ThaiNidCard(_terminal, _listener);
        int status = thaiNidCard.loadAll(bValue, bPhoto);
        if (status == 0) {
            HashMap<String, String> map = thaiNidCard.getProfile();
            byte[] atr = _terminal.getATR();
            map.put("AtrString", Utils.bytesToHexString(atr, atr.length));
            byte[] photo = thaiNidCard.getPhoto();
            IDCardData data = new IDCardData(map, photo);
            // The terminal is disconnected only after the listener has handled the data.
            _listener.onIDCardCompleted(data);
            _terminal.disconnect();
            return true;
        }
        // Same mapping as IDThaiBase.getMessage, so the reader's own codes get the generic text.
        String message = getMessage(status);
        _listener.onIDCardError(status, message);
        // not connected when the card is missing or the connection failed
        if ((status != -7901) &&
            (status != -7902)) _terminal.disconnect();
        return false;
    }

    @Override
    protected void onProgressUpdate(Integer... status) {
    }
    @Override
    protected void onPostExecute(Boolean res){
    }

    private String getMessage(int status) {
        String msg = "Load card data failed";
        switch (status) {
            case -7901:
                msg = "Card not presented";
                break;
            case -7902:
                msg = "Connect to card failed";
                break;
            case -7903:
                msg = "Select MOI applet failed";
                break;
            case -7904:
                msg = "Unknow card data format";
                break;
        }
        return msg;
    }
}
