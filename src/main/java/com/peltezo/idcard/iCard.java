/*
 * Drives one USB smart-card reader for an Android app and turns card insertions into IDCardData
 * for registered listeners. open() registers a receiver for USB permission and detach broadcasts,
 * creates the terminal and asks permission for the matching device. The receiver opens the
 * terminal once permission is granted, and closes and nulls it on detach. startAutoDetect() runs a
 * background loop that polls the terminal every 300 ms, posts insert and remove edges to the main
 * looper, and on each insert loads the card and delivers the result. The volatile _quit flag ends
 * that loop, and _terminal is shared between the loop and the receiver.
 */
package com.peltezo.idcard;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.peltezo.acs_idcard.IDReaderInterface;
import com.peltezo.acs_idcard.IDReaderListener;
import com.peltezo.idthaibaselib.Utils;
import com.peltezo.idthaibaselib.ICardTerminal;
import com.peltezo.idthaibaselib.IDCardData;
import com.peltezo.readers.AlcorOtgReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class iCard implements IDReaderInterface {

    public static final int ID_MANAGER_EVENT = 9000;
    public static final int MESSAGE_ICC_STATUS = 9901;
    public static final int MESSAGE_ICC_PROGRESS = 9902;
    public static final int MESSAGE_ICC_COMPLETED = 9903;
    public static final int MESSAGE_ICC_FAILED = 9904;
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Together with ccid_product_id, picks the only device findReader() asks permission for and
     * the only device whose detach closes the terminal.
     */
    private final int ccid_vendor_id = 0x058F;
    private final int ccid_product_id = 0x9540;
    private static final String TAG = "UsbIDReader";
    /**
     * Copy-on-write, so the poll thread and main-thread runnables can iterate while add, remove or
     * clear run on another thread without a ConcurrentModificationException.
     */
    private List<IDReaderListener> _listeners;
    private UsbManager _usbManager;
    private Context _context;
    /**
     * Written by the broadcast receiver and close(), read by the poll thread; volatile makes a
     * null set on detach visible to the next poll round.
     */
    private volatile ICardTerminal _terminal;
    /**
     * Checked once per poll round, so setting it ends the loop within about one 300 ms sleep plus
     * any card load in progress.
     */
    private volatile boolean _quit;
    private PendingIntent _permissionIntent;
    private UsbDevice device;
    private boolean _profile;
    private boolean _photo;
    /**
     * Bound to the main looper; passed to the card load and tested for null before results are
     * built.
     */
    private Handler handler;
    private Thread thread;
    private boolean threadStop;
    private boolean threadExited;
    private boolean isCardPresented;
    private boolean readerOpen;
    private boolean loadPhoto;
    private Thread backgroundThread;

    private byte[] photo;
    private ArrayList<String> profile;

    /**
     * Nothing touches USB here; until open() creates a terminal, a running poll loop sees no card
     * and reports nothing.
     */
    public iCard(Context context) {
        _listeners = new CopyOnWriteArrayList<IDReaderListener>();
        _context = context;
        isCardPresented = false;
        threadStop = false;
        threadExited = true;
        readerOpen = false;
        loadPhoto = false;
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void open() {
        _usbManager = (UsbManager) _context.getSystemService(Context.USB_SERVICE);
        _permissionIntent = PendingIntent.getBroadcast(_context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Registered before findReader() requests permission, so the grant broadcast, which can
        // come at once for a device already permitted, finds the receiver in place.
        _context.registerReceiver(mReceiver, filter);
        // Created before permission arrives so the grant branch of the receiver has a terminal to
        // open; until then it holds no device.
        _terminal = new AlcorOtgReader();
        _quit = false;
        findReader();
    }

    @Override
    public void close() {
        // Cleared first: runnables already posted read the list when they run, so after this they
        // notify no one.
        _listeners.clear();
        _quit = true;
        // close() without a prior open() makes unregisterReceiver throw IllegalArgumentException.
        _context.unregisterReceiver(mReceiver);
        // Nulling makes isConnected() false and makes the poll loop treat the reader as holding no
        // card.
        if (_terminal != null) {
            _terminal.close();
            _terminal = null;
        }
    }

    @Override
    public void addListener(IDReaderListener listener) {
        _listeners.add(listener);
    }

    @Override
    public void removeListener(IDReaderListener listener) {
        _listeners.remove(listener);
    }

    /**
     * Replaces any running poll thread: the old one is stopped and waited for first.
     */
    @Override
    public void startAutoDetect(boolean profile, boolean photo) {
        _profile = profile;
        _photo = photo;
        loadPhoto = photo;
        // Setting _quit makes the old loop leave after its current round; the join then blocks
        // this caller, possibly the main thread, for up to one sleep plus a card load.
        if (thread != null && thread.isAlive()) {
            threadExited = false;
            _quit = true;
            try {
                // Waits for the previous loop to end, so only one thread polls the terminal.
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        readerOpen = false;
        threadStop = false;
        // Cleared here, not in the thread, so a stopAutoDetect() right after this call holds.
        _quit = false;
        thread = new Thread() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                threadLoadCard();
            }
        };
        thread.start();
    }

    /**
     * Edge-triggered poll: isLatch remembers the last reported state, so each insertion and
     * removal is reported once. E.g. rounds absent, present, present, absent give one true event
     * and one card load on the second round, nothing on the third, and one false event on the
     * fourth. The load runs on this thread, so a removal is only noticed after it returns.
     */
    private void threadLoadCard() {
        boolean isLatch = false;
        boolean state = false;
        while (!_quit) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Read once a round: a detach broadcast may set _terminal to null at any moment.
            ICardTerminal terminal = _terminal;
            // A null terminal counts as no card, so a detach while a card sits in the reader
            // yields a removal event on the next round.
            state = terminal != null && terminal.isCardPresent();
            if (!isLatch && state) {
                // id-card inserted
                isLatch = true;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        for (IDReaderListener listener : _listeners) {
                            listener.onCardStatusChanged(true);
                        }
                    }
                });
                // The card uses the local reference, so a detach during the load closes that
                // terminal but does not turn it into null here.
                ThaiNidCard idCard = new ThaiNidCard(terminal);
                // loadPhoto decides whether the photo is read. On false the inserted event has
                // already been posted but no completion follows, and the latch stays set, so the
                // same card is not retried until it is removed.
                if (idCard.load(this.handler, loadPhoto)) {
                    isCardPresented = true;
                    byte[] atr = terminal.getATR();
                    if (this.handler != null) {
                        this.handler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putString("DocName", "National-ID (ICC)");
                        bundle.putString("ATR", Utils.bytesToHexString(atr, atr.length));
                        bundle.putString("SerialNumber", terminal.getSerialNumber());
                        bundle.putSerializable("Document", idCard.getProfile());
                        if (loadPhoto) {
                            bundle.putByteArray("Photo", idCard.getPhoto());
                        }
                        // The cast requires getProfile() to yield a HashMap of strings, or it
                        // throws ClassCastException.
                        HashMap<String, String> map =
                                (HashMap<String, String>) bundle.getSerializable("Document");
                        // Without a photo the "Photo" key was never put, so getByteArray returns
                        // null and the data carries no photo.
                        IDCardData idCardData = new IDCardData(bundle.getByteArray("Photo"));
                        // Copies the profile fields by key; a missing key leaves the field null.
                        // atrString keeps the empty string set by the constructor, and the ATR and
                        // serial number stay only in the Bundle.
                        idCardData.nationalID = map.get("DocID");
                        idCardData.thaiTitleName = map.get("ThaiTitleName");
                        idCardData.thaiFirstName = map.get("ThaiFirstName");
                        idCardData.thaiMiddleName = map.get("ThaiMiddleName");
                        idCardData.thaiLastName = map.get("ThaiLastName");
                        idCardData.englishTitleName = map.get("EnglishTitleName");
                        idCardData.englishFirstName = map.get("EnglishFirstName");
                        idCardData.englishMiddleName = map.get("EnglishMiddleName");
                        idCardData.englishLastName = map.get("EnglishLastName");
                        idCardData.birthDate = map.get("Birthdate");
                        idCardData.sex = map.get("Sex");
                        idCardData.address = map.get("Address");
                        idCardData.moo = map.get("Moo");
                        idCardData.trok = map.get("Trok");
                        idCardData.soi = map.get("Soi");
                        idCardData.thanon = map.get("Thanon");
                        idCardData.tumbol = map.get("Tumbol");
                        idCardData.amphur = map.get("Amphur");
                        idCardData.province = map.get("Province");
                        idCardData.issuePlace = map.get("IssuePlace");
                        idCardData.issueDate = map.get("IssueDate");
                        idCardData.expireDate = map.get("ExpireDate");
                        // Unlike the status events, this is called directly on the poll thread,
                        // not posted to the main looper.
                        for (IDReaderListener listener : _listeners) {
                            listener.onCardLoadCompleted(idCardData);
                        }
                    }
                } else {
                    isCardPresented = false;
                }
            }
            if (isLatch && !state) {
                // id-card removed
                isLatch = false;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        for (IDReaderListener listener : _listeners) {
                            listener.onCardStatusChanged(false);
                        }
                    }
                });
            }
        }
        Log.d(TAG, "Thread wait card stop!");
    }

    /**
     * Only raises the flag and returns; the thread may still be finishing a round, and a later
     * startAutoDetect() waits for it.
     */
    @Override
    public void stopAutoDetect() {
        _quit = true;
    }

    /**
     * True from open() onward, before any permission grant, until a detach or close() nulls the
     * terminal.
     */
    @Override
    public boolean isConnected() {
        return _terminal != null;
    }

    /**
     * Returns the same fixed JSON fields on every call, without asking the terminal.
     */
    @Override
    public String getReaderInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("Interface", "otg");
            info.put("SwVersion", "1.00");
            info.put("FwVersion", "1.00");
            info.put("SerialNumber", "00000000");
            info.put("Battery", "100");
        } catch (Exception ex) {
        }
        return info.toString();
    }

    /**
     * Same 300 ms edge detection as threadLoadCard, but it reports only status changes and loads
     * nothing; it clears _quit itself when it starts.
     */
    private void threadWaitCard() {
        boolean isLatch = false;
        boolean state = false;
        Log.d(TAG, "Thread wait card start!");
        _quit = false;
        while (!_quit) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            state = _terminal != null && _terminal.isCardPresent();
            if (!isLatch && state) {
                // id-card inserted
                isLatch = true;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        for (IDReaderListener listener : _listeners) {
                            listener.onCardStatusChanged(true);
                        }
                    }
                });
            }
            if (isLatch && !state) {
                // id-card removed
                isLatch = false;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        for (IDReaderListener listener : _listeners) {
                            listener.onCardStatusChanged(false);
                        }
                    }
                });
            }
        }
        Log.d(TAG, "Thread wait card stop!");
    }

    /**
     * Requests permission for the first device matching both IDs; with no match nothing is
     * requested and no listener hears anything. The answer arrives as an ACTION_USB_PERMISSION
     * broadcast to mReceiver.
     */
    private void findReader() {
        HashMap<String, UsbDevice> deviceList = _usbManager.getDeviceList();
        for (UsbDevice dev : deviceList.values()) {
            if (dev.getVendorId() == ccid_vendor_id && dev.getProductId() == ccid_product_id) {
                _usbManager.requestPermission(dev, _permissionIntent);
                break;
            }
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks the receiver object itself; both branches take the same lock.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A denial, or a missing permission extra, falls through with no callback.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        // After a detach or close() there is no terminal left to open.
                        if (device != null && _terminal != null) {
                            _terminal.open(device, _usbManager);
                            // Posted even though onReceive already runs on the main thread, so
                            // listeners run after onReceive returns.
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
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // Only the reader's own detach closes the terminal.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null && device.getVendorId() == ccid_vendor_id && device.getProductId() == ccid_product_id) {
                        // Listeners are told before the terminal is closed in code order, but the
                        // post means they run after the close below.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                for (IDReaderListener listener : _listeners) {
                                    listener.onUsbDeviceDisconnected();
                                }
                            }
                        });
                        // With _terminal null the poll loop reads no card and, if one was latched,
                        // reports its removal.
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
