/*
 * Renders an ID-card image: the constructor decodes a background resource once, and each
 * getDrawable call copies it onto a new bitmap. It then draws card fields taken from a profile
 * map, plus an optional photo. Positions are given in dp and turned into pixels with the display
 * density, while text sizes are fixed pixel values. The canvas field is set by getDrawable and
 * used by the three text helpers, so those helpers only work during or after a getDrawable call.
 * Dates are written in a Thai and an English form, and the address is split into two lines that
 * fit a fixed width.
 */
package com.peltezo.acs_idcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ImageRender {
    private Context context;
    /**
     * Template decoded once; every rendered card starts as a copy of it, and this bitmap itself is
     * never drawn on.
     */
    private Bitmap bkgnd;
    /**
     * Replaced on each getDrawable call and read by the draw helpers, which take no canvas
     * parameter.
     */
    private Canvas canvas;
    private DisplayMetrics metrics;

    public ImageRender(Context context, int resourceId) {
        this.context = context;
        bkgnd = BitmapFactory.decodeResource(context.getResources(), resourceId);
        metrics = context.getResources().getDisplayMetrics();
    }

    public Bitmap getDrawable(HashMap<String, String> profile, byte[] photo) {
        Bitmap.Config conf = bkgnd.getConfig();
        // New bitmap with the template's size and config, so the template stays untouched and each
        // call returns a separate image.
        Bitmap bitmap = Bitmap.createBitmap(bkgnd.getWidth(), bkgnd.getHeight(), conf);

        canvas = new Canvas(bitmap);
        canvas.drawBitmap(bkgnd, 0, 0, null);

//      DocNo
        StringBuilder docNo = new StringBuilder(profile.get("DocID"));
        // Each insert index counts the earlier inserts: "1234567890123" becomes "1 234567890123",
        // then "1 2345 67890123", then "1 2345 67890 123", then "1 2345 67890 12 3". The last
        // insert needs at least 15 characters by then, so DocID needs at least 12.
        docNo.insert(1, ' ');

        docNo.insert(6, ' ');
        docNo.insert(12, ' ');
        docNo.insert(15, ' ');
        drawLargeText(476, 72, Color.BLACK, docNo.toString());

//      Full Name TH
        final String fullName = profile.get("ThaiTitleName") + profile.get("ThaiFirstName") + " " +
                profile.get("ThaiLastName");
        drawLargeText(308, 155, Color.BLACK, fullName);

//      Full Name EN
        final String fullNameEn = profile.get("EnglishTitleName") + " " + profile.get("EnglishFirstName");
        drawMediumText(407, 206, Color.BLUE, fullNameEn);

        //Last Name EN
        final String lastNameEn = profile.get("EnglishLastName");
        drawMediumText(456, 253, Color.BLUE, lastNameEn);

//      DoB TH
        final String dob = profile.get("Birthdate");
        drawSmallText(448, 302, Color.BLACK, formatThaiDate(dob));

//      Birthdate EN
        drawSmallText(525, 350, Color.BLUE, formatEngDate(dob));

// Address
        String[] wrapAddr = splitAddress(profile);
        // Line one holds the house number and the terms that fit within 295 dp; line two starts
        // lower and further left.
        drawMediumText(171, 440, Color.BLACK, wrapAddr[0]);
        drawMediumText(117, 475, Color.BLACK, wrapAddr[1]);

// Issue At TH
        final String issuedAtTh = profile.get("IssueDate");
        drawSmallText(114, 518, Color.BLACK, formatThaiDate(issuedAtTh));

// Issue At EN
        drawSmallText(114, 583, Color.BLUE, formatEngDate(issuedAtTh));

// Expire At TH
        final String expireAtTh = profile.get("ExpireDate");
        drawSmallText(574, 518, Color.BLACK, formatThaiDate(expireAtTh));

// Expire At EN
        drawSmallText(574, 583, Color.BLUE, formatEngDate(expireAtTh));

// Photo
        if (photo != null) {
            Bitmap bphoto = BitmapFactory.decodeByteArray(photo, 0, photo.length);
            Rect src = new Rect(0, 0, bphoto.getWidth(), bphoto.getHeight());
            // The photo is stretched to a 212 by 246 dp box from (776,329) to (988,575), whatever
            // its own size, so its aspect ratio is not kept.
            RectF dst = new RectF(convertScale(776), convertScale(329), convertScale(988), convertScale(575));
            canvas.drawBitmap(bphoto, src, dst, null);
        }
        return bitmap;
    }

    private void drawSmallText(int x, int y, int color, String text) {
        // Same rounding as convertScale: at density 2.0, x = 476 gives 952.5, truncated to 952.
        float px = (int) (x * metrics.density + 0.5f);
        float py = (int) (y * metrics.density + 0.5f);
        Paint p = new Paint();
        p.setColor(color);
        p.setStyle(Paint.Style.FILL);
        // Size is in pixels and is not scaled by density, unlike the position.
        p.setTextSize(30.0f);//px
        p.setTextAlign(Paint.Align.LEFT);

        // y marks about the top of the text, because the baseline is moved down by the text size
        // less 4: with y mapped to 144 px and size 30, the baseline lands at 170.
        canvas.drawText(text, px, py + p.getTextSize() - 4, p);
    }

    private void drawMediumText(int x, int y, int color, String text) {
        float px = (int) (x * metrics.density + 0.5f);
        float py = (int) (y * metrics.density + 0.5f);
        Paint p = new Paint();
        p.setColor(color);
        p.setStyle(Paint.Style.FILL);
        // 36 px; splitAddress measures with the same size, so its line breaks match what this
        // draws.
        p.setTextSize(2.0f * 18.0f);//px
        p.setTextAlign(Paint.Align.LEFT);

        canvas.drawText(text, px, py + p.getTextSize() - 4, p);
    }

    private void drawLargeText(int x, int y, int color, String text) {
        float px = (int) (x * metrics.density + 0.5f);
        float py = (int) (y * metrics.density + 0.5f);
        Paint p = new Paint();
        p.setColor(color);
        p.setStyle(Paint.Style.FILL);
        p.setTextSize(46.0f);//px
        p.setTextAlign(Paint.Align.LEFT);

        canvas.drawText(text, px, py + p.getTextSize() - 4, p);
    }

    private String formatEngDate(String date) {
        String dateEn = date;
        // Only an 8-character yyyyMMdd string is converted; any other length, or a parse failure,
        // returns the input as given.
        if (dateEn.length() == 8) {
            SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMdd");
            try {
                Date dateTh = format1.parse(dateEn);
                Calendar cal = Calendar.getInstance();
                cal.setTime(dateTh);
                // Buddhist era to Christian era
                cal.add(Calendar.YEAR, -543);
                // English month names, whatever the device language.
                SimpleDateFormat format2 = new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH);
                // Example: "25400115" parses as year 2540, becomes 1997 after the shift, and
                // formats as "15 Jan 1997".
                dateEn = format2.format(cal.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return dateEn;
    }

    /**
     * Formats with the Thai locale while keeping the Buddhist-era year from the input; input that
     * is not 8 characters, or that fails to parse, comes back unchanged.
     */
    private String formatThaiDate(String date) {
        String dateTh = date;
        if (dateTh.length() == 8) {
            SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMdd");

            try {
                Date dateEn = format1.parse(dateTh);
                Locale locale = new Locale("th");
                DateFormat format2 = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
                // Unlike formatEngDate, no years are subtracted, so the parsed year 2540 is what
                // the Thai formatter receives.
                dateTh = format2.format(dateEn);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return dateTh;
    }

    /**
     * Builds eight address terms, several of them with Thai prefixes, and moves terms onto a first
     * line until the measured width passes 295 dp. The term that crosses it and all later ones
     * form the second line.
     */
    public String[] splitAddress(HashMap<String, String> profile) {
        String[] splitTerms = new String[8];
        splitTerms[7] = profile.get("Province");

        // Bangkok decides three things: no province prefix, and different prefixes for the
        // subdistrict and district terms.
        boolean isBkk = splitTerms[7].contains("กรุงเทพมหานคร");

        if (!isBkk) {
            splitTerms[7] = "จ." + splitTerms[7];
        }

        splitTerms[0] = profile.get("Address"); //ที่อยู่
        splitTerms[1] = profile.get("Moo");     //หมู่
        if (splitTerms[1].length() > 0) {
            splitTerms[1] = "หมู่ที่ " + splitTerms[1].trim();
        }
        // Trok and Soi are trimmed before the empty check, so a value of only spaces counts as
        // empty.
        splitTerms[2] = profile.get("Trok").trim();        //ตรอก
        splitTerms[3] = profile.get("Soi").trim();         //ซอย
        if (splitTerms[3].length() > 0) {
            splitTerms[3] = "ซ." + splitTerms[3].trim();
        }
        splitTerms[4] = profile.get("Thanon");       //ถนน
        if (splitTerms[4].length() > 0) {
            splitTerms[4] = "ถ." + splitTerms[4].trim();
        }
        splitTerms[5] = (isBkk ? "แขวง" : "ต.") + profile.get("Tumbol");  //ตำบล
        splitTerms[6] = (isBkk ? "เขต" : "อ.") + profile.get("Amphur");  //อำเภอ

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(2.0f * 18.0f);//px
        paint.setTextAlign(Paint.Align.LEFT);

        int maxWidth = (int) convertScale(295);

        // Find the first term that no longer fits on the first line
        String temp = splitTerms[0];
        int i;
        Rect bounds = new Rect();
        // Index 7, the province, is never tested, so it always goes on the second line, and empty
        // or null terms are skipped in the width test. If every term fits, the loop ends with i =
        // 7 and line two is just the province.
        for (i = 1; i < splitTerms.length - 1; i++) {
            if (splitTerms[i] == null || splitTerms[i].length() < 1) {
                continue;
            }
            temp = temp + " " + splitTerms[i];
            paint.getTextBounds(temp, 0, temp.length(), bounds);
            if (bounds.width() > maxWidth) {
                break;
            }
        }

        String[] bigLine = new String[2];
        bigLine[0] = splitTerms[0];
        // Line one is rebuilt from every term before i, empty ones included.
        for (int j = 1; j < i; j++) {
            bigLine[0] = bigLine[0] + " " + splitTerms[j];
        }

        // Term i is the one whose addition first passed maxWidth; it starts line two.
        bigLine[1] = splitTerms[i];
        for (int j = i + 1; j < 8; j++) {
            bigLine[1] = bigLine[1] + " " + splitTerms[j];
        }
        return bigLine;
    }

    /**
     * Converts dp to pixels, rounded half up: at density 1.5, 295 dp gives 442.5 + 0.5 = 443.
     */
    private float convertScale(int dp) {
        return (int) (dp * metrics.density + 0.5f);
    }
}
