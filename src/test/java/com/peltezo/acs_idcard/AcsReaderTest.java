/*
 * Runs the card flow end to end on a Page: it plugs a UsbPlug with the ACS IDs, grants permission,
 * then inserts or removes cards, each time waiting for the page's JavaScript callback. It checks
 * the callback order, the JSON of the read card, the '#'-joined text and photo from
 * sendIccCommand, and the failed-read, removed-card and unplugged callbacks.
 */
package com.peltezo.acs_idcard;

import android.util.Base64;

import com.peltezo.aisfbb.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ccid.UsbPlug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The page reads a Thai ID card from the ACS reader (072F:B100): UsbIDReader, ACSCardTerminal
 * and the Reader stand-in over CCID.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.RecordingWebView.class, UsbPlug.CcidConnection.class})
public class AcsReaderTest {
    private Page page;
    private UsbPlug plug;

    private void plugReader() throws Exception {
        page = new Page();
        plug = new UsbPlug(page.main, 0x072F, 0xB100);
        // The page's 0,0 command comes first; permission is granted only after it.
        page.main.sendIccCommand(0, 0, "");
        plug.grantPermission();
        Page.idleUntil("reader plugged", () -> page.last("onReaderPluggedCallback") != null);
    }

    @Test
    public void readsTheCardThroughTheBridge() throws Exception {
        plugReader();
        // Another device's detach must not end the ACS reader's session, because the card read
        // that follows still has to complete.
        new UsbPlug(page.main, 0x0781, 0x5567).unplug(); // another USB device
        plug.reader.insert(UsbPlug.card(3));
        Page.idleUntil("card read", () -> page.last("onReadCompleteCallback") != null);
        String calls = page.callbacks().toString();
        assertTrue(calls, calls.matches("\\[javascript:onReaderPluggedCallback.*onCardInsertedCallback.*onProgressCallback.*onReadCompleteCallback.*"));
        JSONObject card = new JSONObject(Page.arguments(page.last("onReadCompleteCallback")).get(0));
        assertEquals("1101700203451", card.getString("IdCardNo"));
        assertEquals("ใจดี", card.getString("ThaiLastName"));
        // yyyyMMdd card dates arrive as dd-MM-yyyy: 25300115 becomes 15-01-2530.
        assertEquals("15-01-2530", card.getString("Birthdate"));
        assertEquals("01-03-2560", card.getString("IssueDate"));
        assertEquals("14-01-2569", card.getString("ExpireDate"));
        // PROFILE's Moo holds Thai text around 4, and only the number reaches the JSON.
        assertEquals("4", card.getString("Moo"));
        assertEquals("0102030405060708", card.getString("ChipID"));
        String photo = Base64.encodeToString(UsbPlug.PHOTO, Base64.NO_WRAP);
        assertEquals(photo, card.getString("Base64Image"));
        assertTrue(page.main.sendIccCommand(0, 4, "").startsWith("0000#000000#1101700203451#นาย#สมชาย##ใจดี#Mr.#Somchai##Jaidee#15-01-2530#"));
        assertEquals(photo, page.main.sendIccCommand(0, 5, ""));
    }

    @Test
    public void reportsAFailedReadAndTheUnpluggedReader() throws Exception {
        plugReader();
        // A revision 0 card makes the read fail, so onReadFailCallback is awaited.
        plug.reader.insert(UsbPlug.card(0));
        Page.idleUntil("read failed", () -> page.last("onReadFailCallback") != null);
        plug.reader.remove();
        Page.idleUntil("card removed", () -> page.last("onCardRemovedCallback") != null);

        plug.unplug();
        Page.idleUntil("reader unplugged", () -> page.last("onReaderUnpluggedCallback") != null);
    }
}
