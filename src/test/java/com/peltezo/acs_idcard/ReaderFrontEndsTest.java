/*
 * Drives each card reader front end the way a caller would, against a simulated CCID reader under
 * Robolectric with UsbPlug.CcidConnection installed as a shadow. The front ends covered are iCard,
 * UsbIDReader over an ACSCardTerminal, IDThaiBase and ThaiNidCard over an OtgCardTerminal,
 * TaskWaitCard and ImageRender. The test object is the listener for both listener interfaces: each
 * callback appends a short string such as "connected", "card true" or "progress 100" to the shared
 * events list, and a completed load stores the card in data. Tests run the main looper through
 * idleUntil until the awaited event or data appears, then assert on what was recorded.
 */
package com.peltezo.acs_idcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.peltezo.idcard.iCard;
import com.peltezo.idthaibaselib.IDCardData;
import com.peltezo.idthaibaselib.IDThaiBase;
import com.peltezo.idthaibaselib.IDThaiBaseListener;
import com.peltezo.idthaibaselib.ThaiNidCard;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import ccid.ThaiIdCardReader;
import ccid.UsbPlug;

import static com.peltezo.aisfbb.Page.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The other card reader front ends, each used as a caller would, on a card in a CCID reader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPlug.CcidConnection.class)
public class ReaderFrontEndsTest implements IDReaderListener, IDThaiBaseListener {
    /**
     * Callbacks can arrive on threads other than the test's, so the list is synchronized. Entries
     * keep arrival order, which the insertion-before-removal check relies on, and repeats are kept
     * so they can be counted.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Stays null until a load completes, and each later completion overwrites it. It is volatile
     * because idleUntil conditions on the test thread poll it while other threads may write it.
     */
    private volatile IDCardData data;
    private Context context;
    /**
     * Replaced before every test by plugReader, so no test sees another test's card or permission
     * state.
     */
    private UsbPlug plug;

    @Before
    public void plugReader() {
        context = RuntimeEnvironment.getApplication();
        plug = new UsbPlug(context, 0x058F, 0x9540);
        // Each test starts with a card already in the reader, so tests that need an empty slot
        // remove it first.
        plug.reader.insert(UsbPlug.card(3));
    }

    /**
     * Asserts the open succeeded, so a failed open stops the test here rather than in a later
     * read. The USB manager comes before the device here, the reverse of ACSCardTerminal.open.
     */
    private OtgCardTerminal openTerminal() {
        OtgCardTerminal terminal = new OtgCardTerminal();
        assertTrue(terminal.open(plug.usbManager, plug.device));
        return terminal;
    }

    /** An iCard on the plugged reader, permission granted and connected. */
    private iCard openICard() throws Exception {
        iCard reader = new iCard(context);
        reader.addListener(this);
        reader.open();
        plug.grantPermission();
        // The grant comes after open(), so the reader only reports "connected" once that answer
        // arrives; waiting for the event makes the returned reader ready for auto-detect.
        idleUntil("reader connected", () -> events.contains("connected"));
        return reader;
    }

    @Test
    public void iCardReportsTheReaderAndTheCard() throws Exception {
        iCard reader = openICard();
        reader.startAutoDetect(true, true);
        idleUntil("card read", () -> data != null);
        // Compares a few profile fields and the whole photo against the simulated card's contents.
        assertEquals("1101700203451", data.nationalID);
        assertEquals("สมชาย", data.thaiFirstName);
        assertEquals("4", data.moo);
        assertArrayEquals(UsbPlug.PHOTO, data.getPhoto());
        plug.reader.remove();
        // Removal must also be reported, and the index check below then requires the insertion to
        // have been reported first.
        idleUntil("card out", () -> events.contains("card false"));
        assertTrue(events.toString(), events.indexOf("card true") < events.indexOf("card false"));
        // Stops polling before closing, the same order the other tests use.
        reader.stopAutoDetect();
        reader.close();
    }

    /** Starts auto-detect twice, then inserts a card: with one thread polling it is heard once. */
    private void assertOneInsertionAfterTwoStarts(IDReaderInterface reader, ThaiIdCardReader device) throws Exception {
        // Starting twice must not start a second polling thread. Every "card true" in events is
        // counted, so the caller must have removed the card and must not have run auto-detect
        // before.
        reader.startAutoDetect(true, false);
        reader.startAutoDetect(true, false);
        device.insert(UsbPlug.card(3));
        idleUntil("card read", () -> data != null);
        // Gives a duplicate poller time to report a second insertion before the count; the looper
        // is drained again so that report would reach events.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("insertions heard", 1, Collections.frequency(events, "card true"));
    }

