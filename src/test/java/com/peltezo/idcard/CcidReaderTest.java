package com.peltezo.idcard;

import android.util.Base64;

import com.peltezo.aisfbb.Page;

import org.json.JSONObject;

import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ccid.UsbPlug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The page reads a Thai ID card from a CCID reader (058F:9540, 072F:90CC) through sendIccCommand.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.RecordingWebView.class, UsbPlug.CcidConnection.class})
public class CcidReaderTest {
    private Page page;
    private UsbPlug plug;

    private void plugReader(int vendorId, int productId) throws Exception {
        page = new Page();
        plug = new UsbPlug(page.main, vendorId, productId);
        assertEquals("Presented", page.main.sendIccCommand(0, 0, ""));
        plug.grantPermission();
        Page.idleUntil("reader plugged", () -> page.last("onReaderPluggedCallback") != null);
    }

    /** Inserts a card and returns the argument of the callback that ends its read. */
    private String read(int revision, final String callback) throws Exception {
        final int before = page.callbacks().size();
        plug.reader.insert(UsbPlug.card(revision));
        Page.idleUntil(callback, () -> page.callbacks().subList(before, page.callbacks().size()).toString().contains(callback));
        return Page.arguments(page.last(callback)).get(0);
    }

    private void pullCard() throws Exception {
        plug.reader.remove();
        Page.idleUntil("card removed", () -> page.main.sendIccCommand(0, 2, "").equals("Absent"));
    }

    @Test
    public void readsTheCardThroughTheBridge() throws Exception {
        plugReader(0x058F, 0x9540);
        assertEquals("no profile before a read", "", page.main.sendIccCommand(0, 4, ""));
        assertEquals("no photo before a read", "", page.main.sendIccCommand(0, 5, ""));
        JSONObject card = new JSONObject(read(3, "onReadCompleteCallback"));
        String calls = page.callbacks().toString();
        assertTrue(calls, calls.matches("\\[javascript:onReaderPluggedCallback.*onCardInsertedCallback.*onProgressCallback.*onReadCompleteCallback.*"));
        assertEquals("1101700203451", card.getString("IdCardNo"));
        assertEquals("สมชาย", card.getString("ThaiFirstName"));
        assertEquals("Jaidee", card.getString("EnglishLastName"));
        assertEquals("15-01-2530", card.getString("Birthdate"));
        assertEquals("14-01-2569", card.getString("ExpireDate"));
        assertEquals("1", card.getString("Sex"));
        assertEquals("4", card.getString("Moo"));
        assertEquals("สุขใจ", card.getString("Soi"));
        assertEquals("บางกระสอ", card.getString("Tumbol"));
        assertEquals("นนทบุรี", card.getString("Province"));
        assertEquals("0102030405060708", card.getString("ChipID"));
        assertEquals("ME0123456789", card.getString("LaserID"));

        String photo = Base64.encodeToString(UsbPlug.PHOTO, Base64.NO_WRAP);
        assertEquals(photo, card.getString("Base64Image"));
        assertEquals("0000#000000#1101700203451#นาย#สมชาย##ใจดี#Mr.#Somchai##Jaidee#15-01-2530#1#99/1#4##สุขใจ"
                + "#งามวงศ์วาน#บางกระสอ#เมืองนนทบุรี#นนทบุรี#ที่ว่าการอำเภอเมืองนนทบุรี#01-03-2560#14-01-2569"
                + "#0102030405060708#11010012345678901234#ME0123456789", page.main.sendIccCommand(0, 4, ""));
        assertEquals(photo, page.main.sendIccCommand(0, 5, ""));
        assertEquals("Presented", page.main.sendIccCommand(0, 2, ""));

        pullCard();
        assertTrue(page.last("onCardRemovedCallback") != null);

        assertEquals("", page.main.sendIccCommand(0, 7, ""));
        assertEquals("Presented", page.main.sendIccCommand(0, 0, ""));
        final String plugged = page.last("onReaderPluggedCallback");
        plug.grantPermission();
        Page.idleUntil("reader plugged again", () -> Collections.frequency(page.callbacks(), plugged) == 2);

        plug.unplug();
        Page.idleUntil("reader unplugged", () -> page.last("onReaderUnpluggedCallback") != null);
    }

    @Test
    public void readsRev2CardsOn072F90CCAndReportsCardsItCannotRead() throws Exception {
        plugReader(0x072F, 0x90CC);
        new UsbPlug(page.main, 0x0781, 0x5567).unplug(); // another USB device
        JSONObject card = new JSONObject(read(2, "onReadCompleteCallback"));
        assertNull(page.last("onReaderUnpluggedCallback"));
        assertEquals("1101700203451", card.getString("IdCardNo"));
        assertEquals("Jaidee", card.getString("EnglishLastName"));
        assertEquals("99/1", card.getString("Address"));
        assertEquals("4", card.getString("Moo"));
        assertEquals("สุขใจ", card.getString("Soi"));
        assertEquals("เมืองนนทบุรี", card.getString("Amphur"));
        assertEquals("นนทบุรี", card.getString("Province"));
        assertEquals("ME0123456789", card.getString("LaserID"));
        pullCard();

        assertEquals("Select MOI applet failed", read(0, "onReadFailCallback"));
        pullCard();
        assertEquals("Unknow card data format", read(4, "onReadFailCallback"));
    }
}
