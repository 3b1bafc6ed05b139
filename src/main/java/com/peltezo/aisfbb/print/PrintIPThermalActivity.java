/*
 * Takes a PDF passed as base64 strings through GlobarClass, shows the base64StrShow copy in a
 * PDFView, and sends the base64Str copy raw to a network printer on port 9100. onCreate strips the
 * data-URL prefix from both strings. InitPDF then decodes the display copy into print_pdf.pdf in
 * the cache directory, and displayPDF opens that file. print starts TaskPrintFile when a printer
 * address is present. The task decodes and sends the data in the background, then onPostExecute
 * deletes the cache file and either closes the activity or shows an error. pdfDir is static, so
 * openFile can reopen the same file without an instance once InitPDF has set it.
 */
package com.peltezo.aisfbb.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.peltezo.aisfbb.GlobarClass;
import com.peltezo.aisfbb.R;
import com.shockwave.pdfium.PdfDocument;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;

public class PrintIPThermalActivity extends AppCompatActivity implements OnPageChangeListener, OnLoadCompleteListener {

    private PDFView pdfView;
    /**
     * The bytes sent to the printer; the preview comes from base64PdfShow, so what is shown and
     * what is printed may differ.
     */
    String base64Pdf = "";
    String base64PdfShow = "";
    private String ipaddr;
    private String tempFile;
    private static final String SAMPLE_FILE = "print_pdf.pdf";
    private static File pdfDir = null;
    Integer pageNumber = 0;
    /**
     * "1" starts printing as soon as the activity opens.
     */
    private String preview;
    private static ProgressDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_ipthermal);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // An empty payload stops setup: no PDF is written and the button gets no listener.
        if (GlobarClass.base64Str.equals("")) {
            displayDialog(this, "!เกิดข้อผิดพลาด กรุณาตรวจสอบการส่งข้อมูล");
        } else {
            Intent intent = getIntent();
            preview = intent.getStringExtra("preview");
            ipaddr = intent.getStringExtra("printer");

            // replace removes the prefix wherever it appears, so plain base64 without the prefix
            // passes through unchanged.
            base64Pdf = GlobarClass.base64Str.replace("data:application/pdf;base64,", "");
            base64PdfShow = GlobarClass.base64StrShow.replace("data:application/pdf;base64,", "");

            InitPDF();

            // The intent must carry a "preview" extra, because equals is called on it directly.
            if (preview.equals("1")) {
                print();
            }
            FloatingActionButton fab = findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    print();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void print() {
        // Without an address, only an error dialog is shown and no task runs.
        if (ipaddr != null && ipaddr.length() > 0) {
            new TaskPrintFile().execute();
        } else {
            displayDialog(PrintIPThermalActivity.this, "เกิดข้อผิดพลาด กรุณาระบุ IP/Port Printer");
        }
    }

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

    class TaskPrintFile extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            if (dialog == null)
                showAlert(PrintIPThermalActivity.this);
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            // The deleted file is the preview file written by InitPDF; it is removed whether or
            // not the send succeeded.
            File pdf = new File(tempFile);
            if (pdf.exists()) pdf.delete();

            if (result != 0) {
                displayDialog(PrintIPThermalActivity.this, "เกิดข้อผิดพลาด ไม่พบ IP/Port Printer");
            } else {
                finish();
            }
        }

        @Override
        protected Integer doInBackground(Void... arg0) {
            Integer status = 0;
            byte[] bytes;
            try {
                // Base64.decode throws IllegalArgumentException on malformed input; it is caught
                // below like a write error.
                bytes = Base64.decode(base64Pdf, Base64.DEFAULT);

                // Send the PDF raw to the printer's port 9100
                try (Socket clientSocket = new Socket(ipaddr, 9100)) {
                    OutputStream outToServer = clientSocket.getOutputStream();
                    outToServer.write(bytes);
                    outToServer.close();
                }

            } catch (UnknownHostException e) {
                // -1003 means the host could not be resolved; any other failure, including bad
                // base64, gives -1004.
                status = -1003;
            } catch (IOException | IllegalArgumentException e1) {
                status = -1004;
            }
            return status;
        }
    }

    private void InitPDF() {
        pdfView = findViewById(R.id.pdfView);

        // Sets the static directory that openFile relies on, so openFile must not be called before
        // this runs.
        pdfDir = getCacheDir();
        File pdf = new File(pdfDir, SAMPLE_FILE);
        tempFile = pdf.getAbsolutePath();

        try {
            // An earlier preview file is removed so the new bytes replace it.
            if (pdf.exists()) {
                pdf.delete();
            }
            try (FileOutputStream os = new FileOutputStream(pdf.getAbsolutePath())) {
                byte[] pdfAsBytes = Base64.decode(base64PdfShow, Base64.NO_WRAP);
                os.write(pdfAsBytes);
                os.flush();
            }
        } catch (Exception e) {
            // Decode and write errors are only logged; displayPDF then shows nothing if no file
            // was created.
            e.printStackTrace();
        }

        displayPDF();
    }

    /**
     * Returns a read-only descriptor for the preview file, or null if the file does not exist.
     */
    public static ParcelFileDescriptor openFile() {
        File pdf = new File(pdfDir, SAMPLE_FILE);
        try {
            return ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void displayPDF() {
        File pdf = new File(getCacheDir(), SAMPLE_FILE);
        // Loading is skipped when the file is missing, which leaves the view empty.
        if (pdf.exists()) {
            pdfView.fromFile(pdf)
                    .defaultPage(pageNumber)
                    .enableSwipe(true)
                    .swipeHorizontal(false)
                    .onPageChange(this)
                    .enableAnnotationRendering(true)
                    .onLoad(this)
                    .scrollHandle(new DefaultScrollHandle(this))
                    .load();
        }
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
        // Kept so a later displayPDF call reopens at the same page through defaultPage.
        pageNumber = page;
        // Pages are zero-based, so page 0 of 3 gives the title "print_pdf.pdf 1 / 3".
        setTitle(String.format("%s %s / %s", SAMPLE_FILE, page + 1, pageCount));
    }

    @Override
    public void loadComplete(int nbPages) {
        printBookmarksTree(pdfView.getTableOfContents(), "-");
    }

    /**
     * Logs each bookmark, then recurses into its children with one more dash of prefix, so
     * top-level entries show "-" and their children "--".
     */
    public void printBookmarksTree(List<PdfDocument.Bookmark> tree, String sep) {
        for (PdfDocument.Bookmark b : tree) {

            Log.e("tag", String.format("%s %s, p %d", sep, b.getTitle(), b.getPageIdx()));

            if (b.hasChildren()) {
                printBookmarksTree(b.getChildren(), sep + "-");
            }
        }
    }

}
