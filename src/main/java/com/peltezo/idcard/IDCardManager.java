/*
 * Polls one card terminal on its own thread and turns reader and card events into Handler
 * messages. setConfig must come first, because the thread uses the terminal it sets. start opens
 * the terminal and checks for a card every 300 ms, reading each new card through ThaiNidCard. stop
 * ends the loop and closes the terminal.
 */
package com.peltezo.idcard;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.peltezo.idthaibaselib.ICardTerminal;
import com.peltezo.idthaibaselib.IDThaiBase;
import com.peltezo.idthaibaselib.IDThaiBaseListener;
import com.peltezo.readers.AlcorOtgReader;

/**
 * Opens a CCID reader and polls it on its own thread; reader and card events go to the Handler as
 * what 9000 with arg1 9901 status ("msg"), 9902 progress (arg2), 9903 completed ("Document",
 * "Photo") or 9904 failed ("msg").
 */
public class IDCardManager {
    private final Handler handler;
    private ICardTerminal terminal;
    private UsbDevice device;
    private UsbManager usbManager;
    private boolean photo;
    private volatile boolean running;
    private Thread thread;

    public IDCardManager(Context context, Handler handler) {
        this.handler = handler;
    }

    /** "Alcor": config holds the UsbDevice, the UsbManager and whether to read the photo. */
    public void setConfig(String readerName, Object[] config) {
        // Only "Alcor" is handled; any other name leaves the earlier terminal and fields, which
        // are null at first.
        if (readerName.equals("Alcor")) {
            terminal = new AlcorOtgReader();
            device = (UsbDevice) config[0];
            usbManager = (UsbManager) config[1];
            photo = (Boolean) config[2];
        }
    }

    public void start() {
        // Set before the thread starts, and volatile so that stop's write reaches the poll thread.
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                pollReader();
            }
        });
        thread.start();
    }

    public void stop() {
        running = false;
        if (thread != null) {
            // The interrupt cuts the 300 ms sleep short; join then waits at most 3 s, e.g. for a
            // read in progress.
            thread.interrupt();
            try {
                thread.join(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
        if (terminal != null) terminal.close();
    }

    private void pollReader() {
        // A failed open sends one status message and ends the thread; only a new start retries.
        if (!terminal.open(device, usbManager)) {
            sendStatus("Unable to open reader");
            return;
        }
        sendStatus("Reader open success");
        // present holds the previous poll's state, so a card left in the reader is read once, on
        // insertion, not every 300 ms.
        boolean present = false;
        while (running) {
            boolean now = terminal.isCardPresent();
            if (now && !present) {
                sendStatus("Card inserted");
                readCard();
            } else if (!now && present) {
                sendStatus("Card removed");
            }
            present = now;
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void readCard() {
        ThaiNidCard card = new ThaiNidCard(terminal);
        Bundle data = new Bundle();
        int event;
        if (card.load(handler, photo)) {
            event = iCard.MESSAGE_ICC_COMPLETED;
            data.putSerializable("Document", card.getProfile());
            data.putByteArray("Photo", card.getPhoto());
        } else {
            event = iCard.MESSAGE_ICC_FAILED;
            // An IDThaiBase with no listener is built only to turn the status code into text.
            data.putString("msg", new IDThaiBase(terminal, (IDThaiBaseListener) null).getMessage(card.getStatus()));
        }
        // the card is powered down once read, as the other card readers do; -7901/-7902 never connected
        if (card.getStatus() != -7901 && card.getStatus() != -7902) terminal.disconnect();
        send(event, data);
    }

    private void sendStatus(String msg) {
        Bundle data = new Bundle();
        data.putString("msg", msg);
        send(iCard.MESSAGE_ICC_STATUS, data);
    }

    private void send(int event, Bundle data) {
        // what is ID_MANAGER_EVENT and arg1 is the event; arg2 stays 0 here, while ThaiNidCard's
        // progress messages put the percent there.
        Message message = handler.obtainMessage(iCard.ID_MANAGER_EVENT, event, 0);
        message.setData(data);
        handler.sendMessage(message);
    }
}
