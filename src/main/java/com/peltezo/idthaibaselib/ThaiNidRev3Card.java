/*
 * Reads holder data from a Thai national ID card in fixed-size blocks and keeps it as named string
 * fields plus a raw photo byte array. load and getInfo first clear earlier results and then call
 * readData in a fixed order. Each call to readData replaces the shared buffer field, so each block
 * is decoded from TIS-620 and cut at fixed character offsets before the next read. readData adds
 * each block's length to progress and reports a percentage of totalSize, which load sets before it
 * reads anything. A failed read leaves the do/while(false) block early with a negative code, and
 * any fields parsed before it stay in the map.
 */
package com.peltezo.idthaibaselib;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ThaiNidRev3Card extends GlobalPlatformCard implements IThaiNidCard {
	private HashMap<String,String> docFields=null;
	
	private byte [] bytesPhoto=null;
	
	/**
	 * Holds only the bytes of the latest readData call and is null after a failed read.
	 */
	private byte [] buffer = null;

	private IDCardListener _listener;
	
	/**
	 * Both count bytes, not percent; setProgress turns them into a percentage.
	 */
	private int progress;
	private int totalSize;
	
	private String _chipID;
	private String _laserID;
	
	
	public ThaiNidRev3Card(ICardTerminal terminal, IDCardListener listener) {
		super(terminal);
		docFields = new HashMap<String,String>();
		bytesPhoto=null;
		buffer =null;
		_listener = listener;
		_chipID = null;
		_laserID =null;
	}


	/**
	 * load copies these into ChipID and LaserID only when it reads the profile, so call this
	 * first.
	 */
	public void setExtraFields(String chipID, String laserID)
	{
		_chipID = chipID;
		_laserID = laserID;
	}
	
	
	/**
	 * Reads two short blocks: the ID number with the Thai name, then the expiry date. Returns 0 on
	 * success, -7820 if the first read fails and -7821 if the second fails.
	 */
	@Override
	public int getInfo() {
		int ret = 0;
		String tmp;
		
		docFields.clear();
		bytesPhoto=null;
		
		_listener = null;
		
		do {
			if (readData(0,0x0004, 0x75) ==false) {
				ret = -7820;
				break;
			}
			// Only 113 of the 117 (0x75) bytes read are decoded: 13 characters of DocID, then a
			// 100-character name field. Fewer than four '#'-separated name parts throws
			// IndexOutOfBoundsException.
			tmp = Utils.convertToUnicode(buffer,0, 113);
			docFields.put("DocID", tmp.substring(0,13));
			List<String> items = Arrays.asList(tmp.substring(13,113).trim().split("#"));
			docFields.put("ThaiTitleName", items.get(0));
			docFields.put("ThaiFirstName", items.get(1));
			docFields.put("ThaiMiddleName", items.get(2));
			docFields.put("ThaiLastName", items.get(3).trim());
			
			if (readData(0,0x016f, 0x8) == false) {
				ret = -7821;
				break;
			}
			docFields.put("ExpireDate", Utils.convertToUnicode(buffer,0,8));
			
		} while (false);
		
		return ret;
	}

	
	@Override
	public int load(boolean fProfile, boolean fPhoto) {
		int i;
		int _offset, _len, ret=0;
		
		docFields.clear();
		bytesPhoto=null;
		totalSize = 0;
		progress = 0;

		if (fProfile)
			totalSize += 0x227;
		if (fPhoto)
			totalSize += 20 * 250 + 118;
		
		
		do {
			if (fProfile) {
				String _text;
				postMessage("Load holder profile");
				// The 226 bytes are Version(4), DocID(13), Thai name(100), English name(100),
				// Birthdate(8) and Sex(1).
				if (readData(0,0,226)==false) {
					ret = -7801;
					break;
				}
		
				docFields.put("DocName","National-ID (ICC)");
				docFields.put("Nationality","");
				_text = Utils.convertToUnicode(buffer,0, 226);
				docFields.put("Version",_text.substring(0,4));
				docFields.put("DocID",_text.substring(4,17));
				List<String> items = Arrays.asList(_text.substring(17,17+100).trim().split("#"));
				docFields.put("ThaiTitleName", items.get(0));
				docFields.put("ThaiFirstName", items.get(1));
				docFields.put("ThaiMiddleName", items.get(2));
				docFields.put("ThaiLastName", items.get(3).trim());
				// Unlike the Thai name, this field is not trimmed before the split; only the last
				// part is trimmed.
				items = Arrays.asList(_text.substring(17+100,17+200).split("#"));
				docFields.put("EnglishTitleName", items.get(0));
				docFields.put("EnglishFirstName", items.get(1));
				docFields.put("EnglishMiddleName", items.get(2));
				docFields.put("EnglishLastName", items.get(3).trim());

				docFields.put("Birthdate", _text.substring(217,217+8));	// BirthDate(8)
				docFields.put("Sex", _text.substring(225,225+1));	// Sex(1)
		
				// The 151 bytes follow the first block: 20 + 100 + 13 + 8 + 8 + 2.
				if (readData(0,226, 151) == false) {
					ret = -7802;
					break;
				}
				_text = Utils.convertToUnicode(buffer, 0, 151);
		
				docFields.put("RequestNo",_text.substring(0,20));	// CardIssuerRequisitionNumber
				docFields.put("IssuePlace",_text.substring(20,20+100).trim());	// CardIssuer
				docFields.put("IssuerCode",_text.substring(20+100,20+100+13));	// IssuerIdentifier
				docFields.put("IssueDate",_text.substring(20+100+13,20+100+13+8));	// CardIssueDate
				docFields.put("ExpireDate",_text.substring(20+100+13+8,20+100+13+8+8));	// CardExpireDate
				docFields.put("CardType",_text.substring(20+100+13+8+8,20+100+13+8+8+2));	// CardType / CardCategory

				// The first 160 characters hold eight '#'-separated address parts, and 14
				// characters of photo reference follow at 160.
				if (readData(0,5497, 174)==false) {
					ret = -7803;
					break;
				}
				_text = Utils.convertToUnicode(buffer, 0, 174);

				items = Arrays.asList(_text.substring(0,80*2).split("#"));
				// Rewrites the list in place, which the fixed-size Arrays.asList view allows
				// because only set is used.
				formatProfileString(items);
				docFields.put("Address",items.get(0));	// ThaiAddress
				docFields.put("Moo",items.get(1));
				docFields.put("Trok",items.get(2));
				docFields.put("Soi",items.get(3));
				
				docFields.put("Thanon",items.get(4));
				docFields.put("Tumbol",items.get(5));
				docFields.put("Amphur",items.get(6));
				docFields.put("Province",items.get(7).trim());

				docFields.put("PhotoReference", _text.substring(160,160+7*2));	// PhotographReference
				
				docFields.put("ChipID", _chipID);
				docFields.put("LaserID", _laserID);
			}
			if (fPhoto) {
				postMessage("Load holder photo");
				// Trace: i runs 21..1 and _offset runs 379 (0x17B), 629, and so on. The block for
				// i == 1 starts at 5379 and reads 118 bytes, so the photo ends at 5497, where the
				// address read begins.
				bytesPhoto = new byte[5118];
				// 20 blocks of 250 bytes followed by a final block of 118 bytes
				for (_offset=0x017b, i=21, _len=250; i>0; i--, _offset+=_len) {
					if (i==1)
						_len = 118;
					if (readData(0,_offset, _len)==false) {
						// The first block fails as -7701 and the last as -7721. This break leaves
						// only the for loop, so the check below leaves the do block.
						ret = -7700-(22-i);
						break;
					}
					System.arraycopy(buffer, 0, bytesPhoto, (_offset-0x17b), _len);
				}
				if (ret!=0) break;
			}
		} while (false);

		return ret;
	}

	private void postMessage(String msg) {
		if (_listener != null) {
			_listener.onIDCardMessage(msg);
		}
	}


	private void postErrorMessage(int err, String msg) {
		if (_listener != null) {
			_listener.onIDCardError(err, msg);
		}
	}
	
	
	private void setProgress(int cur, int total) {
		if (_listener != null) {
			// Integer percent: 551 of 5669 gives 9. total must not be zero while a listener is
			// set.
			int percent = cur * 100 / total;
			_listener.onIDCardProgress(percent);
		}
	}

	
	
	
	@Override
	public String getValue(String field) {
		return docFields!=null?docFields.get(field):null;
	}

	@Override
	public HashMap<String, String> getProfile() {
		// Returns the live map, so the next load or getInfo clears what the caller holds.
		return docFields;
	}

	@Override
	public byte[] getBytesPhoto() {
		return bytesPhoto;
	}

	/**
	 * fid and offset go to the inherited readBlock. On failure the error text shows the offset in
	 * hex, for example 5497 appears as 1579.
	 */
	private boolean readData(int fid, int offset, int length) {
		buffer=null;
		buffer = readBlock(fid, offset, length);
		if (buffer==null) {
			postErrorMessage(-7910, String.format("Load block %d offset %04X failed.", fid, offset));
			return false;
		}
		progress += length;
		setProgress(progress, totalSize);
		return true;
	}

	
	/**
	 * A null part becomes "". Items 1 to 7 lose a leading Thai label; item 5 and item 6 are each
	 * tried against two labels, the inner call first. Item 0 keeps its text.
	 */
	private void formatProfileString(List<String> items) {
		String _tmp;
		int i;
		
		for (i=0;i<items.size();i++)
		{
			if (items.get(i)==null) 
				_tmp="";
			else
				_tmp = items.get(i);
			switch (i) {
			case 1: _tmp = trimTitleText("หมู่ที่",_tmp); break;
			case 2: _tmp = trimTitleText("ตรอก",_tmp); break;
			case 3: _tmp = trimTitleText("ซอย",_tmp); break;
			case 4: _tmp = trimTitleText("ถนน",_tmp); break;
			case 5: _tmp = trimTitleText("ตำบล",trimTitleText("แขวง",_tmp)); break;
			case 6: _tmp = trimTitleText("อำเภอ",trimTitleText("เขต",_tmp)); break;
			case 7: _tmp = trimTitleText("จังหวัด",_tmp); break;
			}
			items.set(i, _tmp);
		}
	}
	
	private String trimTitleText(String titlePrefix, String srcText) {
		// The text is returned unchanged when it is shorter than the prefix or does not start with
		// it; otherwise the prefix is removed and the rest is trimmed.
		if ((titlePrefix.length()>srcText.length())||(!srcText.substring(0, titlePrefix.length()).equals(titlePrefix)) ) {
			return srcText;
		}
		return srcText.substring(titlePrefix.length(),srcText.length()).trim();
		
	}
}