    @Test
    public void iCardPollsWithOneThreadAndIgnoresALateGrant() throws Exception {
        iCard reader = openICard();
        // The card must be out before auto-detect starts, so the only insertion heard is the one
        // made inside the helper.
        plug.reader.remove();
        assertOneInsertionAfterTwoStarts(reader, plug.reader);

        plug.unplug();
        // The grant arrives after the unplug and must not reconnect the reader: isConnected stays
        // false after the looper runs.
        plug.grantPermission(); // an answer that comes after the reader was unplugged
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(reader.isConnected());
        reader.stopAutoDetect();
        reader.close();
    }

    @Test
    public void acsReaderPollsWithOneThreadAndKeepsAPoweredCardPresent() throws Exception {
        // A second simulated reader that ACSCardTerminal and UsbIDReader work with, separate from
        // the plug made in plugReader.
        UsbPlug acs = new UsbPlug(context, 0x072F, 0xB100);
        ACSCardTerminal terminal = new ACSCardTerminal();
        assertTrue(terminal.open(acs.device, acs.usbManager));
        acs.reader.insert(UsbPlug.card(3));
        // Connecting powers the card, and isCardPresent must still report it as present
        // afterwards.
        assertTrue(terminal.connect("*"));
        assertTrue("a powered card is present", terminal.isCardPresent());
        // Closes the terminal and removes the card before UsbIDReader opens the same device, so
        // its auto-detect starts on an empty slot.
        terminal.close();

        acs.reader.remove();
        UsbIDReader reader = new UsbIDReader(context);
        reader.addListener(this);
        reader.open();
        acs.grantPermission();
        idleUntil("reader connected", () -> events.contains("connected"));
        assertOneInsertionAfterTwoStarts(reader, acs.reader);
        reader.stopAutoDetect();
        reader.close();
    }

    @Test
    public void otgTerminalReadsTheCardThroughIDThaiBase() {
        OtgCardTerminal terminal = openTerminal();
        // A return of 0 means the load succeeded, and onIDThaiLoadCompleted has already filled
        // data by the time loadData returns.
        assertEquals(0, new IDThaiBase(terminal, this).loadData(true, true));
        assertEquals("ME0123456789", data.laserID);
        assertEquals("0102030405060708", data.chipID);
        assertTrue(data.atrString.startsWith("3B68"));

        JSONObject json = data.getJsonObject();
        assertEquals("1101700203451", json.optString("NationalID"));
        assertEquals("งามวงศ์วาน", json.optString("Thanon"));
        // The raw record is every field joined by '#' in a fixed order, with empty fields left
        // between separators. The ATR is taken from data itself rather than spelled out.
        assertEquals("1101700203451#นาย#สมชาย##ใจดี#Mr.#Somchai##Jaidee#99/1#4##สุขใจ#งามวงศ์วาน#บางกระสอ"
                + "#เมืองนนทบุรี#นนทบุรี#1#25300115#ที่ว่าการอำเภอเมืองนนทบุรี#25600301#25690114#11010012345678"
                + "#11010012345678901234#" + data.atrString + "#0102030405060708#ME0123456789", data.getRawData());

        // Swapping in another card on the same open terminal; a fresh IDThaiBase reads it, and the
        // assertion message names it a Rev 2 card.
        plug.reader.insert(UsbPlug.card(2));
        assertEquals(0, new IDThaiBase(terminal, this).loadData(true, false));
        assertEquals("a Rev 2 card with a moo", "11010012345678", data.getJsonObject().optString("PhotoRefNo"));

        ThaiNidCard card = new ThaiNidCard(terminal, null);
        // ThaiNidCard is given no listener, so this part checks only its return codes and its
        // profile.
        assertEquals(0, card.loadAll(true, false));
        plug.reader.insert(UsbPlug.card(4));
        // With card(4) the load returns -7904, and the profile from the earlier successful read
        // must be gone rather than left over.
        assertEquals(-7904, card.loadAll(true, false));
        assertNull("nothing left of the card read before", card.getProfile());
        terminal.close();
    }

