/*
 * Hosts a SignatureView with clear, save and cancel buttons. Save does nothing until a stroke
 * exists. After that it puts a PNG of the whole view in GlobarClass.base64Str, returns RESULT_OK
 * and finishes. Cancel returns RESULT_CANCELED and leaves base64Str untouched.
 */
package com.peltezo.aisfbb.signPad;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.peltezo.aisfbb.GlobarClass;
import com.peltezo.aisfbb.R;
import com.peltezo.aisfbb.widget.BitmapUtil;
import com.peltezo.aisfbb.widget.SignatureView;

/**
 * Signature pad on white. Save hands the signature back through GlobarClass.base64Str with
 * "status" = "done".
 */
public class SignatureActivity extends AppCompatActivity {
    private SignatureView signatureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_my_channel);
        signatureView = findViewById(R.id.my_channel_library_sv_signature_content);
        // Set before any export, because export draws the background as well, so the saved PNG has
        // a white ground.
        signatureView.setBackgroundColor(Color.WHITE);

        findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureView.clear();
            }
        });
        findViewById(R.id.getsign).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (signatureView.isSignatureAvailable()) {
                    // PNG keeps the strokes lossless, and NO_WRAP keeps the Base64 on one line.
                    GlobarClass.base64Str = BitmapUtil.getInstance().convertToBase64(signatureView.export());
                    setResult(Activity.RESULT_OK, new Intent().putExtra("status", "done"));
                    finish();
                }
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }
}
