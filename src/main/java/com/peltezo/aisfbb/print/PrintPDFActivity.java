/*
 * Decodes a base64 PDF held in a shared static string into a file in the app's private storage,
 * shows it in a PDFView, and sends the file's raw bytes to a network printer over TCP. onCreate
 * reads the "preview" and "printer" extras, then writes and shows the file through InitPDF.
 * Printing starts at once when preview is "1", and otherwise from the floating button.
 * TaskPrintFile does the printing: onPreExecute shows the shared progress dialog, doInBackground
 * reads and sends the file, and onPostExecute dismisses the dialog and either reports an error or
 * closes the activity. pdfDir must be set in onCreate before openFile, resize or displayPDF run.
 */
package com.peltezo.aisfbb.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import android.os.ParcelFileDescriptor;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.peltezo.aisfbb.GlobarClass;
import com.peltezo.aisfbb.R;
import com.itextpdf.text.Document;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.shockwave.pdfium.PdfDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;

public class PrintPDFActivity extends AppCompatActivity implements OnPageChangeListener, OnLoadCompleteListener {

    private static final String SAMPLE_FILE = "print_pdf.pdf";

    private static final String SAMPLE_Print = "printA5.pdf";
    private PDFView pdfView;

    String base64Pdf="";


    /**
     * Zero-based index of the current page, kept up to date by onPageChanged and used as the
     * starting page when the file is loaded.
     */
    Integer pageNumber = 0;

    /**
     * Static, so it is shared by every instance; null means no progress dialog is showing.
     * onPreExecute shows a dialog only when this is null, and onPostExecute dismisses it and sets
     * it back to null.
     */
    private static ProgressDialog dialog;

    /**
     * Static so that the static openFile can reach the storage directory; it is set in onCreate.
     */
    private static File pdfDir;

