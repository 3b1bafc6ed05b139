/*
 * Shows a signature pad, optionally laid over a card image decoded from the Base64 string in
 * GlobarClass.base64Str, and hands the drawing back to the caller as activity result extras.
 * onCreate reads that string, bindView looks up the views and disables Save, and setupView wires
 * the three buttons and sizes the card background. Save exports the pad twice, once on white and
 * once over the card, and returns both as byte arrays. Cancel returns RESULT_CANCELED with no
 * data.
 */
package com.peltezo.aisfbb.signPad;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.peltezo.aisfbb.GlobarClass;
import com.peltezo.aisfbb.R;
import com.peltezo.aisfbb.widget.BitmapUtil;
import com.peltezo.aisfbb.widget.SignatureView;

public class signatureMyChannelActivity extends AppCompatActivity {
    public static final int REQUEST_CODE = 3312;
    public static final int REQUEST_SIGNATURE_WITH_CARD_CODE = 4412;
    public static final String KEY_BASE_64_IMAGE = "key_base64_image";
    /**
     * Result extra keys; exportSignature stores under them the byte arrays produced by
     * BitmapUtil.convertToByteArray.
     */
    public static final String KEY_SIGNATURE_IMAGE = "key_signature_image";
    public static final String KEY_SIGNATURE_IMAGE_WITH_CARD = "key_signature_image_with_card";

    private LinearLayout linearLayoutSignatureContent;
    private SignatureView svSignatureContent;
    private Button btnClear;
    /**
     * Starts disabled in bindView and is disabled again on Clear; being public static, it can be
     * reached from outside this activity instance.
     */
    public static Button btnSave;
    private Button btnCancel;
    private Bitmap bitmapCardImage;
    private String base64;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_my_channel);
        // Taps outside the window do not finish the activity, so a stray tap beside the pad does
        // not discard the signature.
        setFinishOnTouchOutside(false);
        // Read once here before setupView needs it; null means no card image and a plain white
        // pad.
        base64 = GlobarClass.base64Str;
        bindView();
        setupView();
    }

    private void bindView() {
        linearLayoutSignatureContent = findViewById(R.id.my_channel_library_linear_signature_content);
        svSignatureContent = findViewById(R.id.my_channel_library_sv_signature_content);
        // Transparent at first so a card drawn behind it on the LinearLayout shows through;
        // setupView switches it to white when there is no usable card.
        svSignatureContent.setBackgroundColor(Color.TRANSPARENT);
        btnClear = findViewById(R.id.clear);
        btnSave = findViewById(R.id.getsign);
        btnSave.setEnabled(false);
        btnCancel = findViewById(R.id.cancel);

    }

    private void setupView() {
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportSignature();
            }
        });

        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearWorkspace();
                btnSave.setEnabled(false);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        if (base64 != null) {
            try {
                // Base64.decode throws IllegalArgumentException on malformed input, which the
                // catch below turns into a white pad.
                byte[] decodedBytes = Base64.decode(base64, Base64.DEFAULT);
                bitmapCardImage = BitmapUtil.getInstance().convertToBitmap(decodedBytes);
                Drawable drawable = new BitmapDrawable(getResources(), bitmapCardImage);
                linearLayoutSignatureContent.setBackgroundDrawable(drawable);
                FrameLayout.LayoutParams lpLinearSignatureContent = (FrameLayout.LayoutParams) linearLayoutSignatureContent.getLayoutParams();
                //get size screen set height
                lpLinearSignatureContent.width = getScreenWidth();
                // The card area keeps a 10:7 width to height ratio, e.g. a 1080 px wide screen
                // gives a 756 px tall area; the params object is changed in place.
                lpLinearSignatureContent.height = lpLinearSignatureContent.width * 70 / 100;
            } catch (IllegalArgumentException iae) {
                svSignatureContent.setBackgroundColor(Color.WHITE);
            }
        } else {
            svSignatureContent.setBackgroundColor(Color.WHITE);
        }
    }


    /**
     * Uses the system Resources, so the value is the display width in pixels, not the width of
     * this activity's window.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    private void exportSignature() {
        // Does nothing when the pad holds no signature, so the activity stays open.
        if (svSignatureContent.isSignatureAvailable()) {
            // The first export is taken on white so the plain signature image has no card in it;
            // it must run before the card background is applied below.
            svSignatureContent.setBackgroundColor(Color.WHITE);
            Bitmap bmpSignature = saveSignature();
            // The second export has the card behind the strokes, giving the signature-with-card
            // image.
            svSignatureContent.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmapCardImage));
            Bitmap bmpSignatureWithCard = saveSignature();

            Intent intent = new Intent();
            intent.putExtra(KEY_SIGNATURE_IMAGE, BitmapUtil.getInstance().convertToByteArray(bmpSignature));
            intent.putExtra(KEY_SIGNATURE_IMAGE_WITH_CARD, BitmapUtil.getInstance().convertToByteArray(bmpSignatureWithCard));
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    private Bitmap saveSignature() {
        return svSignatureContent.export();
    }

    private void clearWorkspace() {
        svSignatureContent.clear();
    }

    private void cancel() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

}
