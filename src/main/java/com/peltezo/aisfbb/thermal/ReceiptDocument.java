/*
 * Builds an ESC/POS command stream for a receipt printer in an in-memory buffer. The constructor
 * starts the stream with a printer reset. The add methods then append alignment codes, TIS-620
 * encoded text, line feeds, images, user-defined check-box characters and barcodes in call order.
 * generateRawData appends trailing feeds and an optional cut and returns the bytes. Nothing is
 * sent to a printer here; the caller takes the returned array.
 */
package com.peltezo.aisfbb.thermal;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ReceiptDocument {
	/**
	 * Holds every command in call order; only generateRawData reads it out.
	 */
	private ByteArrayOutputStream _commands;
	/**
	 * Number of LF bytes generateRawData appends before the optional cut.
	 */
	private int _lineFeeds;
	private boolean _cutSheet;

	public ReceiptDocument(int linesFeedNum, boolean cutsheet)
	{
		_commands = new ByteArrayOutputStream();
		_lineFeeds = linesFeedNum;
		_cutSheet = cutsheet;
		_commands.reset();
		// ESC @ initializes the printer, so modes left over from an earlier job do not carry into
		// this receipt.
		_commands.write(0x1B);      // esc
		_commands.write(0x40);
	}

	public void addLogoImage(Bitmap bitmap) {
		byte bs[];
		try {
			// A null bitmap only logs. Center alignment is written only when there is an image,
			// and it stays in effect for later text until another alignment is set.
			if (bitmap != null) {
				_commands.write(EscPosCommands.ESC_ALIGN_CENTER);
				bs = Utils.decodeBitmap(bitmap);
				_commands.write(bs);
			} else {
				Log.e("Print Photo error", "the file isn't exists");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("PrintTools", "the file isn't exists");
		}
	}
	public void addCheckBoxWithText(String value) {
		byte CheckBox[] = new byte[] {};
		byte UncheckedBox[] = new byte[] {};
		// Defines character codes 125 and 126 with the given glyph data before they are selected
		// below.
		loadUserDefinedFont(125,CheckBox);
		loadUserDefinedFont(126,UncheckedBox);
		try {
			_commands.write(new byte[]{});
			_commands.write(0x1B);
			// ESC % 1 selects the user-defined set so codes 125 and 126 below print as the defined
			// boxes; the closing ESC % 0 switches back so later text prints normally.
			_commands.write(0x25);
			_commands.write(1); // User defined characters
			_commands.write(EscPosCommands.ESC_ALIGN_LEFT);
			_commands.write(125);
			_commands.write(126);
			// getBytes with a charset name can throw UnsupportedEncodingException, an IOException,
			// which is why these writes sit in the try.
			_commands.write(value.getBytes("TIS-620"));
			_commands.write(10);
			_commands.write(0x1B);
			_commands.write(0x25);
			_commands.write(0);
		} catch (IOException e) {e.printStackTrace();}

	}
	public void addCheckBoxWithTextNoLine(String value) {
		byte CheckBox[] = new byte[] {};
		byte UncheckedBox[] = new byte[] {};
		loadUserDefinedFont(125,CheckBox);
		loadUserDefinedFont(126,UncheckedBox);
		try {
			_commands.write(new byte[]{});
			_commands.write(0x1B);
			_commands.write(0x25);
			_commands.write(1); // User defined characters
			_commands.write(EscPosCommands.ESC_ALIGN_LEFT);
			_commands.write(125);
			_commands.write(126);
			// Same sequence as addCheckBoxWithText but without the LF, so the next text continues
			// on the same printed line.
			_commands.write(value.getBytes("TIS-620"));
			_commands.write(0x1B);
			_commands.write(0x25);
			_commands.write(0);
		} catch (IOException e) {e.printStackTrace();}

	}
	public void addCustomLine(String value, int style,String align)
	{
		byte[] FFBuf = new byte[] {};
		byte[] EFBuf = new byte[] {};
		byte[] BFBuf = new byte[] {};
		byte[] ULBuf = new byte[] {};

		try {
			// Style values outside 0 to 6 write nothing for the style.
			switch (style) {
				case 0:
					_commands.write(EFBuf);
					break;
				case 1:
					_commands.write(FFBuf);
					break;
				case 2:
					_commands.write(ULBuf);
					break;
				case 3:
					_commands.write(BFBuf);
					break;
				case 4:
					_commands.write(FFBuf);
					break;
				case 5:
					_commands.write(ULBuf);
					break;
				case 6:
					_commands.write(ULBuf);
					break;
			}

			// A null align throws NullPointerException from the string switch; an unknown value
			// writes no alignment and leaves the previous one in effect.
			switch (align) {
				case "left":
					_commands.write(EscPosCommands.ESC_ALIGN_LEFT);
					break;
				case "center":
					_commands.write(EscPosCommands.ESC_ALIGN_CENTER);
					break;
				case "right":
					_commands.write(EscPosCommands.ESC_ALIGN_RIGHT);
					break;
				default:
					break;
			}
			_commands.write(value.getBytes("TIS-620"));
			_commands.write(10);
		} catch (IOException e) {e.printStackTrace();}

	}
	// addTextNoLine
	public void addTextNoLine(String value, int style,String align)
	{
		byte[] FFBuf = new byte[] {};
		byte[] EFBuf = new byte[] {};
		byte[] BFBuf = new byte[] {};
		byte[] BBuf  = new byte[] {};
		byte[] ULBuf = new byte[] {};
		try {
			switch (style) {
				case 0:
					_commands.write(EFBuf);
					break;
				case 1:
					_commands.write(FFBuf);
					break;
				case 2:
					_commands.write(BFBuf);
					break;
				case 3:
					_commands.write(BBuf);
					break;
				case 4:
					_commands.write(ULBuf);
					break;
			}

			switch (align) {
				case "left":
					_commands.write(EscPosCommands.ESC_ALIGN_LEFT);
					break;
				case "center":
					_commands.write(EscPosCommands.ESC_ALIGN_CENTER);
					break;
				case "right":
					_commands.write(EscPosCommands.ESC_ALIGN_RIGHT);
					break;
				default:
					break;
			}
			// No LF follows, so the next text continues on this line.
			_commands.write(value.getBytes("TIS-620"));
		} catch (IOException e) {e.printStackTrace();}

	}
	//AddLefBlankLine
	public void addLefBlankLine(String value, int leftWidth, String align)
	{
		try {
			_commands.write(new byte[]{});
			_commands.write(value.getBytes("TIS-620"));
			_commands.write(10);
		} catch (IOException e) {e.printStackTrace();}
	}

	public void setAlign(String align)
	{
		try {
			switch (align) {
				case "left":
					_commands.write(EscPosCommands.ESC_ALIGN_LEFT);
					break;
				case "center":
					_commands.write(EscPosCommands.ESC_ALIGN_CENTER);
					break;
				case "right":
					_commands.write(EscPosCommands.ESC_ALIGN_RIGHT);
					break;
				default:
					break;
			}
		} catch (IOException e) {e.printStackTrace();}
	}

	// AddTextLine
	public void addTextLine(String value)
	{
		try {
			_commands.write(value.getBytes("TIS-620"));
		} catch (IOException e) {e.printStackTrace();}

		// ByteArrayOutputStream.write(int) declares no IOException, so the LF is written even if
		// encoding failed above.
		_commands.write(0x0A);
	}

	// AddNewLine
	public void addNewLine()
	{
		try {
			//General Feed
			_commands.write(EscPosCommands.FEED_LINE);
		} catch (IOException e) {e.printStackTrace();}

	}
	private void loadUserDefinedFont(int fontChar, byte[] data) {
		// ESC & y c1 c2 header; with c1 and c2 both set to fontChar, exactly one character code is
		// defined, and its data must follow immediately.
		byte[] selectCodePage = new byte[] { 0x1b, 0x26, 0x03, // Number of
				// bytes
				(byte)fontChar,                        // first numeric character
				(byte)fontChar,                        // Last numeric character
				12 };
		try {
			_commands.write(new byte[]{});
			_commands.write(selectCodePage);
			_commands.write(data);
		} catch (IOException e) {e.printStackTrace();}

	}
	// Read RAW Data
	public byte[] generateRawData()
	{
		// Trailing feeds and the cut are appended on every call, so call this once, after all
		// content. E.g. with 3 feeds and cutting on, the bytes end 0A 0A 0A 1D 56 00.
		for (int i=0; i<_lineFeeds; i++)
		{
			_commands.write(0x0A);
		}

		if (_cutSheet)
		{
			// GS V 0 is the full cut command.
			_commands.write(0x1d);   // gs
			_commands.write('V');
			_commands.write(0);

		}

		return _commands.toByteArray();
	}
	//Add Barcode
	public void addBarcode(String value, int barcodeType, int barcodeHeight, int barcodeSpace, int hriFontType,
						   int hriPosition) {
		// GS H, GS f, GS h and GS w set the HRI position, HRI font, barcode height and module
		// width before GS k prints the barcode.
		_commands.write(0x1d);
		_commands.write('H');
		_commands.write(hriPosition);
		_commands.write(0x1d);
		_commands.write('f');
		_commands.write(hriFontType);
		_commands.write(0x1d);
		_commands.write('h');
		_commands.write(barcodeHeight);
		_commands.write(0x1d);
		_commands.write('w');
		_commands.write(barcodeSpace);
		_commands.write(0x1d);
		_commands.write('k');
		_commands.write(barcodeType);
		// Length byte for GS k. write(int) keeps only the low 8 bits, so a 300-character value
		// would be sent as 44.
		_commands.write(value.length());
		try {
			_commands.write(value.getBytes("US-ASCII"));
		} catch (IOException e) {e.printStackTrace();}

	}
	//Barcode 128(Code 128)
	public void addBarcode128(String code)
	{
		try{
			_commands.write(new byte[]{});
			_commands.write(new byte[]{});
			_commands.write(new byte[]{});
			byte[] bbuf = code.getBytes("US-ASCII");
			// The cast keeps the low 8 bits of the length, so a code longer than 255 bytes wraps.
			_commands.write((byte) bbuf.length);
			_commands.write(bbuf);
			_commands.write(EscPosCommands.FEED_LINE);
		}catch (IOException e) {e.printStackTrace();}



	}
	/**
	 * Writes the same bytes as addBarcode128.
	 */
	public void BarcodeGenrate(String code)
	{
		try{
			_commands.write(new byte[]{});
			_commands.write(new byte[]{});
			_commands.write(new byte[]{});
			byte[] bbuf = code.getBytes("US-ASCII");
			_commands.write((byte) bbuf.length);
			_commands.write(bbuf);
			_commands.write(EscPosCommands.FEED_LINE);
		}catch (IOException e) {e.printStackTrace();}
	}

}