    private String tempFile;
    private String ipaddr;
    private String preview;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_pdf);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        preview = intent.getStringExtra("preview");
        ipaddr = intent.getStringExtra("printer");

        pdfDir = getFilesDir();

        // Removes the data URI prefix so only the base64 payload is decoded; a string without that
        // prefix passes through unchanged.
        base64Pdf = GlobarClass.base64Str.replace("data:application/pdf;base64,","");
        InitPDF();

        // A value of "1" prints straight away, without waiting for the button.
        if (preview.equals("1")){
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
    /**
     * An empty or absent printer address shows the error dialog and starts no task.
     */
    private void print(){
        if (ipaddr != null && ipaddr.length() > 0){
            new TaskPrintFile().execute();
        }else{
            displayDialog(this, "เกิดข้อผิดพลาด กรุณาระบุ IP/Port Printer");
        }
    }
    private void showAlert(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // onPreExecute runs on the UI thread, so runOnUiThread runs this block at once,
                // and dialog is set before doInBackground starts.
                dialog = ProgressDialog.show(activity, "","กำลังพิมพ์ กรุณารอ...");
                dialog.setTitle("AIS Mobile Shop");
                dialog.setCanceledOnTouchOutside(false);
                dialog.setIndeterminate(true);


                new Thread(new Runnable() {
                    @Override
                    public void run() {

                    }
                }).start();
            }
        });
    }

    /**
     * Shows a non-cancelable alert with a single OK button. Posting through runOnUiThread lets any
     * thread call it.
     */
    private void displayDialog(final Activity context, final String message) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setMessage(message);
                alertDialog.setCancelable(false);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
                alertDialog.show();
            }
        });
    }
    private void InitPDF(){

        pdfView = findViewById(R.id.pdfView);

        // Any earlier file is deleted before writing, so the viewer and printer never see a PDF
        // left over from a previous launch. If decoding or writing fails, the file is deleted
        // again, so displayPDF shows nothing and printing reports the missing file.
        File pdfFile = new File(pdfDir, SAMPLE_FILE);
        tempFile = pdfFile.getAbsolutePath();

        if (pdfFile.exists()) {
            pdfFile.delete();
        }

        try (FileOutputStream os = new FileOutputStream((pdfFile.getAbsolutePath()))) {
            byte[] pdfAsBytes = Base64.decode(base64Pdf, Base64.NO_WRAP);
            os.write(pdfAsBytes);
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();
            pdfFile.delete();
        }
        displayPDF();

    }

    /**
     * Copies every page of the decoded file onto a margin-less A5 page in printA5.pdf, scaled by
     * ratio and shifted by x and y in PDF points. For example, with ratio 0.5, x 10 and y 20, a
     * point at (100,100) lands at (60,70).
     */
    public void resize(float x, float y, float ratio) throws Exception {
        File pdfFile = new File(pdfDir, SAMPLE_FILE);
        PdfReader master = new PdfReader(pdfFile.getAbsolutePath());
        Document document = new Document(PageSize.A5,0f,0f,0f,0f) ;
        File newFile = new File(pdfDir, SAMPLE_Print);
        if (newFile.exists()) {
            newFile.delete();
        }

        try (FileOutputStream out = new FileOutputStream(newFile.getAbsolutePath())) {
            PdfWriter writer = PdfWriter.getInstance(document, out);
            document.open();

            PdfContentByte cb1 = writer.getDirectContent();
            // iText numbers imported pages from 1, so the loop runs up to and including the page
            // count.
            for (int index=1; index<=master.getNumberOfPages(); index++) {
                document.newPage();
                PdfImportedPage page = writer.getImportedPage(master, index);
                cb1.addTemplate(page, ratio, 0, 0, ratio, x, y);
            }
            // Closing the document writes the output before the stream is closed. The reader is
            // closed in finally even if writing throws.
            document.close();
        } finally {
            master.close();
        }
    }

    /**
     * Returns a read-only descriptor for the decoded file, or null if the file does not exist. The
     * caller owns the descriptor and must close it.
     */
    public static ParcelFileDescriptor openFile() {

        File pdfFile = new File(pdfDir, SAMPLE_FILE);

        try {
            return ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void displayPDF() {

        File pdfFile = new File(pdfDir, SAMPLE_FILE);

        // The file is absent when decoding or writing failed in InitPDF, and then nothing is
        // loaded.
        if (pdfFile.exists()) {
            pdfView.fromFile(pdfFile)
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
        pageNumber = page;
        // Shows the page one-based, so page 0 of 3 appears as "print_pdf.pdf 1 / 3".
        setTitle(String.format("%s %s / %s", SAMPLE_FILE, page + 1, pageCount));
    }
    @Override
    public void loadComplete(int nbPages) {

        printBookmarksTree(pdfView.getTableOfContents(), "-");

    }

    /**
     * Logs the bookmark tree depth-first, adding one dash per nesting level, so a child of a
     * top-level bookmark is logged with "--".
     */
    public void printBookmarksTree(List<PdfDocument.Bookmark> tree, String sep) {
        for (PdfDocument.Bookmark b : tree) {

            Log.e("tag", String.format("%s %s, p %d", sep, b.getTitle(), b.getPageIdx()));

            if (b.hasChildren()) {
                printBookmarksTree(b.getChildren(), sep + "-");
            }
        }
    }

    /**
     * Result codes: 0 means sent, -1002 means the file is missing, -1003 means the host could not
     * be resolved, and -1004 means any other I/O failure while reading or sending.
     */
    class TaskPrintFile extends AsyncTask<Void, Void, Integer> {
        public TaskPrintFile() {

        }

        @Override
        protected void onPreExecute() {
            //Progess Dialog layout
            if (dialog == null) {
                showAlert(PrintPDFActivity.this);
            }

        }

        @Override
        protected Integer doInBackground(Void... args) {
            Integer retVal = 0;

            File pdfFile = new File(pdfDir, SAMPLE_FILE);
            // Stored again so onPostExecute can log the path.
            tempFile = pdfFile.getAbsolutePath();
            File myFile = new File(tempFile);

            if (!myFile.exists())
                return -1002;

            try {
                FileInputStream fIn = new FileInputStream(myFile);
                // The buffer is sized to the whole file, so the file is sent in one write.
                byte[] buffer = new byte[(int) myFile.length()];

                try {
                    fIn.read(buffer);
                } finally {
                    fIn.close();
                }


                // Port 9100 takes raw print data. The PDF bytes go out unchanged, and
                // try-with-resources closes the socket after the write.
                try (Socket socket = new Socket(ipaddr, 9100)) {
                    OutputStream ps = socket.getOutputStream();
                    ps.write(buffer);
                    ps.close();
                }

            } catch (UnknownHostException e) {
                retVal = -1003;
            } catch (IOException e) {
                retVal = -1004;
            }

            return retVal;
        }

        @Override
        protected void onPostExecute(Integer result) {


            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            Log.d("PDF file", tempFile);

            // Every nonzero code shows the same message. Success closes the activity.
            if (result != 0) {

                displayDialog(PrintPDFActivity.this, "เกิดข้อผิดพลาด ไม่พบ IP/Port Printer");
            } else {
                finish();
            }

        }
    }
}
