/*
 * Shows an HTML document in a WebView and prints it in one of two ways: it sends per-page PDFs to
 * a network printer, or it hands the document to the Android print framework. initWebView splits
 * the HTML on "<hr>" into pages, loads each page into its own invisible WebView inside
 * webViewPlaceholderPrint, and sizes the bitmap array to match. When the button is pressed with a
 * printer address set, each page view is drawn into its bitmap slot. TaskPrintFile then turns each
 * bitmap, off the UI thread, into a grayscale single-image PDF through createTempPDF and writes
 * its bytes to port 9100, with tempFile carrying the current page's path between them. Without an
 * address, createWebPrintJob prints the whole visible WebView through PrintManager.
 */
package com.peltezo.aisfbb.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.peltezo.aisfbb.GlobarClass;
import com.peltezo.aisfbb.R;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class PrintActivity extends AppCompatActivity {
    /**
     * Full HTML markup, taken from GlobarClass.base64Str and used as HTML without any decoding.
     */
    private String htmlDoc;
    /**
     * Printer host from the "printer" extra; null or empty selects the system print dialog instead
     * of the socket path.
     */
    private String ipaddr;
    private WebView webview = null;
    private WebView webViewPage1 = null;
    private WebView webViewPage2 = null;
    /**
     * "2" means landscape, both for the print job media and for rotating captured pages; any other
     * value, including the default "", is portrait.
     */
    private String orientation = "";
    private FrameLayout webViewPlaceholder;
    /**
     * Holds the invisible page views in page order, so child i renders page[i]; the capture loop
     * indexes children by page number and depends on this.
     */
    private FrameLayout webViewPlaceholderPrint;
    /**
     * One slot per page, filled on the UI thread at button press and read by TaskPrintFile in the
     * background.
     */
    private Bitmap[] bitmap;
    private String[] page;
    /**
     * Path of the PDF for the page being sent; doInBackground sets it before each createTempPDF
     * call, which writes to it.
     */
    private String tempFile;
    /**
     * Static and shared by all instances; null means no progress dialog is showing, so
     * onPreExecute creates one.
     */
    public static ProgressDialog dialog = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        // Must be set before initWebView, which splits this string into pages.
        htmlDoc = GlobarClass.base64Str;
        ipaddr = intent.getStringExtra("printer");

        if (intent.hasExtra("orientation"))
            orientation = intent.getStringExtra("orientation");

        // Runs before the listener is installed because the click handler reads page, bitmap and
        // the page views created here.
        initWebView();
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a printer address, render the pages to bitmaps and send them directly;
                // otherwise fall back to the system print dialog.
                if (ipaddr != null && ipaddr.length() > 0) {
                    // The page views must already be laid out: a zero width or height makes
                    // createBitmap throw, so a press before the WebViews have measured their
                    // content is ignored.
                    for (int i = 0; i < webViewPlaceholderPrint.getChildCount(); i++) {
                        View pageView = webViewPlaceholderPrint.getChildAt(i);
                        if (pageView.getWidth() == 0 || pageView.getHeight() == 0)
                            return;
                    }
                    // Page 1 is always captured because split returns at least one element.
                    bitmap[0] = Bitmap.createBitmap(webViewPage1.getWidth(), webViewPage1.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap[0]);
                    webViewPage1.draw(canvas);
                    // bitmap has one slot per page; pages after the second are captured from the
                    // hidden views added after the first two.
                    if (page.length > 1) {
                        bitmap[1] = Bitmap.createBitmap(webViewPage2.getWidth(), webViewPage2.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas2 = new Canvas(bitmap[1]);
                        webViewPage2.draw(canvas2);
                    }
                    for (int i = 2; i < page.length; i++) {
                        View pageView = webViewPlaceholderPrint.getChildAt(i);
                        bitmap[i] = Bitmap.createBitmap(pageView.getWidth(), pageView.getHeight(), Bitmap.Config.ARGB_8888);
                        pageView.draw(new Canvas(bitmap[i]));
                    }
                    // Started only after every slot is filled, since the task reads bitmap from
                    // another thread.
                    new TaskPrintFile().execute();
                } else {
                    createWebPrintJob(webview);
                }

            }
        });

    }

    private void createWebPrintJob(WebView webView) {
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        // The adapter prints the full document from the visible view, not the split pages.
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
        String jobName = getString(R.string.app_name) + " Document";

        // The second setMediaSize call replaces the first, so the job is requested as ISO A4,
        // turned to landscape for orientation "2".
        if (orientation.equals("2")) {
            printManager.print(jobName, printAdapter, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE).setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape()).build());
        } else {
            printManager.print(jobName, printAdapter, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.UNKNOWN_PORTRAIT).setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());

        }
    }

    private void initWebView() {
        webViewPlaceholder = findViewById(R.id.webViewPlaceholder);
        webViewPlaceholderPrint = findViewById(R.id.webViewPlaceholderPrint);
        // The views and arrays are built once per instance; a non-null webview skips rebuilding
        // them.
        if (webview == null) {

            webview = new WebView(this);
            webview.setLayoutParams(new ViewGroup.LayoutParams(WebView.LayoutParams.MATCH_PARENT,
                    WebView.LayoutParams.MATCH_PARENT));

            WebSettings settings = webview.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setSupportZoom(true);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setBuiltInZoomControls(true);
            settings.setLoadsImagesAutomatically(true);
            // 0 keeps the WebView's default scaling, which works together with overview mode and
            // the wide viewport above.
            webview.setInitialScale(0);
            webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            webview.setScrollbarFadingEnabled(true);

            // Pages are separated by <hr>; each gets its own hidden view for capture.
            page = htmlDoc.split("<hr>");
            // Sized to the page count. For example, "A<hr>B<hr>C" gives three pages and three
            // slots. String.split drops trailing empty strings, so "A<hr>" gives one page.
            bitmap = new Bitmap[page.length];
            // The visible view shows the whole document, separators included, and is also the
            // source for the system print job.
            webview.loadDataWithBaseURL(null, htmlDoc, "text/html", "UTF-8", null);

            webViewPage1 = new WebView(this);
            webViewPage1.setLayoutParams(new ViewGroup.LayoutParams(WebView.LayoutParams.WRAP_CONTENT,
                    WebView.LayoutParams.WRAP_CONTENT));
            webViewPage1.loadDataWithBaseURL(null, page[0], "text/html", "UTF-8", null);
            // INVISIBLE rather than GONE, so the view is still laid out and gets the non-zero size
            // the capture check requires.
            webViewPage1.setVisibility(View.INVISIBLE);
            // Adding in page order fixes the child index that the capture loop uses.
            webViewPlaceholderPrint.addView(webViewPage1);

            if (page.length > 1) {
                webViewPage2 = new WebView(this);
                webViewPage2.setLayoutParams(new ViewGroup.LayoutParams(WebView.LayoutParams.WRAP_CONTENT,
                        WebView.LayoutParams.WRAP_CONTENT));
                webViewPage2.loadDataWithBaseURL(null, page[1], "text/html", "UTF-8", null);
                webViewPage2.setVisibility(View.INVISIBLE);
                webViewPlaceholderPrint.addView(webViewPage2);
            }
            for (int i = 2; i < page.length; i++) {
                WebView webViewPage = new WebView(this);
                webViewPage.setLayoutParams(new ViewGroup.LayoutParams(WebView.LayoutParams.WRAP_CONTENT,
                        WebView.LayoutParams.WRAP_CONTENT));
                webViewPage.loadDataWithBaseURL(null, page[i], "text/html", "UTF-8", null);
                webViewPage.setVisibility(View.INVISIBLE);
                webViewPlaceholderPrint.addView(webViewPage);
            }
        }

        webViewPlaceholder.addView(webview);
    }

    /**
     * Draws the source through a color matrix with saturation 0 into a new ARGB_8888 bitmap of the
     * same size; the source bitmap is left unchanged.
     */
    public Bitmap toGrayscale(Bitmap bmpOriginal) {
        int height;
        height = bmpOriginal.getHeight();
        Bitmap bmpGrayscale = Bitmap.createBitmap(bmpOriginal.getWidth(), height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bmpOriginal, 0, 0, paint);
        return bmpGrayscale;
    }

    /**
     * Writes one page to the path in tempFile, which the caller must set first; returns false on a
     * DocumentException or IOException, and true once the document is closed.
     */
    private boolean createTempPDF(Bitmap bitmap) {
        Bitmap bitmap_gray = toGrayscale(bitmap);
        // The no-argument Document uses iText's default A4 page size.
        Document document= new Document();
        // Zero margins make the width computed below equal to the full page width.
        document.setMargins(0, 0, 0, 0);

        try (FileOutputStream out = new FileOutputStream(tempFile)) {
            PdfWriter.getInstance(document, out);
            document.open();

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            if (orientation.equals("2")) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                // Rotating 90 degrees swaps width and height, so a landscape capture lies along
                // the portrait page; for example, 1200x800 becomes 800x1200.
                bitmap_gray = Bitmap.createBitmap(bitmap_gray, 0, 0, bitmap_gray.getWidth(), bitmap_gray.getHeight(), matrix, true);
            }
            // PNG is lossless, so the quality argument of 100 has no effect on it.
            bitmap_gray.compress(Bitmap.CompressFormat.PNG, 100, stream);
            Image image = Image.getInstance(stream.toByteArray());

            // Scale image to fit all width of page
            float width = document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin();
            // scalePercent takes a percentage, so a factor of 98 leaves a 2% margin. For example,
            // an A4 width of 595pt and a 1190px image give 0.5 * 98 = 49%, drawing the image
            // 583.1pt wide.
            float percent = (width / image.getWidth()) * 98f;
            image.scalePercent(percent);

            document.add(image);
            // Closing the document flushes and closes the FileOutputStream passed to PdfWriter; on
            // the error paths the try closes it.
            document.close();
            return true;
        } catch (DocumentException de) {
            return false;
        } catch (IOException de2) {
            return false;
        }
    }

    /**
     * Posts to the UI thread, so the static dialog stays null until the posted runnable executes.
     */
    private void showAlert(final Activity act) {
        act.runOnUiThread(new Runnable() {
            public void run() {
                dialog = ProgressDialog.show(act, "", "กำลังพิมพ์ กรุณารอ...");

                dialog.setTitle("AIS Mobile Shop");
                dialog.setCanceledOnTouchOutside(false);
                dialog.setIndeterminate(true);

                new Thread(new Runnable() {
                    public void run() {
                    }
                }).start();
            }
        });
    }

    /**
     * Shows a non-cancelable alert whose OK button just closes it; safe to call from any thread
     * because it posts to the UI thread.
     */
    private void displayDialog(final Activity context, final String message) {
        context.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setMessage(message);
                alertDialog.setCancelable(false);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                alertDialog.show();
            }
        });
    }

    /**
     * Sleeps 1500 ms in the background and returns 0; onPostExecute does nothing with the result.
     */
    class TaskCaptureScreen extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPostExecute(Integer result) {

        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return 0;
        }
    }

    class TaskPrintFile extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            // Checking for null prevents a second progress dialog if one is already showing.
            if (dialog == null)
                showAlert(PrintActivity.this);
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            Log.d("PDF file", tempFile);
            // Any non-zero code shows the same printer error message and keeps the activity open;
            // 0 means every page was sent, and the activity closes.
            if (result != 0) {
                displayDialog(PrintActivity.this, "เกิดข้อผิดพลาด ไม่พบ IP/Port Printer");
            } else {
                finish();
            }
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            Integer status = 0;
            // Pages are sent in order, and the first failure stops the loop, so later pages are
            // not sent. The codes are: -1001 PDF creation failed, -1002 file missing, -1003 host
            // not resolved, -1004 read or socket I/O error.
            for (int i = 0; i < page.length; i++) {
                if (status != 0)
                    break;
                // Each page gets its own cache file named by index, such as _html_view0.pdf for
                // the first page.
                File pdf = new File(getCacheDir(), "_html_view" + i + ".pdf");
                tempFile = pdf.getAbsolutePath();
                if (!createTempPDF(bitmap[i])) {
                    status = -1001;
                    break;
                }
                pdf = new File(tempFile);
                if (!pdf.exists()) {
                    status = -1002;
                    break;
                }

                // The buffer is sized from the file length so the whole PDF is sent in one write.
                byte[] bytes = new byte[(int) pdf.length()];
                try {
                    try (FileInputStream fis = new FileInputStream(pdf)) {
                        fis.read(bytes);
                    }

                    // Send the PDF raw to the printer's port 9100
                    try (Socket clientSocket = new Socket(ipaddr, 9100)) {
                        OutputStream outToServer = clientSocket.getOutputStream();
                        // Each page is written on its own connection, so the printer receives one
                        // job per page.
                        outToServer.write(bytes);
                        outToServer.close();
                    }

                } catch (UnknownHostException e) {
                    status = -1003;
                    break;
                } catch (IOException e1) {
                    status = -1004;
                    break;
                }
            }
            return status;
        }
    }

}
