/*
 * Parses one fixed-layout binary file record into an MFSPFile: seven 4-byte fields at offsets 0 to
 * 24, followed by a zero-terminated UTF-16LE name starting at offset 28. FromStream fills every
 * field, and the constants name the offsets and the attribute and drive codes.
 */
package com.zenrimex.vipportable;

import java.io.UnsupportedEncodingException;

public class MFSPFile
{
	protected String cFileName;
	
	protected int iFileAttributes;
	protected long CreationTime;
	protected long LastAccessTime;
	protected long LastWriteTime;
	protected long nFileSizeHigh;
	protected long nFileSizeLow;
	protected boolean bdrive;

	/**
	 * Byte offsets into the record; each field before the name is 4 bytes wide.
	 */
	static final int OFFSET_BBRIVE = 0;
	static final int OFFSET_FILEATTR = 4;
	static final int OFFSET_CreationTime = 8;
	static final int OFFSET_LastAccessTime = 12;
	static final int OFFSET_LastWriteTime = 16;
	static final int OFFSET_nFileSizeHigh = 20;
	static final int OFFSET_nFileSizeLow = 24;
	static final int OFFSET_cFileName = 28;
	
	//WIN32 constants
	static final int FILE_ATTRIBUTE_ARCHIVE = 32;
	static final int FILE_ATTRIBUTE_COMPRESSED = 2048;
	static final int FILE_ATTRIBUTE_DEVICE = 64;
	static final int FILE_ATTRIBUTE_DIRECTORY = 16;
	static final int FILE_ATTRIBUTE_ENCRYPTED = 16384;
	static final int FILE_ATTRIBUTE_HIDDEN = 2;
	static final int FILE_ATTRIBUTE_INTEGRITY_STREAM = 32768;
	static final int FILE_ATTRIBUTE_NORMAL = 128;
	static final int FILE_ATTRIBUTE_NOT_CONTENT_INDEXED = 8192;
	static final int FILE_ATTRIBUTE_NO_SCRUB_DATA = 131072;
	static final int FILE_ATTRIBUTE_OFFLINE = 4096;
	static final int FILE_ATTRIBUTE_READONLY = 1;
	static final int FILE_ATTRIBUTE_REPARSE_POINT = 1024;
	static final int FILE_ATTRIBUTE_SPARSE_FILE = 512;
	static final int FILE_ATTRIBUTE_SYSTEM = 4;
	static final int FILE_ATTRIBUTE_TEMPORARY = 256;
	static final int FILE_ATTRIBUTE_VIRTUAL = 65536;

	static final int DRIVE_UNKNOWN = 0;
	static final int DRIVE_NO_ROOT_DIR = 1;
	static final int DRIVE_REMOVABLE = 2;
	static final int DRIVE_FIXED = 3;
	static final int DRIVE_REMOTE = 4;
	static final int DRIVE_CDROM = 5;
	static final int DRIVE_RAMDISK = 6;
	
	/**
	 * Returns null when no terminator appears within 520 name bytes (260 UTF-16 units). The array
	 * must hold 28 + name bytes + 2 terminator bytes, or indexing throws.
	 */
	public static MFSPFile FromStream(byte[] byMFSPFile) throws UnsupportedEncodingException
	{
		MFSPFile mfspfile = new MFSPFile();
		
		int ibytetoread;
		// Looks for the first pair of zero bytes at an even offset. For "AB" = 41 00 42 00 00 00,
		// it stops at index 4.
		for(ibytetoread=0; ibytetoread<520; ibytetoread+=2)
		{
			if(byMFSPFile[ibytetoread + OFFSET_cFileName]==0 &&
					ibytetoread<519 && byMFSPFile[ibytetoread + OFFSET_cFileName + 1]==0)
				break;
		}
		if(ibytetoread==520) return null;
		if(ibytetoread%2==1) ibytetoread += 1;
		// The terminator is excluded, so a 3-character name copies 6 bytes and decodes to 3 chars.
		byte[] byname = new byte[ibytetoread];
		for(int i=0; i<byname.length; i++)
			byname[i] = byMFSPFile[i+OFFSET_cFileName];
		mfspfile.cFileName = new String(byname,"UTF-16LE");
		
		mfspfile.bdrive = false;
		// Only bytes 1 to 127 mark a drive here; Java bytes are signed, so 0x80 to 0xFF read as
		// negative and do not count.
		for(int i=0; i<4; i++)
		{
			if(byMFSPFile[i]>0)
			{
				mfspfile.bdrive = true;
				break;
			}
		}
		mfspfile.iFileAttributes = HelperClass.byteArrayToInt(byMFSPFile, OFFSET_FILEATTR);
		// The 1000L factor makes the multiply long, so it cannot overflow int; for example, a
		// stored 5 becomes 5000.
		mfspfile.CreationTime = HelperClass.byteArrayToInt(byMFSPFile, OFFSET_CreationTime)*1000L;
		mfspfile.LastAccessTime = HelperClass.byteArrayToInt(byMFSPFile, OFFSET_LastAccessTime)*1000L;
		mfspfile.LastWriteTime = HelperClass.byteArrayToInt(byMFSPFile, OFFSET_LastWriteTime)*1000L;
		// Each half is read as a 4-byte value into its own long field; nothing here combines them.
		mfspfile.nFileSizeHigh = HelperClass.byteArrayToLong(byMFSPFile, OFFSET_nFileSizeHigh, 4);
		mfspfile.nFileSizeLow = HelperClass.byteArrayToLong(byMFSPFile, OFFSET_nFileSizeLow, 4);
		
		return mfspfile;
	}
}
