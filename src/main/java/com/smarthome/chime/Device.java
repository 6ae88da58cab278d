/*
 * Holds, as one shared instance, the state of the connected chime device. This covers its flash
 * parts read from XML, its name, how many flash bytes the tunes use, and the tune slot and type
 * chosen for each of four transmitters. The name picks the flash part whose size getSize returns.
 * add, remove and reset keep the used total that getUsage compares against that size.
 */
package com.smarthome.chime;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class Device {
    /**
     * getInstance creates a default instance on first use; setInstance replaces it for all later
     * callers.
     */
    private static Device instance = null;
    @ElementList(entry="flash", inline = true, required = false) 
    public List<FlashMemory>  memory = new ArrayList<FlashMemory>(200); // default 200
    @Attribute(required=false)
    String vid;
    @Attribute(required=false)
    String pid;
    
    private long mSize = 0;
    private long mSectorSize = 0x10000;
    
    private long mUsed =0;
    @Attribute(required=false)
    private String mName = null;
  
    private long mPreservedSize = 0;
    /**
     * The three transmitter arrays are indexed alike, 0 to 3; a larger index throws.
     */
    private String[] mTransmitterIds = new String[4]; // default 4
    private byte[] mTransmitterTune = new byte[4]; // default 4
    private byte[] mTransmitterTuneType = new byte[4];
    
    private String mProduct = null;
    

    public static void setInstance(Device device) {
        Device.instance = device;
    }
    
    public static Device getInstance() {
        if (instance == null) {
            instance = new Device();
        }
        return instance;
    }
    
    // private constructor
    private Device(){
    }
    
    /**
     * Counts the transmitters that have an id set, not the highest index used.
     */
    public int getTransmitterCount() {
        int c = 0;
        for (int i=0;i<mTransmitterIds.length; i++) {
            if (mTransmitterIds[i] != null) {
                c++;
            }
        }
        return c;
    }
    
    public void setTransmitterId(int i, String id) {
        mTransmitterIds[i] = id;
    }

    public String getTransmitterId(int i){
        return mTransmitterIds[i];
    }
    
    public void setTransmitterTune(int i, byte tune) {
        mTransmitterTune[i] = tune;
    }

    public byte getTransmitterTune(int i){
        return mTransmitterTune[i];
    }
    
    public void setTransmitterTuneType(int i, byte type) {
        mTransmitterTuneType[i] = type;
    }

    public byte getTransmitterTuneType(int i){
        return mTransmitterTuneType[i];
    }
    
    
    public int getUsedSize() {
        return (int) mUsed;
    }
    
    public int getUsage() {
        // No usage is known without a used size or a known flash size.
        if (mUsed == 0 || getSize() <= 0)
            return 0;

        // Usage is a whole percentage: 0x8000 used of 0x10000 gives 50, and the int cast drops
        // fractions.
        int u =  (int)((((float)mUsed)/getSize())*100);
        return u;
    }
    
    public long getSize() {
        // The flash size is looked up by exact name match and then cached. Until a match is found
        // it stays 0, and the lookup runs again on each call.
        if (mSize == 0) {
            for (int i=0;i<memory.size(); i++) {
                FlashMemory f = memory.get(i);
                if (mName != null && mName.compareTo(f.name) == 0) {
                    mSize = f.size;
                    System.out.println(f.name+" size="+mSize);
                    break;
                }
            }
        }
        // Preserved bytes are held back from the size the tunes may use.
        return mSize-mPreservedSize;
    }
    
    public long getSectorSize() {
        return mSectorSize;
    }
    
    public void setName(String name) {
        this.mName = name;
        // A null name also marks the device disconnected. It clears the used total and the cached
        // size, so the next name looks its size up again.
        if (mName == null) {
            mUsed = 0;
            mSize = 0;
        }
    }

    public boolean isConnected() {
        if (mName != null) {
            return true;
        } else {
            return false;
        }
    }
    
    public String getName() {
        return mName;
    }
    
    public void reset(){
        mUsed = 0;
    }

    public void add(long size){
        mUsed += size;
    }
    
    public void remove(long size){
        mUsed -= size;
    }

    public void setPreservedSize(long size) {
        this.mPreservedSize = size;
    }
    
    public void setProduct(String product) {
        this.mProduct = product;
    }
    
    public String getProduct() {
        return mProduct;
    }
    
}
