/*
 * Returns a file's body as an in-memory stream, decoded when a text header at its start names an
 * encryption method. getInputStream asks getFileHeader for the header length and method, then
 * reads the rest into a byte array. It passes that array to epubDecodeMethod1 or txtDecodeMethod1,
 * which XOR the start of each fixed-size block with an 8-byte key in place. A missing file, an
 * unknown method or an exception yields null.
 */
package com.dormezo.tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class FileDecoder {
	public static final int ENCRYPT_NONE = 1;
	public static final int EPUB_ENCRYPT_METHOD1 = 2;//EPUB的文件加密方法
	public static final int TXT_ENCRYPT_METHOD1 = 3;//TXT的文件加密方法
	
	public InputStream getInputStream(String strFilename) {		
		return getInputStream(new File(strFilename));
	}
		
	public InputStream getInputStream(File file) {		
		InputStream it = null;
		try {
			if(!file.isFile() || !file.exists()) {
				System.out.println("读取文件出错");
				return it;
			}
			FileHeader fh = getFileHeader(file);
			it = new FileInputStream(file);
			int nFileLen = it.available();
			if(fh.mHeaderLen>0) {
				it.skip(fh.mHeaderLen);
			}
			// The header is skipped, so the buffer holds only the body; a 1000-byte file with a
			// 22-byte header gives a 978-byte buffer.
			byte[] byBuffer = new byte[nFileLen - fh.mHeaderLen];
			it.read(byBuffer, 0, nFileLen - fh.mHeaderLen);
			it.close();
			it = null;
			if(fh.mEncryptMethod == ENCRYPT_NONE) {
				it = new ByteArrayInputStream(byBuffer, 0, byBuffer.length);
			} else {
				if(fh.mEncryptMethod == EPUB_ENCRYPT_METHOD1) {
					byBuffer = FileDecoder.epubDecodeMethod1(byBuffer);
					it = new ByteArrayInputStream(byBuffer, 0, byBuffer.length);
				}else if(fh.mEncryptMethod == TXT_ENCRYPT_METHOD1){
					byBuffer = FileDecoder.txtDecodeMethod1(byBuffer);
					it = new ByteArrayInputStream(byBuffer, 0, byBuffer.length);					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A stream read only in part is closed and not handed out.
			if (it != null) {
				try {
					it.close();
				} catch (IOException e1) {
				}
				it = null;
			}
		}
		return it;
	}
	
	public FileHeader getFileHeader(File file){
		FileHeader fh;
		try {
			RandomAccessFile ra = new RandomAccessFile(file, "r");
			byte[] arr = new byte[128];
			ra.read(arr);
			ra.close();
			// The first 128 bytes are read as text and split on "##"; with "20##2##..." the header
			// length is 20 plus the 2 characters of "20", giving 22, and the method is 2.
			String[] str = new String(arr).split("##");
			if(str==null || str.length < 3) {
				fh = new FileHeader();
			}else {
				fh = new FileHeader();
				fh.mHeaderLen = Integer.parseInt(str[0]) + str[0].length();
				fh.mEncryptMethod = Integer.parseInt(str[1]);
			}
			return fh;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			// Text that only looks like a header: the file is plain.
		}
		fh = new FileHeader();
		return fh;
	}
	
    public static byte[] epubDecodeMethod1(byte[] buffer) {
    	// 解密密钥（占位）
    	byte[] arr = new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    	for(int i=0;i<8;i++) {
    		if(i%3 == 2) {
    			arr[i] = (byte)(~arr[i]);
    		}
    	}
    	int nBlockSize = 2048;
    	int nEncryptLen = 16;
    	int nBlockIndex = 0;
    	// Only the first 16 bytes of every 2048-byte block change; a 5000-byte buffer changes
    	// bytes 0-15, 2048-2063 and 4096-4111.
    	while(nBlockIndex * nBlockSize < buffer.length) {
    		int nStartIndex = nBlockIndex * nBlockSize;
    		int nEndIndex = nStartIndex + nEncryptLen;
    		if(nEndIndex > buffer.length) {
    			nEndIndex = buffer.length;
    		}
    		for(int i=nStartIndex;i < nEndIndex;i++) {
    			int nPos = i % 8;
    			// (b & ~k) | (~b & k) is b XOR k, so decoding and encoding are the same step; key
    			// bytes 2 and 5 were inverted above, and the index is the absolute position modulo
    			// 8.
    			buffer[i] = (byte) ((buffer[i] & ~arr[nPos]) | (~buffer[i] & arr[nPos]));
    		}
    		nBlockIndex++;
    	}
        return buffer;
    }
    
    public static byte[] txtDecodeMethod1(byte[] buffer) {
    	// 解密密钥（占位）
    	byte[] arr = new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
  
    	for(int i=0;i<8;i++) {
    		if(i%3 == 2) {
    			arr[i] = (byte)(~arr[i]);
    		}
    	}
    	int nBlockSize = 128;
    	int nEncryptLen = 111;
    	int nBufLen = buffer.length;
    	int nBlockIndex = 0;
    	// Blocks are 128 bytes with the first 111 changed; a 300-byte buffer changes bytes 0-110,
    	// 128-238 and 256-299, the last run clamped to the end.
    	while(nBlockIndex * nBlockSize < buffer.length) {
    		int nStartIndex = nBlockIndex * nBlockSize;
    		int nEndIndex = nStartIndex + nEncryptLen;
    		if(nEndIndex > nBufLen) {
    			nEndIndex = nBufLen;
    		}
    		for(int i=nStartIndex;i < nEndIndex;i++) {
    			int nPos = i % 8;
    			buffer[i] = (byte) ((buffer[i] & ~arr[nPos]) | (~buffer[i] & arr[nPos]));
    		}
    		nBlockIndex++;
    	}
        return buffer;
    }
    
    /**
     * The defaults describe a plain file with no header and no encryption; as an inner class it
     * needs a FileDecoder instance to construct.
     */
    public class FileHeader {
		public int mHeaderLen;
		public int mEncryptMethod;
		public FileHeader() {
			mHeaderLen = 0;
			mEncryptMethod = ENCRYPT_NONE;
		}
	}
    
    public static void createFile(String fileName){
		try {
			File f = new File(fileName);
			if(!f.exists()){
				f.createNewFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    
}