    @Test
    public void taskLoadDataReportsTheCardOrTheError() throws Exception {
        plug.reader.insert(UsbPlug.card(2));
        OtgCardTerminal terminal = openTerminal();
        // taskLoadData runs the read in the background, so the test waits for onCardLoadCompleted
        // instead of a return value.
        new IDThaiBase(terminal, this).taskLoadData(true, false);
        idleUntil("task completed", () -> data != null);
        assertEquals("ใจดี", data.thaiLastName);
        // Progress events precede completion, and for this card the last one recorded is 100.
        assertEquals("the last progress of a Rev 2 read", "progress 100", events.get(events.size() - 1));

        plug.reader.remove();
        new IDThaiBase(terminal, this).taskLoadData(true, true);
        // With no card present the task reports through onIDThaiLoadError, which events records as
        // "error", the code and the message.
        idleUntil("task failed", () -> events.contains("error -7901 Card not presented"));
        terminal.close();
    }

    @Test
    public void taskWaitCardLoadsAnInsertedCardUntilStopped() throws Exception {
        final List<String> read = Collections.synchronizedList(new ArrayList<String>());
        // The terminal subclass records each disconnect, which follows each card load, so read
        // counts the loads TaskWaitCard has done.
        OtgCardTerminal terminal = new OtgCardTerminal() {
            @Override
            public void disconnect() {
                super.disconnect();
                read.add("card read and powered down");
            }
        };
        assertTrue(terminal.open(plug.usbManager, plug.device));
        TaskWaitCard task = new TaskWaitCard(context);
        task.setTerminal(terminal);
        task.start();
        idleUntil("card loaded", () -> !read.isEmpty());
        task.stop();
        // Waits for the thread to end, so no further load can be added after the count is taken.
        idleUntil("task stopped", () -> !task.isAlive());
        // Exactly one load: a card that stays inserted is not read again while the task waits.
        assertEquals(1, read.size());
        terminal.close();
    }

    @Test
    public void imageRenderDrawsTheCardOnItsBackgroundWithThaiAndEnglishDates() {
        // A plain-colour JPEG serves as the card photo, so the renderer gets a photo that really
        // decodes.
        Bitmap face = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        face.eraseColor(0xFF3366CC);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        face.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        plug.reader.insert(new ThaiIdCardReader.Card(3, UsbPlug.PROFILE, jpeg.toByteArray()));
        OtgCardTerminal terminal = openTerminal();
        assertEquals(0, new IDThaiBase(terminal, this).loadData(true, true));

        int background = android.R.drawable.ic_menu_camera;
        Bitmap expected = BitmapFactory.decodeResource(context.getResources(), background);
        // The default locale is set to French to show that both date texts come out in English and
        // Thai regardless of the device language.
        Locale.setDefault(Locale.FRANCE); // a device in another language
        ImageRender render = new ImageRender(context, background);
        Bitmap card = render.getDrawable(data.getMap(), data.getPhoto());
        // The rendered card takes the background drawable's size, width and height alike.
        assertEquals(expected.getWidth(), card.getWidth());
        assertEquals(expected.getHeight(), card.getHeight());
        // Reads ImageRender's private canvas field and extracts Robolectric's legacy canvas shadow
        // to list every text drawn on it.
        ShadowLegacyCanvas canvas = Shadow.extract(ReflectionHelpers.getField(render, "canvas"));
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) texts.add(canvas.getDrawnTextEvent(i).text);
        // The stored birth date 25300115 is shown in both calendars: 15 Jan with year 2530 in
        // Thai, and 2530 − 543 = 1987 in English.
        assertTrue(texts.toString(), texts.contains("15 Jan 1987") && texts.contains("15 ม.ค. 2530"));
        terminal.close();
    }

    @Override
    public void onCardStatusChanged(boolean isPresent) {
        events.add("card " + isPresent);
    }

    @Override
    public void onUsbDeviceConnected() {
        events.add("connected");
    }

    @Override
    public void onUsbDeviceDisconnected() {
        events.add("disconnected");
    }

    @Override
    public void onCardLoadProgress(int percent) {
        events.add("progress " + percent);
    }

    @Override
    public void onCardLoadCompleted(IDCardData data) {
        this.data = data;
    }

    @Override
    public void onCardLoadError(int errorCode, String description) {
        events.add("error " + errorCode + " " + description);
    }

    /**
     * The three IDThaiBase callbacks forward to the IDReaderListener ones, so every front end
     * fills the same events list and data field.
     */
    @Override
    public void onIDThaiLoadProgress(int percent) {
        onCardLoadProgress(percent);
    }

    @Override
    public void onIDThaiLoadCompleted(IDCardData data) {
        onCardLoadCompleted(data);
    }

    @Override
    public void onIDThaiLoadError(int status, String message) {
        onCardLoadError(status, message);
    }
}
