/*
 * Runs the signature flows end to end. A call on page.main starts a signature screen, stroke draws
 * a horizontal line on its signature view, and the getsign or cancel button ends it. page.handBack
 * then returns the screen's result, so the test can read the arguments of the page's last
 * callback. image strips the signature tags from a returned packet and decodes the Base64 PNG, so
 * single pixels can be checked: (1,1) shows the background and (50,50) lies on the drawn line. One
 * test covers the plain screen, one the card-image screen with and without a card, and one that an
 * empty pad or a cancel returns nothing.
 */
package com.peltezo.aisfbb.signPad;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.MotionEvent;

import com.peltezo.aisfbb.Page;
import com.peltezo.aisfbb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page asks for a signature, the signature screens take strokes and hand the images back.
 * Real pixels (the default graphics mode draws nothing into bitmaps).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.RecordingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureTest {
    @Test
    public void captureSignatureReturnsTheDrawnSignature() {
        Page page = new Page();
        page.main.captureSignature();
        Intent sent = page.started();
        Activity screen = Page.screen(SignatureActivity.class, sent).get();
        stroke(screen);
        screen.findViewById(R.id.getsign).performClick();
        page.handBack(sent, screen);

        // The first argument of the last onSignatureCallback call is the signature packet.
        List<String> args = Page.arguments(page.last("onSignatureCallback"));
        // The packet must be Base64 text wrapped in signature tags; the packet is the assertion
        // message, so a mismatch prints it.
        assertTrue(args.get(0), args.get(0).matches("<signature>[A-Za-z0-9+/=]+</signature>"));
        Bitmap signature = image(args.get(0));
        // (1,1) is far from the stroke and must be the white background, while (50,50) lies on the
        // line from x 20 to 80 at y 50 and must be black.
        assertEquals(Color.WHITE, signature.getPixel(1, 1));
        assertEquals(Color.BLACK, signature.getPixel(50, 50));
    }

    @Test
    public void signatureComesBackOverTheCardImageAndAlone() {
        Page page = new Page();
        // A solid red 40 by 28 card, encoded as PNG and sent as NO_WRAP Base64.
        Bitmap card = Bitmap.createBitmap(40, 28, Bitmap.Config.ARGB_8888);
        card.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        card.compress(Bitmap.CompressFormat.PNG, 100, png);
        page.main.captureSignatureWithCardImage(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        List<String> args = drawAndSave(page);
        // The first argument is the signature over the card and the second the signature alone, so
        // the two must differ.
        assertNotEquals(args.get(0), args.get(1));
        Bitmap withCard = image(args.get(0)), alone = image(args.get(1));
        assertEquals(Color.RED, withCard.getPixel(1, 1));
        assertEquals(Color.BLACK, withCard.getPixel(50, 50));
        assertEquals(Color.WHITE, alone.getPixel(1, 1));
        assertEquals(Color.BLACK, alone.getPixel(50, 50));

        // without a card image, the card of the call before does not come back
        page.main.captureSignatureMyChannel();
        args = drawAndSave(page);
        // With no card, (1,1) of the combined image has alpha 0 instead of the previous call's
        // red, while the plain signature is still white there.
        assertEquals(0, Color.alpha(image(args.get(0)).getPixel(1, 1)));
        assertEquals(Color.BLACK, image(args.get(0)).getPixel(50, 50));
        assertEquals(Color.WHITE, image(args.get(1)).getPixel(1, 1));
    }

    @Test
    public void nothingComesBackWithoutAStrokeOrOnCancel() {
        Page page = new Page();
        page.main.captureSignatureMyChannel();
        Intent sent = page.started();
        Activity screen = Page.screen(signatureMyChannelActivity.class, sent).get();
        // btnSave is a static field on the screen class: it stays disabled until a stroke is drawn
        // and is disabled again after clear.
        assertFalse(signatureMyChannelActivity.btnSave.isEnabled());
        stroke(screen);
        assertTrue(signatureMyChannelActivity.btnSave.isEnabled());
        screen.findViewById(R.id.clear).performClick();
        assertFalse(signatureMyChannelActivity.btnSave.isEnabled());
        // Saving an empty pad must leave the screen open.
        screen.findViewById(R.id.getsign).performClick();
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        page.handBack(sent, screen);
        // After a cancel the page must not get this callback.
        assertNull(page.last("onSignatureWithCardImageCallback"));

        page.main.captureSignature();
        sent = page.started();
        screen = Page.screen(SignatureActivity.class, sent).get();
        // Pressing save before any stroke, and again after clear, must both leave
        // SignatureActivity open.
        screen.findViewById(R.id.getsign).performClick();
        assertFalse(screen.isFinishing());
        stroke(screen);
        screen.findViewById(R.id.clear).performClick();
        screen.findViewById(R.id.getsign).performClick();
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        page.handBack(sent, screen);
        assertNull(page.last("onSignatureCallback"));
    }

    /**
     * Shared by both card-image flows: it takes the screen the page started, draws, saves, hands
     * the result back and returns the callback's two arguments, the image with the card and the
     * image alone.
     */
    private static List<String> drawAndSave(Page page) {
        Intent sent = page.started();
        Activity screen = Page.screen(signatureMyChannelActivity.class, sent).get();
        stroke(screen);
        screen.findViewById(R.id.getsign).performClick();
        page.handBack(sent, screen);
        return Page.arguments(page.last("onSignatureWithCardImageCallback"));
    }

    /** A line from (20,50) to (80,50) drawn with the finger. */
    private static void stroke(Activity screen) {
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // Event times 0, 1 and 2 at x 20, 50 and 80 on y 50 give down, move and up, so the
            // line passes through (50,50).
            MotionEvent e = MotionEvent.obtain(0, i, actions[i], 20 + 30 * i, 50, 0);
            screen.findViewById(R.id.my_channel_library_sv_signature_content).dispatchTouchEvent(e);
            e.recycle();
        }
    }

    private static Bitmap image(String packet) {
        // The regex removes both the opening and the closing signature tag; DEFAULT decoding also
        // reads text encoded without line breaks.
        byte[] png = Base64.decode(packet.replaceAll("</?signature>", ""), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }
}
