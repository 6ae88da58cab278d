/*
 * Builds a chime flash image from a tune list: a 24-byte header, a table of 4-byte entries, then
 * each tune's binary, with each part padded with zeros to a multiple of 16 bytes. write makes two
 * passes over the same list. The first lays out offsets and table entries, and the second copies
 * the binaries in the same order, so both passes must skip exactly the same tunes. While laying
 * out the table it also stores, in the shared Device instance, which tune slot and type each
 * mapped transmitter plays.
 */
package com.smarthome.chime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;

public class BinaryFile{
	private byte[] mReserved;
	private byte mRecording1Start;
	private byte mRecording1End;
	private byte mRecording2Start;
	private byte mRecording2End;
	
	private List<Tune> mListTunes;
	public BinaryFile(List<Tune> listTunes){
		mReserved = new byte[16];
		mRecording1Start = 0x00;
		mRecording1End = 0x00;
		mRecording2Start = 0x01;
		mRecording2End = 0x01;
		mListTunes = listTunes;
	}
	
	/**
	 * Fills one 4-byte table entry at index. Bit 7 of the first byte marks PCM and the repeat
	 * count is ORed into the low bits, so it must stay below 128. The next three bytes take three
	 * of the four bytes that ChimeUtl.intToByteArray returns for the data offset.
	 */
	static private void tuneToTOC(Tune tune, byte[] toc, int index, int offset) {
	    byte b = (byte) (tune.isPCM ? 1<<7 : 0);
	    b |= tune.mRepeat;
	    
	    toc[index] = b;
	    
	    byte off[] = ChimeUtl.intToByteArray(offset);
	    
	    toc[index+1] = off[3];
        toc[index+2] = off[2];
        toc[index+3] = off[1];
	    
	}
	
	public void write(String fname) throws Exception {
	
	    File f = new File(fname);
	    FileOutputStream fos = new FileOutputStream(f);
	    // The image is closed in the finally at the end, also when a read or write fails.
	    try {
	    
	    int count = mListTunes.size();
	    
	    
	    System.out.println("count="+count);
	    // The table gets one 4-byte slot per list entry, then grows so header plus table end on a
	    // 16-byte boundary: with 3 tunes, 24+12=36 leaves 4, so tocLen grows by 12 to 24 and data
	    // starts at 48.
	    int tocLen = count*4; 
	    System.out.println("tocLen "+tocLen+",round of 16="+tocLen%16);
	    if ((16+8+tocLen)%16 > 0) {
	        tocLen += 16-((16+8+tocLen)%16);
	        System.out.println("toclen "+tocLen+" rounded from "+(count*4));
	    }
	    
	    byte[] toc = new byte[tocLen];
	    // calculate the offset of each tune
	    Iterator<Tune> iter = mListTunes.iterator();
	    Tune tune = null;
	    int index = 0;
	    int offset = 0;
	    int realCount = 0;
	    Device device = Device.getInstance();
	    
	    offset = 8 + 16 +tocLen;
	    while (iter.hasNext()) {
	        tune = iter.next();
	        // mMapping is 1-based: 0 means unmapped, and n selects transmitter n-1 of the Device's
	        // four. The tune number is the slot position index/4, counted over all list entries,
	        // including those without a binary.
	        if (tune.mMapping != 0) {
	            int transmitter = tune.mMapping - 1;
	            byte t = (byte) (index/4);
	            byte ttype = 0;
	            // The tune type is 1 when the tune has a binary, by the same rule as the TOC entry
	            // below.
	            if (tune.mBinPath != null && tune.mBinPath.length() > 0) {
	                ttype = 1;
	            }
	            System.out.println("set mapping "+transmitter+",tune "+t+",type "+ttype+",id="+device.getTransmitterId(transmitter));
	            device.setTransmitterTune(transmitter, t);
	            device.setTransmitterTuneType(transmitter, ttype);
	            
	            
	        }
	        // Only tunes with a binary get a table entry and data; the others leave their slot
	        // zeroed but still take it, since index advances for every tune.
	        if (tune.mBinPath != null && tune.mBinPath.length() > 0) {
	            tuneToTOC(tune, toc, index, offset);
	            File binFile = new File(tune.mBinPath);
	            // Offsets come from file lengths here, while the copy loop pads by the bytes
	            // actually read, so the layouts match only while the files stay unchanged between
	            // passes. A 100-byte binary at 48 moves the offset to 148, padded to 160.
	            offset += binFile.length();
	            
	            if (offset % 16 > 0) {
	                // pad with zero to be divisible by 16
	                offset += 16 - offset%16;
	            }
	            
	            realCount ++;
	        }
	        index+= 4;
	    }
	    if (index < count*4) {
	        System.out.println("i="+index+",count="+count*4+", put the 1st tune into the end of TOC");
	    }
	    // The header count covers only tunes with a binary, and write(int) keeps just its low 8
	    // bits.
	    count = realCount; // count excluded null tune
 	   
        fos.write(mReserved);
        fos.write((byte) count);
        
        byte tuneTableStartAddr[] = new byte[]{24,0,0};
        fos.write(tuneTableStartAddr);
        fos.write(mRecording1End);
        fos.write(mRecording1End);
        fos.write(mRecording2End);
        fos.write(mRecording2End);
        fos.write(toc, 0, tocLen);
        
        // Second pass: copies each binary in list order and pads it to 16 bytes, landing at the
        // offsets stored in the table.
        iter = mListTunes.iterator();
        byte[] buf = new byte[4096];
        while (iter.hasNext()) {
        	tune = iter.next();
        	if (tune.mBinPath == null || tune.mBinPath.length() == 0) {
        		continue;
        	}
        	
        	FileInputStream fis = new FileInputStream(tune.mBinPath);
        	int n = 0;
        	int sz = 0;
        	try {
        	    while ((n = fis.read(buf)) > 0) {
        		    fos.write(buf, 0, n);
        		    sz += n;
        	    }
        	} finally {
        	    fis.close();
        	}
        	int z = (sz)%16;
        	if (z > 0) {
        	    int zz = 16-z;
        	    byte[] zb = new byte[zz];
        	    
        	    fos.write(zb, 0, zz);
        	}
        }
        
	    } finally {
	        fos.close();
	    }
   
	}
	

}
