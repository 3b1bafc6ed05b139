package com.peltezo.aisfbb.print;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;
import android.view.ViewGroup;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.peltezo.aisfbb.Page;
import com.peltezo.aisfbb.R;
import com.peltezo.aisfbb.UserSettings;
import com.peltezo.aisfbb.config.Config;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The print screens send to a printer listening on 127.0.0.1:9100 (the code's port). */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = Page.RecordingWebView.class)
public class PrintTest {
    /**
     * Stays null in tests that never call printerPage, so nothing listens on port 9100 there.
     */
    private ServerSocket printer;
    /**
     * A Vector because the accept thread adds jobs while the test thread reads its size and
     * elements.
     */
    private final Vector<byte[]> received = new Vector<>();

    @After
    public void close() throws IOException {
        // Closing the socket makes the blocked accept throw, which ends the accept thread through
        // the empty catch.
        if (printer != null) printer.close();
    }

    /** A page whose printer settings point at 127.0.0.1, where a printer listens and keeps each job. */
    private Page printerPage() throws IOException {
        printer = new ServerSocket(9100, 5, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                // One connection is one job: the thread accepts, reads until the client closes its
                // side, stores the bytes, closes the socket through try-with-resources, then
                // accepts again.
                while (true) try (Socket s = printer.accept()) {
                    received.add(read(s.getInputStream()));
                }
            } catch (IOException closed) {
            }
        }).start();
        Page page = new Page();
        setPrinters(page);
        return page;
    }

    private static void setPrinters(Page page) {
        // Both addresses are set, the user setting under ip-address and the thermal address in
        // Config, which is then saved with saveToFile.
        new UserSettings(page.main).set("ip-address", "127.0.0.1");
        Config config = new Config(page.main);
        config.setIpThermal("127.0.0.1");
        config.saveToFile();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at end of stream, and on a blocking stream it does not return 0 for a
        // non-empty buffer, so the loop ends only when the sender closes.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /**
     * Builds a one-paragraph PDF with iText, so each test has distinct, real PDF bytes to send and
     * compare.
     */
    private static byte[] pdf(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        document.add(new Paragraph(text));
        document.close();
        return out.toByteArray();
    }

    private static String base64(byte[] bytes) {
        // NO_WRAP keeps the Base64 text on one line, both inside a data URL and as a bare string.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** Waits until the screen closes and the printer has read that many jobs. */
    private void awaitPrinted(Activity screen, int jobs) throws Exception {
        // Both conditions are needed because the screen may finish before the accept thread has
        // stored the job; the assertion afterwards also catches an extra job.
        Page.idleUntil("printed", () -> screen.isFinishing() && received.size() >= jobs);
        assertEquals(jobs, received.size());
    }

    @Test
    public void printBase64PdfSendsThePdf() throws Exception {
        Page page = printerPage();
        byte[] pdf = pdf("print");
        // Here the PDF goes with the data:application/pdf;base64, prefix, while the error test
        // sends bare Base64, so PrintPDFActivity gets both forms.
        page.main.printBase64PDF("data:application/pdf;base64," + base64(pdf), "0");
        PrintPDFActivity screen = Page.screen(PrintPDFActivity.class, page.started()).get();
        screen.findViewById(R.id.fab).performClick();
        awaitPrinted(screen, 1);
        assertArrayEquals(pdf, received.get(0));
    }

    @Test
    public void thermalSendsBase64StrNotThePreview() throws Exception {
        Page page = printerPage();
        byte[] print = pdf("printed");
        // Two different PDFs: the first argument is printed and the second only shown, so the byte
        // comparison proves the printer got the first.
        page.main.printIPPdfThermal(base64(print), base64(pdf("shown")), "1");
        awaitPrinted(Page.screen(PrintIPThermalActivity.class, page.started()).get(), 1);
        assertArrayEquals(print, received.get(0));
    }

    @Test
    public void pdfFromUrlIsFetchedPrintedAndCallsBack() throws Exception {
        final byte[] pdf = pdf("fetched");
        // Port 0 lets the system choose a free port, which is read back with
        // getAddress().getPort() to build the URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/doc.pdf", exchange -> {
            // The content length is declared first, then the whole PDF is written at once.
            exchange.sendResponseHeaders(200, pdf.length);
            exchange.getResponseBody().write(pdf);
            exchange.close();
        });
        http.start();
        try {
            Page page = printerPage();
            page.main.printDirectPdfFromUrl("http://127.0.0.1:" + http.getAddress().getPort() + "/doc.pdf", "1");
            Intent sent = page.started();
            PrintPdfFromUrlActivity fetch = Page.screen(PrintPdfFromUrlActivity.class, sent).get();
            ComponentName printScreen = new ComponentName(fetch, PrintPDFActivity.class);
            // peekNextStartedActivity leaves the started intent in the queue; the wait ends once
            // the fetch screen has started PrintPDFActivity.
            Page.idleUntil("fetched", () -> shadowOf(fetch).peekNextStartedActivity() != null
                    && printScreen.equals(shadowOf(fetch).peekNextStartedActivity().getComponent()));
            Intent printIntent = page.started();
            PrintPDFActivity print = Page.screen(PrintPDFActivity.class, printIntent).get();
            awaitPrinted(print, 1);
            assertArrayEquals(pdf, received.get(0));
            // The print screen's result goes back to the fetch screen, which must then finish; its
            // own result then goes to the page, which must call onCallback.
            shadowOf(fetch).receiveResult(printIntent, shadowOf(print).getResultCode(), shadowOf(print).getResultIntent());
            assertTrue(fetch.isFinishing());
            page.handBack(sent, fetch);
            assertEquals("javascript:onCallback()", page.last("onCallback"));
        } finally {
            http.stop(0);
        }
    }

    /** Presses print once the page views have a size (Robolectric's WebView ignores layout: set the frame). */
    private static PrintActivity pressPrint(Page page) {
        PrintActivity screen = Page.screen(PrintActivity.class, page.started()).get();
        screen.findViewById(R.id.fab).performClick(); // before layout: ignored
        ViewGroup pages = screen.findViewById(R.id.webViewPlaceholderPrint);
        for (int i = 0; i < pages.getChildCount(); i++) {
            // mRight and mBottom are set directly, with left and top still 0, which gives each
            // page view 300 by 400, the size each printed page image must have.
            ReflectionHelpers.setField(pages.getChildAt(i), "mRight", 300);
            ReflectionHelpers.setField(pages.getChildAt(i), "mBottom", 400);
        }
        screen.findViewById(R.id.fab).performClick();
        return screen;
    }

    /** Pages, and the size of the image on the first one. */
    private static String layout(byte[] pdf) throws IOException {
        PdfReader reader = new PdfReader(pdf);
        // Takes the first XObject in page 1's resources as the page image.
        PdfDictionary images = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        PdfDictionary image = images.getAsStream(images.getKeys().iterator().next());
        // For example "1:300x400" means one page whose image is 300 wide and 400 high.
        return reader.getNumberOfPages() + ":" + image.get(PdfName.WIDTH) + "x" + image.get(PdfName.HEIGHT);
    }

    @Test
    public void printToNetworkSendsOnePdfAPage() throws Exception {
        Page page = printerPage();
        // Three parts separated by hr give three jobs, each a single-page PDF.
        page.main.printToNetwork("<p>one</p><hr><p>two</p><hr><p>three</p>");
        awaitPrinted(pressPrint(page), 3);
        for (byte[] job : received) assertEquals("1:300x400", layout(job));
        // Orientation "2" turns the page image.
        page.main.printToNetworkOrientation("<p>one</p>", "2");
        // received still holds the first three jobs, so the count waited for is 4 and the new job
        // sits at index 3.
        awaitPrinted(pressPrint(page), 4);
        assertEquals("1:400x300", layout(received.get(3)));
    }

    /** Waits for an alert with the message, then forgets it so the next wait needs a new one. */
    private static void awaitDialog(final String message) throws Exception {
        // String.valueOf turns the dialog message, a CharSequence, into a String for equals.
        Page.idleUntil(message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.reset();
    }

    @Test
    public void printErrorsShowTheirDialogs() throws Exception {
        // The Thai text must match the screens' message exactly, and every print screen below must
        // show this same message.
        String notFound = "เกิดข้อผิดพลาด ไม่พบ IP/Port Printer";
        // No printer address: the screen asks for one.
        Page page = new Page();
        page.main.printBase64PDF(base64(pdf("x")), "1");
        Page.screen(PrintPDFActivity.class, page.started());
        awaitDialog("เกิดข้อผิดพลาด กรุณาระบุ IP/Port Printer");

        // Nobody listening on 127.0.0.1:9100: each screen says the printer is not found and stays open.
        setPrinters(page);
        page.main.printBase64PDF(base64(pdf("x")), "1");
        Activity screen = Page.screen(PrintPDFActivity.class, page.started()).get();
        awaitDialog(notFound);
        assertFalse(screen.isFinishing());
        page.main.printIPPdfThermal(base64(pdf("x")), base64(pdf("y")), "1");
        screen = Page.screen(PrintIPThermalActivity.class, page.started()).get();
        awaitDialog(notFound);
        assertFalse(screen.isFinishing());
        page.main.printIPPdfThermal("abcde", base64(pdf("y")), "1"); // not Base64: one letter too many
        Page.screen(PrintIPThermalActivity.class, page.started());
        awaitDialog(notFound);
        page.main.printToNetwork("<p>one</p>");
        screen = pressPrint(page);
        awaitDialog(notFound);
        assertFalse(screen.isFinishing());

        // A document nothing serves: the URL screen says it cannot load it.
        page.main.printDirectPdfFromUrl("http://127.0.0.1:9100/none.pdf", "1");
        Page.screen(PrintPdfFromUrlActivity.class, page.started());
        awaitDialog("เกิดข้อผิดพลาด ไม่สามารถโหลดเอกสารได้");
    }
}
