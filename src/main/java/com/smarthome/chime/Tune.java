/*
 * Describes one tune: its source audio, a temp copy, and an optional trimmed WAV and chime binary.
 * Its trim range, repeat count, PCM flag and transmitter mapping are stored as XML attributes.
 * open loads the source audio and its length. trim writes the chosen range of the source to a WAV
 * file and keeps one level of undo, which resetTrim restores.
 */
package com.smarthome.chime;

import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

@Element(name="tune")
public class Tune {
    public static final int DEFAULT_TRIM_SZ = 5000;
	@Attribute(required = false)
	String mFullPath = null; 
	@Attribute(required = false)
	String mTempPath = null; 
	@Attribute(required = false)
	String mBinPath = null;
	@Attribute(required = false)
	String mTrimPath = null; 
	@Attribute 
	String mName;
	@Attribute(required = false)
	long mLen;
	@Attribute(required = false)
	private long mStart = 0;
	@Attribute(required = false)
	private long mEnd = 0;
	
	@Attribute(required = false)
	boolean isPCM = true;
	/**
	 * Repeat count and mapping feed BinaryFile: the repeat goes into the low bits of the table
	 * entry, mapping 0 means no transmitter, and n means transmitter n-1.
	 */
	@Attribute(required = false)
	int mRepeat = 1;
	@Attribute(required = false)
	int mMapping = 0;
	
	
	/**
	 * The open stream and format are runtime state only and are not stored as attributes.
	 */
	AudioInputStream mAudioInputStream = null;
	AudioFormat mFormat = null;
	
	/**
	 * -1 means no trim has happened yet, so resetTrim does nothing.
	 */
	private long mOldStart = -1;
    private long mOldEnd = -1;

    private String mOldBinPath = null;

    public 
	Tune() {
	}

    public 
	Tune(String name, String fullpath, String temppath) throws Exception{
		this.mName = name;
		this.mFullPath = fullpath;
		this.mTempPath  = temppath;
		open();
		// open only prints a failure, so a missing or unsupported file is reported here.
		if (mAudioInputStream == null) {
			throw new Exception("cannot open " + fullpath);
		}
	}
	


	public 
	AudioInputStream getAudioInputStream(){
		return mAudioInputStream;
	}

	public 
	String getName(){
		return mName;
	}

	public
	long getLength(){
		return mLen;
	}


	public
	void open(){
		try{
			// Reopening closes the previous stream before a new one is opened.
			if (mAudioInputStream != null) {
				mAudioInputStream.close();
			}
			if (mFullPath == null)
			    return;
			mAudioInputStream = AudioSystem.getAudioInputStream(new File(mFullPath));
			mFormat = mAudioInputStream.getFormat();
			// in ms
			mLen = (long) (mAudioInputStream.getFrameLength() / mFormat.getFrameRate() * 1000); 
		
		} catch(Exception ex ){
			ex.printStackTrace();
		}
	}

	public 
	void purgeTrimFiles(){
		if (mTrimPath == null)
			return;
			
		// The trim name is resolved against the temp path's directory, where getTrimPath created
		// it; the name is cleared even if the delete fails.
		File f = new File(new File(mTempPath).getParentFile(), mTrimPath);
		f.delete();
		mTrimPath = null;
	}


	public 
	String getTrimPath() {
	    // A trim path is created once and reused until purgeTrimFiles clears it; if creating it
	    // fails, null is returned.
	    if (mTrimPath != null) {
	        return mTrimPath;
	    }
	    
	    if (mFullPath == null)
	        return null;
	    
	    try {
	        // The file is made in the temp path's directory, where the trim is written, and only
	        // its name is kept.
	        mTrimPath = File.createTempFile("CHIMEPLUS",  "_trim.wav", new File(mTempPath).getParentFile()).getName(); 
	        System.out.println("getTrimPath return "+mTrimPath);
	    } catch(Exception ioex) {
	        ioex.printStackTrace();
	    } 
        return mTrimPath;
	}
	
	/**
	 * Restores the trim range and the binary saved by the last trim; only one level of undo is
	 * kept, and a tune never trimmed stays as it is.
	 */
	public void resetTrim() {
	    
	    if (mOldStart == -1) {
	        return;
	    }
        mStart = mOldStart;
        mEnd = mOldEnd;
        
        if (mOldBinPath != null) {
            // The backup is copied back over the current bin path. Its name is the bin path plus
            // ".bak", so removing ".bak" gives that path again.
            ChimeUtl.copyFile(mOldBinPath, mBinPath);
            mBinPath = mOldBinPath.replace(".bak", "");
        }
	}
	
	public
	void trim(long start, long end, String trimPath) throws Exception{
	    // keep one old copy
	    mOldStart = mStart;
	    mOldEnd = mEnd;
	    
	    if (mBinPath != null){
	        mOldBinPath = mBinPath+".bak";
	        ChimeUtl.copyFile(mBinPath, mOldBinPath);
	    } else {
	        mOldBinPath = null;
	    }
	     mStart = start;
        mEnd = end;
        
        File f = new File(mTempPath != null ? mTempPath : mFullPath);
        // Each trim starts from a fresh copy of the full-path audio, so trims do not build on one
        // another. When the temp path equals the full path, the file is read in place.
        if (mTempPath != null && mTempPath.compareToIgnoreCase(mFullPath) != 0 ) {
            f.delete();
            ChimeUtl.copyFile(mFullPath, mTempPath);
        }
        AudioInputStream origStream = AudioSystem.getAudioInputStream(f);
        
        
        // start and end are milliseconds within the source audio.
        TrimAIS trimStream = new TrimAIS(origStream.getFormat(), origStream, start, end);
        
        f = new File(trimPath); 
        System.out.println(f+" deleted!");
        f.delete(); 
        // If the old target survives the first delete, it is deleted again and the code waits a
        // second before writing.
        if (f.exists()) {
            f.delete();
            Thread.sleep(1000);
        }
        System.out.println("writing to "+f);
        try {
            AudioSystem.write(trimStream, AudioFileFormat.Type.WAVE, f);
        } finally {
            trimStream.close();
            origStream.close();
        }
        
	}
	
	public 
	void setBinPath(String path) {
		mBinPath = path;
	}
	
	public 
	long getBinarySize(){
		long ret = 0;
		
		// No path and a missing file both give 0.
		if (mBinPath == null)
			return ret;
		
		File f = new File(mBinPath);
		if (f.exists()) {
			ret = f.length();
		}
		return ret;
	}
	
	public long getStart() {
	    return mStart;
	}
	
	public long getEnd() {
        return mEnd;
    }
}
