package com.peltezo.aisfbb.thermal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.peltezo.aisfbb.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A ReceiptDocument's ESC/POS bytes, sent by PrintDirectTask to ip:port. */
@RunWith(RobolectricTestRunner.class)
public class ThermalReceiptTest {
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void receiptBytesReachThePrinter() throws Exception {
        ReceiptDocument receipt = new ReceiptDocument(2, true);
        receipt.addCustomLine("สวัสดี", 0, "center");
        receipt.addTextNoLine("ราคา 10", 0, "right");
        receipt.addNewLine();
        receipt.addBarcode("123", 73, 80, 2, 0, 2);
        Bitmap logo = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.WHITE);
        logo.setPixel(0, 0, Color.BLACK);
        logo.setPixel(9, 1, Color.BLACK);
        receipt.addLogoImage(logo);
        byte[] expected = bytes(0x1B, 0x40,
                0x1B, 0x61, 1, 202, 199, 209, 202, 180, 213, 0x0A,      // centred, TIS-620, line end
                0x1B, 0x61, 2, 195, 210, 164, 210, 32, 49, 48, 0x0A,    // right, no line end; feed
                0x1D, 'H', 2, 0x1D, 'f', 0, 0x1D, 'h', 80, 0x1D, 'w', 2, 0x1D, 'k', 73, 3, '1', '2', '3',
                0x1B, 0x61, 1, 0x1D, 0x76, 0x30, 0, 2, 0, 2, 0,         // GS v 0: 2 bytes a row, 2 rows
                0x80, 0x00, 0x00, 0x40,
                0x0A, 0x0A, 0x1D, 'V', 0);                              // feeds, cut
        assertArrayEquals(expected, receipt.generateRawData());

        byte[] received = new byte[expected.length];
        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            printer.setSoTimeout(10000);
            new PrintDirectTask(activity()).execute("127.0.0.1", printer.getLocalPort(), expected);
            try (Socket s = printer.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                in.readFully(received);
                assertEquals(-1, in.read());
            }
        }
        assertArrayEquals(expected, received);
    }

    @Test
    public void refusedConnectionOrUnknownHostShowsTheErrorDialog() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        String notFound = "เกิดข้อผิดพลาด ไม่พบ IP/Port Printer";
        for (String host : new String[] {"127.0.0.1", "printer.invalid"}) {
            ShadowAlertDialog.reset();
            new PrintDirectTask(activity()).execute(host, closed.getLocalPort(), bytes(0x1B, 0x40));
            Page.idleUntil(host, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && notFound.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        }
    }
}
