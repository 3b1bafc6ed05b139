/*
 * Finds an ACS USB reader, asks the user for permission, and on approval wraps it in an
 * ACSCardTerminal that a polling thread checks for a card. open must come first, because it
 * registers the broadcast receiver and requests permission; startAutoDetect then starts polling,
 * and close unregisters the receiver and closes the terminal. When a card is inserted, IDThaiBase
 * loads it through this object, whose load callbacks are passed to every listener. Status changes,
 * connection changes and loadData error codes are posted to the main thread; the forwarded load
 * callbacks run on whatever thread IDThaiBase calls them from.
 */
package com.peltezo.acs_idcard;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.acs.smartcard.Reader;
import com.peltezo.idthaibaselib.ICardTerminal;
import com.peltezo.idthaibaselib.IDCardData;
import com.peltezo.idthaibaselib.IDThaiBase;
import com.peltezo.idthaibaselib.IDThaiBaseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class UsbIDReader implements IDReaderInterface, IDThaiBaseListener {
    private static final String TAG = "UsbIDReader";
    /**
     * Copy-on-write, so listeners can be added or removed from any thread while another thread
     * iterates over them.
     */
    private List<IDReaderListener> _listeners;

    private Context _context;
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private UsbManager _usbManager;
    private PendingIntent _permissionIntent;
    private Reader _reader;
    /**
     * Set by the receiver when permission is granted and cleared on detach or close; volatile so
     * the polling thread sees the change.
     */
    private volatile ICardTerminal _terminal;
    private volatile boolean _quit;
    /**
     * Set by startAutoDetect and passed to loadData for each card read.
     */
    private boolean _profile;
    private boolean _photo;
    private Thread backgroundThread;

    private final int CCID_VENDOR_ID = 0x072F;
    private final int CCID_PRODUCT_ID = 0xB100;

    public UsbIDReader(Context context) {
        _listeners = new CopyOnWriteArrayList<IDReaderListener>();
        _context = context;
    }


    @Override
    public void open() {
        _usbManager = (UsbManager) _context.getSystemService(Context.USB_SERVICE);
        // ACS reader
        _reader = new Reader(_usbManager);

        // Flags 0 gives a mutable PendingIntent; apps targeting Android 12 or newer must give an
        // explicit mutability flag.
        _permissionIntent = PendingIntent.getBroadcast(_context, 0,
                new Intent(ACTION_USB_PERMISSION), 0);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Registered before the permission request below, so the answer is not missed.
        _context.registerReceiver(mReceiver, filter);

        _quit = false;
        // Only devices attached at this moment are considered; a reader plugged in later is not
        // found until open runs again.
        findReader();
    }

    @Override
    public void close() {
        _listeners.clear();
        // The polling loop ends after its current round; it is not joined here.
        _quit = true;
        // Throws if open was never called, since the receiver was then never registered.
        _context.unregisterReceiver(mReceiver);

        if (_terminal != null) {
            _terminal.close();
            _terminal = null;
        }
    }

    @Override
    public void addListener(IDReaderListener listener) { _listeners.add(listener); }

    @Override
    public void removeListener(IDReaderListener listener) { _listeners.remove(listener); }

    @Override
    public void startAutoDetect(boolean profile, boolean photo) {
        _profile = profile;
        _photo = photo;
        // Ends any earlier loop and waits for it, so only one thread polls the terminal.
        _quit = true;
        // The wait includes any card load in progress, so a caller on the main thread is blocked
        // until that load returns.
        if (backgroundThread != null) {
            try {
                backgroundThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Cleared here, not in the thread, so a stopAutoDetect() right after this call holds.
        _quit = false;
        backgroundThread = new Thread(new Runnable() {
            public void run() {
                threadWaitCard();
            }
        });
        backgroundThread.start();
    }

    @Override
    public void stopAutoDetect() {
        _quit = true;
    }

    @Override
    public boolean isConnected() { return (_terminal != null); }

    @Override
    public String getReaderInfo() {
        JSONObject info = new JSONObject();

        try {
            // Fixed values, not read from the device.
            info.put("Interface", "otg");
            info.put("SwVersion", "1.00");
            info.put("FwVersion", "1.00");
            info.put("SerialNumber", "00000000");
            info.put("Battery", "100");
        } catch (Exception ex) {}

        return info.toString();
    }

    private void threadWaitCard() {
        Log.d(TAG, "Thread wait card start!");
        boolean wasPresent = false;
        while (! _quit) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            boolean present = false;
            // Read once a round: a detach broadcast may set _terminal to null at any moment.
            ICardTerminal terminal = _terminal;
            // With no terminal yet, present stays false and the loop keeps polling.
            if (terminal != null)
                present = terminal.isCardPresent();

            if (! wasPresent && present) {
                // Only posted, so the load below may begin before listeners have been told of the
                // insertion.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        for (IDReaderListener listener : _listeners) {
                            listener.onCardStatusChanged(true);
                        }
                    }
                });
                IDThaiBase idThaiBase = new IDThaiBase(terminal, this);
                int error = idThaiBase.loadData(_profile, _photo);
                // A nonzero return is turned into a message and reported on the main thread.
                // wasPresent is set either way, so a failed card is not read again until it is
                // removed and reinserted.
                if (error != 0) {
                    String message = idThaiBase.getMessage(error);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            for (IDReaderListener listener : _listeners) {
                                listener.onCardLoadError(error, message);
                            }
                        }
                    });
                }
                wasPresent = present;
            }

            // Also reached when the terminal is detached, since present is then false.
            if (wasPresent && ! present) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        for (IDReaderListener listener : _listeners) {
                            listener.onCardStatusChanged(false);
                        }
                    }
                });

                wasPresent = present;
            }
        }
        Log.d(TAG, "Thread wait card stop!");
    }

    @Override
    public void onIDThaiLoadProgress(int progress) {
        // Runs on the caller's thread, not posted to the main thread like the status events.
        for (IDReaderListener listener : _listeners) {
            listener.onCardLoadProgress(progress);
        }
    }

    @Override
    public void onIDThaiLoadCompleted(IDCardData data) {
        for (IDReaderListener listener : _listeners) {
            listener.onCardLoadCompleted(data);
        }
    }

    @Override
    public void onIDThaiLoadError(int errCode, String message) {
        for (IDReaderListener listener : _listeners) {
            listener.onCardLoadError(errCode, message);
        }
    }

    /**
     * Requests permission for the first supported device only; the answer arrives later through
     * mReceiver, and nothing happens if no supported device is attached.
     */
    private void findReader() {
        // Get USB device list.
        HashMap<String, UsbDevice> deviceList = _usbManager.getDeviceList();

        // Search for the reader.
        Iterator<UsbDevice> iterator = deviceList.values().iterator();
        UsbDevice device;
        while (iterator.hasNext()) {
            device = iterator.next();
            if (_reader.isSupported(device))
            {
                _usbManager.requestPermission(device, _permissionIntent);
                break;
            }
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When user grants/denies permission to access the reader.
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks the receiver object, so the permission branch and the detach branch never
                // run at the same time.
                synchronized (this) {
                    // Get the reader device.
                    UsbDevice device = intent
                            .getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // A granted permission without a device extra leaves the reader
                        // unconnected.
                        if (device != null) {
                            _terminal = new ACSCardTerminal();
                            _terminal.open(device, _usbManager);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    for (IDReaderListener listener : _listeners) {
                                        listener.onUsbDeviceConnected();
                                    }
                                }
                            });
                        }
                    }
                }
            }

            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                synchronized (this) {
                    // Get the reader device.
                    UsbDevice device = intent
                            .getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (device != null && _reader.isSupported(device)) {
                        // Close the reader when unplugging the reader, not another device.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // a listener may close this reader, which clears the list
                                for (IDReaderListener listener : new ArrayList<IDReaderListener>(_listeners)) {
                                    listener.onUsbDeviceDisconnected();
                                }
                            }
                        });
                        // Stop card monitor thread
                        _quit = true;
                        try {
                            // 500 ms is longer than the 300 ms poll sleep, giving a polling thread
                            // that is only sleeping time to reach its quit check before the
                            // terminal is closed. The receiver was registered without a handler,
                            // so this pause blocks the main thread.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (_terminal != null) {
                            _terminal.close();
                            _terminal = null;
                        }
                    }
                }
            }
        }
    };

}
