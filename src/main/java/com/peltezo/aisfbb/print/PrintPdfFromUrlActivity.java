/*
 * Shows a progress dialog, downloads the "url" extra on an AsyncTask, then on the UI thread puts
 * the bytes in GlobarClass.base64Str and starts PrintPDFActivity for a result. Any result from
 * that screen closes this one too. A failed download leaves this screen open behind an error
 * dialog.
 */
package com.peltezo.aisfbb.print;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;

import com.peltezo.aisfbb.GlobarClass;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches the PDF at the "url" extra off the main thread, then shows and prints it with
 * PrintPDFActivity ("printer" and "preview" are handed on); finishes when that screen closes.
 */
public class PrintPdfFromUrlActivity extends AppCompatActivity {
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog = ProgressDialog.show(this, "", "กำลังโหลดเอกสาร กรุณารอ...");
        new TaskFetchPdf().execute(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Finishes whatever the request or result code, so leaving the print screen returns
        // straight to the caller.
        finish();
    }

    class TaskFetchPdf extends AsyncTask<String, Void, byte[]> {
        @Override
        protected byte[] doInBackground(String... url) {
            try (InputStream in = new URL(url[0]).openStream()) {
                ByteArrayOutputStream pdf = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) pdf.write(buffer, 0, n);
                return pdf.toByteArray();
            } catch (IOException e) {
                // Any IOException, a malformed URL included, yields null, which onPostExecute
                // turns into the error dialog.
                return null;
            }
        }

        @Override
        protected void onPostExecute(byte[] pdf) {
            dialog.dismiss();
            if (pdf == null) {
                GlobarClass.displayDialog(PrintPdfFromUrlActivity.this, "เกิดข้อผิดพลาด ไม่สามารถโหลดเอกสารได้");
                return;
            }
            // The whole PDF travels through the shared static field rather than the intent.
            GlobarClass.base64Str = Base64.encodeToString(pdf, Base64.NO_WRAP);
            Intent print = new Intent(PrintPdfFromUrlActivity.this, PrintPDFActivity.class);
            print.putExtra("printer", getIntent().getStringExtra("printer"));
            print.putExtra("preview", getIntent().getStringExtra("preview"));
            startActivityForResult(print, 1);
        }
    }
}
