/*
 * A desktop window built with SWT and JFace that keeps a list of audio tunes, plays previews
 * through a Java Sound line, and prepares the tunes for a USB-attached device through an external
 * command-line utility. Added files are converted where needed (MP3 to WAV, stereo to mono),
 * trimmed, and passed to the utility as conversion commands sent through a Command object. The
 * utility's reply lines come back through handle(sync, line), which updates each Tune's binary
 * path, the Device singleton's memory accounting and the widgets, posting widget work with
 * Display.asyncExec. mTunes and mList are kept index-aligned, and mSelectTune indexes both. main
 * calls init before open, reopens the window until the return code is 0 or 1, then sends QUIT and
 * saves the tune list as XML.
 */
package com.smarthome.chime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DeviceBar;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TuneBar;
import org.eclipse.ui.dialogs.ListDialog;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.tritonus.sampled.convert.PCM2PCMConversionProvider;
import org.tritonus.sampled.convert.SampleRateConversionProvider;

/**
 * The single Listener for every button, list and menu item, the CommandHandler that receives the
 * utility's output lines, and the TuneChangeListener for trim-marker moves on the play bar.
 */
public class ChimeApplication extends ApplicationWindow implements Listener, CommandHandler, TuneChangeListener {
	
	/**
	 * Shown as the UI version in the About dialog.
	 */
	private static String VERSION = "1.25";
	/**
	 * Filled from the utility's CHIME banner line in handleAsync and shown as the driver version
	 * in About.
	 */
	private String mUtilVersion = "";
	/**
	 * Name of the system property that overrides the workspace directory in init.
	 */
	private static final String WORKSPACE = "workspace";
	/**
	 * Name of the system property read by getDefaultLocale when locale.prop gives no default.
	 */
	private static final String LOCALE = "locale";
	/**
	 * Tune list file in the workspace, read by readXML during init and written by writeXML when
	 * main exits.
	 */
	private static final String XML_FILE = "chime.xml";
	/**
	 * Read before the utility starts, because the Device it yields supplies the vid and pid passed
	 * on the utility's command line.
	 */
	private static final String DEVICE_XML_FILE = "device.xml";
    private static final boolean DEBUG_BINARY_FILE = false;
    
    private Button mAddButton;
    private Button mRemoveButton;
    private Button mDownloadButton;
    private Button mPlayButton;
    private Button mUpButton;
    private Button mDownButton;
    private Button mStopButton;
    private Button mTrimButton;

    /**
     * Shows playback position and the trim start and end markers; PlayThread treats the marker
     * values as milliseconds.
     */
    private TuneBar mPlayBar;
    /**
     * Shows tune names with ".wav" cut off; row k always refers to mTunes element k.
     */
    private List mList;
    /**
     * Row 0 means no mapping and row k means transmitter k-1, so a row index is stored directly as
     * Tune.mMapping.
     */
    private List mMappingList;
    
    /**
     * Replaced by the list loaded in readXML; the empty instance remains when loading fails.
     */
    private Tunes mTunes = new Tunes();
    private SourceDataLine mSourceDataLine;
    /**
     * Written only under the object's lock in startPlay and stopPlay; the play thread reads it
     * through isPlaying once per 100 ms buffer.
     */
    private PlayThread mPlayThread;
    private boolean mPlay = false;

    private MenuItem  mExitMenuItem  = null;
    private MenuItem  mLanguageMenuItem  = null;
    private MenuItem  mAboutMenuItem  = null;
    private Label mCompressionLabel = null;
    private Label mMemorySizeLabel = null;
    private Label mMemoryUsageLabel = null;
    private Spinner mTrimStartSpinner = null;
    private Spinner mTrimEndSpinner = null;
    private Text mLenLabel = null;
    private DeviceBar mDeviceBar = null;
    private Label mDeviceLabel = null;
    private Button mCompressed;
    private Composite mParent = null;
    private Canvas mShellCanvas;
	
	/**
	 * Base name of the localized text files; getProperties looks for this name with a locale
	 * suffix, and the key constants below are looked up in them.
	 */
	private static final String CHIME_PROP = "chime.prop";
	private static final String CHIME_TITLE = "title";
	private static final String CHIME_TUNE_LIST = "tune_list";
	private static final String CHIME_PREVIEW = "preview";
	private static final String CHIME_EXIT = "exit";
	private static final String CHIME_LANGUAGE = "language";
	private static final String CHIME_ABOUT = "about";
	private static final String CHIME_PLAY = "play";
	private static final String CHIME_PLAY_IMG = "play_img";
	private static final String CHIME_STOP = "stop";
	private static final String CHIME_STOP_IMG = "stop_img";
	private static final String CHIME_TRIM = "trim";
	private static final String CHIME_TRIM_IMG = "trim_img";
	private static final String CHIME_ADD = "add";
	private static final String CHIME_ADD_IMG = "add_img";
	private static final String CHIME_REMOVE = "remove";
	private static final String CHIME_REMOVE_IMG = "remove_img";
	private static final String CHIME_DOWNLOAD = "download";
	private static final String CHIME_DOWNLOAD_IMG = "download_img";
	private static final String CHIME_UP = "up";
	private static final String CHIME_UP_IMG = "up_img";
	private static final String CHIME_DOWN = "down";
	private static final String CHIME_DOWN_IMG = "down_img";
	private static final String CHIME_RIGHT = "right";
	private static final String CHIME_RIGHT_IMG = "right_img";
	private static final String CHIME_LEFT = "left";
	private static final String CHIME_LEFT_IMG = "left_img";
	private static final String CHIME_NO_USB_MSG = "no_usb_msg";
	private static final String CHIME_TRIM_START_MSG = "trim_start_msg";
	private static final String CHIME_TRIM_END_MSG = "trim_end_msg";
	private static final String CHIME_COMPRESSED = "compressed";
	private static final String CHIME_COMPRESSED_IMG = "compressed_img";
	private static final String CHIME_MEM_SIZE = "mem_size";
	private static final String CHIME_MEM_USAGE = "mem_usage";
	private static final String CHIME_MEM_LIMIT = "mem_limit";
	private static final String CHIME_ERROR = "error";
	private static final String CHIME_NOT_SUPPORT = "not_support";
	private static final String CHIME_OVER_SIZE = "over_size";
	private static final String CHIME_ALREADY_IN = "already_in";
	private static final String CHIME_MAPPING = "mapping";
	private static final String CHIME_NOT_MAP = "not_map";
	private static final String CHIME_DISABLE_MAP = "disable_map";
	private static final String CHIME_CONVERT = "convert";
	private static final String CHIME_ERASE = "erase";
	private static final String CHIME_FLASH = "flash";
	
	/**
	 * Workspace file holding the space-separated "locales" list and the "default_locale" key.
	 */
	private static final String LOCALE_PROP = "locale.prop";
	private static final String LOCALES_PROP = "locales";
	private static final String LOCALE_DEFAULT_PROP = "default_locale";
	
	/**
	 * Root directory for every resource, temp and data file the window reads or writes.
	 */
	public String mWorkspace = null;
	/**
	 * Fallback table from the unsuffixed chime.prop, consulted when mProperties lacks a key.
	 */
	private Properties mDefaultProperties = null;
	/**
	 * Table from the best-matching localized file, consulted first by getProperty.
	 */
	private Properties mProperties = null;
	private String mTempDir = null;
	
	/**
	 * Executable file name inside the workspace; init quotes its full path as the first word of
	 * the utility command line.
	 */
	private static final String CMD = "ChimeUtils.exe";
	private Command mCommand;

	/**
	 * Index into mList and mTunes of the current tune; -1 means none, and displaySelectItem treats
	 * it as 0.
	 */
	private int mSelectTune = -1;
	/**
	 * Count of tunes whose mFullPath is null, recomputed by displayList; Up stays disabled for the
	 * row at this index and above it.
	 */
	private int mReservedCount = 0;
	private Runnable mUpdate;
	/**
	 * From the disable_map property (default "true"); when set, the mapping list stays hidden and
	 * DOWNLOAD commands carry no mapping string.
	 */
	private boolean mDisableMapping = true;
	
	/**
	 * Enables or disables the editing controls as a block while a conversion or download is in
	 * flight. On enable, the per-tune states are left to displaySelectItem. mList must be enabled
	 * first, because displaySelectItem returns early on a disabled list.
	 */
	private void enableAll(boolean e) {
		System.out.println("enableAll");
		
		// Add needs a connected device as well as the enable flag.
		mAddButton.setEnabled(e && Device.getInstance().isConnected());
		mList.setEnabled(e);
		mDeviceBar.setEnabled(e);
		
		if (e == true) {
			displaySelectItem();
		}
		else {
			mRemoveButton.setEnabled(e);
			mPlayButton.setEnabled(e);
			mUpButton.setEnabled(e);
			mDownButton.setEnabled(e);
			mStopButton.setEnabled(e);
			mTrimButton.setEnabled(e);
		}
	}
	
	/**
	 * Synchronized with startPlay and stopPlay so the play thread sees the flag change made on the
	 * UI thread.
	 */
	synchronized boolean isPlaying() {
		return mPlay;
	}
	
	/**
	 * Plays one tune from mStart to mEnd milliseconds in 100 ms chunks on its own thread, posting
	 * every widget change back to the UI thread.
	 */
	class PlayThread extends Thread {
		SourceDataLine mSourceDataLine;
		Shell mShell;
		Tune mTune;
		int mStart;
		int mEnd;
		PlayThread(Shell vshell, Tune tune, SourceDataLine vsourceDataLine, int start, int end) {
			mSourceDataLine = vsourceDataLine;
			mShell = vshell;
			mTune = tune;
			mStart = start;
			mEnd = end;
		}
		
		public void run() {
			// Prepares mTune.mFormat and mTune.mAudioInputStream, which every step below reads.
			mTune.open();
			int frameSize = mTune.mFormat.getFrameSize();
			float frameRate = mTune.mFormat.getFrameRate();
			// Bytes per second and length in whole seconds; for 16-bit mono at 16000 Hz the frame
			// size is 2, giving 32000 bytes per second. Both values are only logged.
			int sampleSize = frameSize * (int)frameRate;
			long len = mTune.mAudioInputStream.getFrameLength() / (long)(frameRate);
			
			System.out.println("sampleSize=" + sampleSize + ",len=" + len);
			
			// A one-element array so the anonymous runnables can read the loop counter; each reads
			// it when it runs, so it may see a later value.
			final int[] i = new int[1];
			Display display = mShell.getDisplay();
			try {
				mSourceDataLine.open(mTune.mFormat);
				mSourceDataLine.start();
				// One tenth of a second of audio; at 32000 bytes per second the buffer is 3200
				// bytes.
				byte[] buf = new byte[mTune.mFormat.getFrameSize()*(int)mTune.mFormat.getFrameRate()/10];
				// Moves the stream to the start marker: bytes = frame size × frame rate × start /
				// 1000, so a 1500 ms start at 32000 bytes per second skips 48000 bytes.
				if (mStart > 0) {
					float c = mTune.mFormat.getFrameSize() * mTune.mFormat.getFrameRate();
					float p = mStart / 1000.0f;
					mTune.mAudioInputStream.skip((long)(c*p));
				}
				// The play bar and list are widgets, so the thread sets the range and locks the
				// list through the UI thread.
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
						mPlayBar.setMinimum(0);
						mPlayBar.setMaximum((int)mTune.mLen);
						mList.setEnabled(false);
					}
				});
				// each buffer holds 100 ms of audio
				for (i[0] = mStart;i[0] < mEnd && isPlaying();i[0] += 100) {

					// A short read writes only the bytes received; -1 marks end of stream.
					int count = mTune.mAudioInputStream.read(buf, 0, buf.length);
					if (count > 0) {
						mSourceDataLine.write(buf, 0, count);
						display.asyncExec(new Runnable() {
							@Override
							public void run() {
								mPlayBar.setSelection(i[0]);
							}
						});	
					}
					else if (count == -1) {
						break;
					}
				}
				// Blocks until the queued audio has played; reached only when the loop ends
				// without an exception.
				mSourceDataLine.drain();
			}
		
			catch(Exception e) {
				System.err.println("PlayThread exception " + e.getMessage());
				e.printStackTrace();
			}
			// A failed read or write also closes the line and gives Play back.
			mSourceDataLine.close();

			System.out.println("end playing");
			
			// Restores the idle playback state: Play on, Stop off, list usable.
			display.asyncExec(new Runnable() {
				@Override
				public void run() {
					mPlayButton.setEnabled(true);
					mStopButton.setEnabled(false);
					mList.setEnabled(true);
				}
			});
		}
	}
	
	/**
	 * Opens a SourceDataLine matching the tune's format and starts a PlayThread over the play
	 * bar's current markers. AudioSystem.getLine throws when no line supports the format, and
	 * handleEvent then keeps Play enabled.
	 */
	private synchronized void startPlay(Tune tune) throws Exception {
		tune.open();
		
		DataLine.Info dataLineInfo = new DataLine.Info(SourceDataLine.class, tune.mFormat);
		
		System.out.println("format " + tune.mFormat);
		mSourceDataLine = (SourceDataLine) AudioSystem.getLine(dataLineInfo);

		mPlayBar.setMinimum(0);
		mPlayBar.setMaximum((int)tune.mLen);
						
		mPlay = true;
		
		mPlayThread = new PlayThread(getShell(), tune, mSourceDataLine, mPlayBar.getStart(), mPlayBar.getEnd());
		mPlayThread.start();
	}
	
	/**
	 * Only clears the flag; the play thread notices within one 100 ms iteration, drains, closes
	 * the line and restores the buttons.
	 */
	private synchronized void stopPlay() {
		mPlay = false;
	}
	
	/**
	 * Cuts a tune to [start, end] and asks the utility to encode the cut. It purges earlier trim
	 * files, disables editing, writes the trimmed WAV into the temp directory under the tune's
	 * trim path, releases the tune's old binary size from Device and sends an HTPCM12 or HTADPCM4
	 * command. The matching "+HTPCM12" or "+HTADPCM4" reply goes to handleConversion, which
	 * records the new binary and re-enables editing.
	 */
	private void trim(long start, long end, Tune tune) {
		tune.purgeTrimFiles();

		String trimPath = tune.getTrimPath();		
		System.out.println("trimpath " + trimPath);
		enableAll(false);
		
		tune.open();

		try {
			String n = new File(tune.mTempPath).getName();
			// An end past the tune's length is clamped to mLen; with mLen 25000, an end of 40000
			// trims 0..25000.
			if (end < tune.mLen) {
				tune.trim(start, end, mTempDir + File.separator + trimPath);
				n = trimPath;
			}
			else {
				tune.trim(start, tune.mLen, mTempDir + File.separator + trimPath);
				n = trimPath;
			}
			// The old size is released here; handleConversion adds the new size once it has
			// checked that the new size fits.
			if (tune.getBinarySize() > 0) {
				Device.getInstance().remove(tune.getBinarySize());
			}
			String temp = new File(mTempDir).getName();
			// isPCM is cleared when the "compressed" box is checked, so a checked box selects the
			// HTADPCM4 command.
			String type = tune.isPCM ? "HTPCM12" : "HTADPCM4";
			
			AudioFormat format = tune.mAudioInputStream.getFormat();
			// Paths are the temp directory's name plus the file name, so they are relative to the
			// workspace, where handleConversion resolves the reply's bin name. Example: HTADPCM4
			// "temp/<trim>"  "temp/<trim>.bin" "16000.0" "1".
			String cmd = type + " \"" + temp + File.separator + n + "\"  \"" +
							temp + File.separator + n + ".bin\"";
			
			cmd += " \"" + format.getSampleRate() + "\" \"" + format.getChannels() + "\"";
			
			System.out.println("sending " + cmd);
			
			// Download stays off while the conversion runs.
			mDeviceBar.disableDownload();
			mCommand.send(cmd);
			// Progress lines from handleAsync arrive as percentages on this 0..100 range.
			mDeviceBar.setMinimum(0);
			mDeviceBar.setMaximum(100);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// No reply will come, so the controls disabled above are enabled again.
			enableAll(true);
		}
	}
	
	/**
	 * Writes a mono copy of a multi-channel WAV into the temp directory and returns true. It
	 * returns false, writing nothing, for mono input. addTune applies the same ".wav" to
	 * "xCh1.wav" rename to find the copy, so the two renames must stay identical.
	 */
	private boolean convertChannel(File f) throws Exception {
		boolean ret = false;
		
		System.out.println("convertChannel " + f.getName());
		
		AudioInputStream as = AudioSystem.getAudioInputStream(f);
		AudioFormat format = as.getFormat();
		if (format.getChannels() == 1) {
			as.close();
			return ret;
		}
		
		// The same format with one channel and the frame size divided by the channel count, so
		// 16-bit stereo frames of 4 bytes become 2.
		AudioFormat monoFormat = new AudioFormat(format.getEncoding(), format.getSampleRate(), format.getSampleSizeInBits(), 
				1, format.getFrameSize() / format.getChannels(), format.getFrameRate(), format.isBigEndian());

		PCM2PCMConversionProvider conv = new PCM2PCMConversionProvider();
		// The support check is only logged; the conversion is attempted either way.
		boolean b = conv.isConversionSupported(monoFormat, format);
		System.out.println("isConversionSupport Mono " + b);
		String n = f.getName();
		String convName = n.replace(".wav", "xCh1" + ".wav");

		File convFile = new File(mTempDir + File.separator + convName);
		
		AudioInputStream monoStream = conv.getAudioInputStream(monoFormat, as);
		AudioSystem.write(monoStream, AudioFileFormat.Type.WAVE, convFile);
		as.close();
		
		return true;
	}
	
	private boolean downSample(File f) throws Exception {
		boolean ret = false;

		System.out.println("downSample " + f.getName());

		AudioInputStream as = AudioSystem.getAudioInputStream(f);
		AudioFormat format = as.getFormat();
		if (format.getSampleRate() == 16000) {
			return ret;
		}
		
		String n = f.getName();
		String convName = n.replace(".wav", "x16000.wav");
		
		File convFile = new File(mTempDir + File.separator + convName);
		
		SampleRateConversionProvider downSampleConv = new SampleRateConversionProvider();
		
		AudioFormat monoFormat = new AudioFormat(format.getEncoding(), 16000, format.getSampleSizeInBits(),
				format.getChannels(), format.getFrameSize(), format.getFrameRate(), format.isBigEndian());

		boolean b = downSampleConv.isConversionSupported(monoFormat, format);
		
		System.out.println("isConfSupport Sample " + b);
        
		AudioInputStream monoStream = downSampleConv.getAudioInputStream(monoFormat, as);
		AudioSystem.write(monoStream, AudioFileFormat.Type.WAVE, convFile);
		
		return true;
	}
	
    /**
     * Adds a tune chosen from a file dialog. A duplicate name is refused, an MP3 is converted to
     * WAV in the workspace, and a multi-channel WAV is reduced to mono. Otherwise the file is
     * copied into the temp directory. Then a Tune is built, its first trim and conversion are
     * started, and it is appended and selected. A cancelled dialog returns null and changes
     * nothing.
     */
    private void addTune() {
    	ProgressMonitorDialog pd = null;
    	
    	FileDialog fd = new FileDialog(getShell(), SWT.OPEN);
		String[] filterExt = { "*.*" };
		
		 fd.setFilterExtensions(filterExt);
		
		String fullPath = fd.open();
		String errMsg = getProperty(CHIME_ERROR, "error");
		String notSupportMsg = getProperty(CHIME_NOT_SUPPORT, " not support");
		String alreadyInMsg = getProperty(CHIME_ALREADY_IN, " already in");
		String oversizeMsg = getProperty(CHIME_OVER_SIZE, "over size");
		
		System.out.println("addTune 歌 " + fullPath);
		
		if (fullPath != null) {
			pd = new ProgressMonitorDialog(getShell());			
			File f = new File(fullPath);	
			String n = f.getName();
			
			
			String wavFile = null;
			
			// Only an all-lowercase or all-uppercase extension counts as MP3; "x.Mp3" goes down
			// the WAV path.
			if (fullPath.endsWith(".mp3")) {
				wavFile = n.replace(".mp3", ".wav");
			}
			else if (fullPath.endsWith(".MP3")) {
				wavFile = n.replace(".MP3", ".wav");
			}
			
			int l = mTunes.getSize();
			
			// Compares the name the tune will have, case-insensitively; adding "Bell.MP3" when
			// "bell.wav" is listed compares "Bell.wav" with "bell.wav" and shows the already-in
			// warning.
			for (int i = 0;i < l;i++) {
				String nn = n;
				Tune t = mTunes.get(i);

				if (wavFile != null) {
					File ff = new File(wavFile);
					nn = ff.getName();
				}
				System.out.println("addTune: comparing " + nn + " and " + t.mName);
				if (nn.compareToIgnoreCase(t.mName) == 0) {
					MessageDialog.openWarning(getShell(), errMsg, alreadyInMsg);
					return;
				}

			}
			
			// A conversion failure shows the not-supported warning and returns before anything is
			// added.
			if (fullPath.endsWith(".mp3") || fullPath.endsWith(".MP3")) {
				// convert to wav and continue
				String wavPath = mWorkspace + File.separator + wavFile;
				
				try {
					// run returns once the conversion has ended
					pd.run(true, false, new ConvertOperation(fullPath, wavPath));
					
					System.out.println("waiting for covnersion");
				}
				catch (Exception ex) {
					ex.printStackTrace();
					MessageDialog.openWarning(getShell(), errMsg, notSupportMsg);
					return;
				}
				
				// From here fullPath and n refer to the converted WAV in the workspace, not the
				// chosen MP3.
				fullPath = wavPath;
				
				f = new File(fullPath);
				n = f.getName();				
			}
			
			try {
				String tempName = f.getName();
				// For mono input the source is copied into the temp directory. For multi-channel
				// input the mono copy already sits there, so fullPath is pointed at it as well.
				boolean ch = convertChannel(f);
				
				System.out.println(f.getName() + " ch " + ch);
				if (ch) {
					tempName = tempName.replace(".wav", "xCh1" + ".wav");
					f = new File(mTempDir + File.separator + tempName);
				}
								
				String tempFile = mTempDir + File.separator + tempName;
				
				if (ch == false) {
					ChimeUtl.copyFile(fullPath, tempFile);					
				}
				else {
					fullPath = tempFile;
				}
				
				Tune tune = new Tune(n, fullPath, tempFile);
				
				// Sends the first conversion. handleConversion applies the reply to the tune at
				// mSelectTune, which is set to this tune's row a few lines below.
				trim(0, Tune.DEFAULT_TRIM_SZ, tune);
				
				
				int x = mTunes.getSize();
				String displayName = n;
				int xx = displayName.indexOf(".wav");
				if (xx != -1) {
					displayName = displayName.substring(0, xx);
				}
				
				// Both branches append: adding at index x equal to the current size places the
				// tune last in mTunes and mList alike.
				if (x == 0) {
					mTunes.add(tune);
					
					mList.add(displayName);
				}
				else {
					mTunes.add(x, tune);
					
					mList.add(displayName, x);
				}
				
				// Selects the new last row and makes it the current tune.
				mList.select(mList.getItemCount() - 1);
				mSelectTune = mList.getItemCount() - 1;
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		// pd exists only when a file was chosen.
		if (pd != null) {
			pd.close();
		}
    }
    
    /**
     * Splits at the first underscore: "zh_TW" gives language zh and country TW, "en" gives a
     * language-only Locale, and null gives null.
     */
    Locale parseLocale(String s) {
    	Locale l = null;
		if (s != null) {
			int x = s.indexOf("_");
			if (x != -1) {
				String lang = s.substring(0, x);
				String cntry = s.substring(x+1);
				
				l = new Locale(lang, cntry);
			}
			else {
				l = new Locale(s);
			}
		}
		return l;
    }
    /**
     * Returns the space-separated locales named in locale.prop. When the file cannot be read, or
     * the key is missing or empty, it returns every locale the JVM offers.
     */
    private Locale[] getLocales() {
    	Locale[] locale = Locale.getAvailableLocales();
    	
    	File f = new File(mWorkspace + File.separator + LOCALE_PROP);
    	
    	try {
			FileInputStream fis = new FileInputStream(f);
			InputStreamReader reader = new InputStreamReader(fis, "UTF-8");

			Properties properties = new Properties();
			properties.load(reader);
			fis.close();
			
			String locales = properties.getProperty(LOCALES_PROP); 
			
			if (locales != null) {
				ArrayList<String> al = new ArrayList<String>(100);
				StringTokenizer st = new StringTokenizer(locales, " ");
				while (st.hasMoreTokens()) {
					al.add(st.nextToken());
				}
				if (al.size() > 0) {
					locale = new Locale[al.size()];

					for (int i = 0;i < al.size();i++) {
						locale[i] = parseLocale(al.get(i));
					}
					
					
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}    	    			

    	return locale;
    }
    
    /**
     * Resolves the UI locale: default_locale from locale.prop first, then the "locale" system
     * property used whole as a language code, then the JVM default.
     */
    private Locale getDefaultLocale() {
    	Locale defaultLocale = Locale.getDefault();
    	Locale chimeLocale = defaultLocale;
    	
    	// look system property first
    	String l = System.getProperty(LOCALE);
    	if (l != null) {
    		chimeLocale = new Locale(l);
    	}
    	
    	File f = new File(mWorkspace + File.separator + LOCALE_PROP);
    	
    	try {
			FileInputStream fis = new FileInputStream(f);
			InputStreamReader reader = new InputStreamReader(fis, "UTF-8");

			Properties properties = new Properties();
			properties.load(reader);
			fis.close();
			
			String locales = properties.getProperty(LOCALE_DEFAULT_PROP);
			
			if (locales != null) {
				chimeLocale = parseLocale(locales);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    	
    	return chimeLocale;
    }
    
    /**
     * Rewrites locale.prop with the new default_locale and keeps every other key. If the file
     * cannot be opened for reading, the exception skips the write as well.
     */
    private void setDefaultLocale(Locale locale) {
    	File f = new File(mWorkspace + File.separator + LOCALE_PROP);
    	
    	try {
			FileInputStream fis = new FileInputStream(f);
			InputStreamReader reader = new InputStreamReader(fis, "UTF-8");

			Properties properties = new Properties();
			try {
				properties.load(reader);
			} finally {
				fis.close();
			}
			
			properties.put(LOCALE_DEFAULT_PROP, locale.toString()); 
			
			FileOutputStream fos = new FileOutputStream(f);
			OutputStreamWriter writer = new OutputStreamWriter(fos, "UTF-8");
			
			properties.store(writer, "");
			writer.close();
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }
    
    /**
     * Labels the language dialog's rows; each element is a String[] of {display name, locale
     * string}, and only the display name is shown.
     */
    static class ArrayLabelProvider extends LabelProvider implements ITableLabelProvider {
    	public String getText(Object element) {
    		return ((String[]) element)[0];
    	}
    	public Image getColumnImage(Object element, int columnIndex) {
    		return null;
    	}

    	public String getColumnText(Object element, int columnIndex) {
    		String[] ss = (String[]) element;
    		return ss[columnIndex];
    	}
    }
    /**
     * Shows the current tune and recomputes the per-tune controls from mSelectTune. It maps the
     * row's text back to a Tune with getTune and loads it into the play bar. The edit buttons
     * appear only for a tune with a known format. Trim starts disabled until a marker moves.
     * Example: with 5 rows, 2 reserved and row 2 selected, Up is disabled and Down enabled.
     */
    private void displaySelectItem() {
		if (mList.isEnabled() == false || mList.getItemCount() <= 0) {
			return;
		}
		
		if (mSelectTune == -1) {
			mSelectTune = 0;
		}
		
		mList.setSelection(mSelectTune);
		String n = mList.getItem(mSelectTune);
		
		System.out.println("mSelectTuen=" + mSelectTune + ",name=" + n);
		Tune tune = getTune(n);
		
		mPlayBar.setTune(tune);
	
		// The mapping list is shown only while a device is connected; displayMapping hides it
		// again when mapping is disabled.
		if (Device.getInstance().isConnected() == true) {
			mMappingList.setVisible(true);
			displayMapping(tune.mMapping);
		}
		else {
			mMappingList.setVisible(false);
		}
	
		boolean b = tune.mFormat != null;
		
		System.out.println("displaySelectItem display=" + b + ",format=" + tune.mFormat);
		
		mAddButton.setVisible(true);
		mRemoveButton.setVisible(b);
		mPlayButton.setVisible(b);
		mStopButton.setVisible(b);
		mTrimButton.setVisible(b);
		mCompressed.setVisible(b);
		mRemoveButton.setVisible(b);
		mUpButton.setVisible(b);
		mDownButton.setVisible(b);
			
		mRemoveButton.setEnabled(true);
		mPlayButton.setEnabled(true);
		
		mTrimButton.setEnabled(false);
		
		if (mCompressed != null) {
			mCompressed.setEnabled(true);
		}
	
		// check if compression is set in or not
		
		if (mCompressed != null) {
			mCompressed.setSelection(!tune.isPCM);
		}
		mAddButton.setEnabled(Device.getInstance().isConnected());
		mRemoveButton.setEnabled(true);
		// Rows at or above mReservedCount cannot move up, so the tunes with no mFullPath keep
		// their places.
		mUpButton.setEnabled(mSelectTune > mReservedCount);
		mDownButton.setEnabled(mSelectTune < (mList.getItemCount()-1));
		mDeviceBar.setEnabled(true);
    }
    
    /**
     * Sums the byte lengths of the files directly inside workspace/reserved; init passes the total
     * to Device.setPreservedSize.
     */
    private long getReservedSize() {
    	long ret = 0;
    	
    	File reservedDirectory = new File(mWorkspace + File.separator + "reserved");
		File[] files = reservedDirectory.listFiles();
		
		int i = 0;
		for (i = 0;i < files.length;i++) {
			ret += files[i].length();
		}
		return ret;
    }

    /**
     * Packs every tune that has a binary into workspace/temp/temp.bin and sends a DOWNLOAD command
     * with the device size, sector size and, unless mapping is disabled, the transmitter mapping
     * string. A tune without a binary but with a mapping clears that transmitter's tune and type
     * on the Device first.
     */
    public void download() {
    	String fullPath = mWorkspace + File.separator + "temp" + File.separator + "temp.bin";
		String path = "temp" + File.separator + "temp.bin";

		java.util.List<Tune> list = new ArrayList<Tune>();

		for (int j = 0;j < mTunes.getSize();j++) {
			Tune tt = mTunes.get(j);

			System.out.println("binfile " + tt.mBinPath);
			if (tt.mBinPath != null) {
				// A bin path beginning with "reserved" is relative to the workspace; it is made
				// absolute on the Tune itself, so the change persists.
				int x = tt.mBinPath.indexOf("reserved");
				if (x == 0) {
					tt.mBinPath = mWorkspace + File.separator + tt.mBinPath;
					
					System.out.println("change reserved to " + tt.mBinPath);
				}
				System.out.println("added binary list " + tt.mName);
				list.add(tt);
			}
			else if (tt.mMapping != 0) {
				Device device = Device.getInstance();
				int tid = tt.mMapping - 1;
				device.setTransmitterTune(tid, (byte)0);
				device.setTransmitterTuneType(tid, (byte)0);
				System.out.println("set mapping " + tid + ",tune " + 0 + ",type " + 0 + ",id=" + device.getTransmitterId(tid));
			}
		}
		
		BinaryFile binFile = new BinaryFile(list);
		try {
			Device device = Device.getInstance();
			binFile.write(fullPath);
			
			StringBuffer sb = new StringBuffer();
			int tc = device.getTransmitterCount();
			// Goes from the last transmitter to the first because the +READEEPROM parser reads
			// 8-character entries from the end, giving transmitter 0 the last entry. Each entry is
			// id + type + tune in that layout.
			for (int x = tc - 1;x >= 0;x--) {
				byte mtune = device.getTransmitterTune(x);
				byte mtype = device.getTransmitterTuneType(x);
				
				String mid = device.getTransmitterId(x);
				
				System.out.println("download mapping " + x + ":id=" + mid + ",type=" + ChimeUtl.byteToString(mtype) + 
						",tune=" + ChimeUtl.byteToString(mtune));
				
				sb.append(mid + ChimeUtl.byteToString(mtype) + ChimeUtl.byteToString(mtune));
			}
			// Pads to four entries; with one transmitter, its entry is followed by three
			// "FFFFFFFF" blocks, which the reader skips.
			for (int y = 0;y < (4-tc);y++) {
				sb.append("FFFFFFFF");
			}
			
			String cmd = "DOWNLOAD \"" + path + "\" \"" + device.getSize() + "\" \"" + device.getSectorSize() + "\" \"" + sb.toString() + "\"";
			if (mDisableMapping == true) {
				cmd = "DOWNLOAD \"" + path + "\" \"" + device.getSize() + "\" \"" + device.getSectorSize() + "\"";				
			}
			System.out.println("download cmd " + cmd);
			// Editing stays off until a "+DOWNLOAD" or "-DOWNLOAD" reply re-enables it.
			enableAll(false);
			
			mCommand.send(cmd);			
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
    }
 

    /**
     * Dispatches on the widget that fired; all selection listeners in createContents point here.
     */
    @Override
    public void handleEvent(Event event) {

		
		if (event.widget == mAddButton) {
			addTune();
		}
		else if (event.widget == mRemoveButton) {
			
			// Removes the same index from mList and mTunes to keep them aligned, and releases the
			// tune's binary size from Device. The previous row becomes current; removing row 0
			// gives -1, which displaySelectItem turns into row 0.
			int i = mList.getSelectionIndex();
			Tune tune = mTunes.get(i);

			mList.remove(i);
			mTunes.remove(i);
			Device.getInstance().remove(tune.getBinarySize());

			mRemoveButton.setEnabled(false);
			mTrimButton.setEnabled(false);
			mSelectTune = i-1;
			
			displayMemory();
			displaySelectItem();
		}
		else if (event.widget == mCompressed) {			
			// A checked box means not PCM. The flag only takes effect at the next trim, so Trim is
			// enabled and the other edits are locked.
			int i = mList.getSelectionIndex();
			String n = mList.getItem(i);
			Tune tune = getTune(n);

			if (tune != null) {
				boolean b = !mCompressed.getSelection();
				if (b != tune.isPCM) {
					tune.isPCM = b;
				}
			}
			enableTrim();
		}
		else if (event.widget == mTrimStartSpinner) {
			
		}
		else if (event.widget == mTrimEndSpinner) {
			
		}
		else if (event.widget == mPlayButton) {
			
			// If startPlay throws, the early return keeps the button states as they were.
			int i = mList.getSelectionIndex();
			String n = mList.getItem(i);
			Tune tune = getTune(n);
			
			System.out.println("playing " + tune.mFullPath);
			
			try {
				startPlay(tune);
			}
			catch (Exception ex) {
				ex.printStackTrace();
				// nothing plays, so Play stays enabled and Stop disabled
				return;
			}
			
			mStopButton.setEnabled(true);
			mPlayButton.setEnabled(false);
		}
		else if (event.widget == mMappingList) {
			// The mapping row index is the mapping value itself. The selected tune takes it, and
			// the first other tune holding the same value is reset to 0, so each transmitter stays
			// with at most one tune.
			int i = mMappingList.getSelectionIndex();
			
			if (i < 0) return;
			
			int x = mList.getSelectionIndex();
			Tune tune = mTunes.get(x);
			
			tune.mMapping = i;						
			
			int l = mTunes.getSize();
			
			for (int j = 0;j < l;j++) {
				Tune t = mTunes.get(j);
				if (t.equals(tune) == false && t.mMapping == i) {
					t.mMapping = 0;
					break;
				}
			}
			
			displayMapping(i);
		}
		else if (event.widget == mList) {
			// -1 means no row is selected and is ignored.
			int i = mList.getSelectionIndex();
			if (i < 0)
				return;
			mSelectTune = i;
			displaySelectItem();
		}
		else if (event.widget == mUpButton) {
			// Swaps tunes i and i-1 in mTunes and rewrites both rows without ".wav". Up is enabled
			// only when i exceeds mReservedCount, so i-1 is never negative.
			int i = mList.getSelectionIndex();
			
			Tune tune = mTunes.get(i);
			Tune tunePrev = mTunes.get(i-1);
			
			mTunes.set(i, tunePrev);
			mTunes.set(i-1, tune);
			
			int xx = tunePrev.mName.indexOf(".wav");
			if (xx != -1) {
				mList.setItem(i, tunePrev.mName.substring(0, xx));				
			}
			else {
				mList.setItem(i, tunePrev.mName);
			}
			xx = tune.mName.indexOf(".wav");
			if (xx != -1) {
				mList.setItem(i-1, tune.mName.substring(0, xx));
			}
			else {
				mList.setItem(i-1, tune.mName);
			}
			mList.setSelection(i-1);
			mSelectTune = i-1;
			displaySelectItem();
		}
		else if (event.widget == mDownButton) {
			// Down is enabled only when i is below the last row, so i+1 is always a valid index.
			int i = mList.getSelectionIndex();

			Tune tune = mTunes.get(i);
			Tune tuneNext = mTunes.get(i+1);
			
			mTunes.set(i, tuneNext);
			mTunes.set(i+1, tune);
			
			int xx = tuneNext.mName.indexOf(".wav");
			if (xx != -1) {
				mList.setItem(i, tuneNext.mName.substring(0, xx));				
			}
			else {
				mList.setItem(i, tuneNext.mName);
			}
			xx = tune.mName.indexOf(".wav");
			if (xx != -1) {
				mList.setItem(i+1, tune.mName.substring(0, xx));				
			}
			else {
				mList.setItem(i+1, tune.mName);
			}
			mList.setSelection(i+1);
			
			mSelectTune = i + 1;
			displaySelectItem();
		}
		else if (event.widget == mStopButton) {
			stopPlay();
		}
		else if (event.widget == mTrimButton) {
			
			// Trims to the play bar's current start and end markers.
			int i = mList.getSelectionIndex();
			String n = mList.getItem(i);
			Tune tune = getTune(n);
			
			int start = mPlayBar.getStart();
			int end = mPlayBar.getEnd();
			
			System.out.println("Trim from " + start + " to " + end);
			
			try {				
				trim(start, end, tune);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		else if (event.widget == mDownloadButton) {
			
			// Like download(), but it sends no mapping string and does not clear transmitter
			// settings for unconverted tunes.
			String fullPath = mWorkspace + File.separator + "temp" + File.separator + "temp.bin";
			String path = "temp" + File.separator + "temp.bin";

			java.util.List<Tune> list = new ArrayList<Tune>();

			for (int j = 0;j < mTunes.getSize();j++) {
				Tune tt = mTunes.get(j);

				System.out.println("binfile " + tt.mBinPath);
				if (tt.mBinPath != null) {
					int x = tt.mBinPath.indexOf("reserved");
					if (x == 0) {
						tt.mBinPath = mWorkspace + File.separator + tt.mBinPath;
						
						System.out.println("change reserved to " + tt.mBinPath);
					}
					System.out.println("added binary list " + tt.mName);
					list.add(tt);
				}
			}
			
			BinaryFile binFile = new BinaryFile(list);
			try {
				Device device = Device.getInstance();
				binFile.write(fullPath);
				
				String cmd = "DOWNLOAD \"" + path + "\" \"" + device.getSize() + "\" \"" + device.getSectorSize() + "\"";
				
				System.out.println("download cmd " + cmd);
				enableAll(false);
			
				mCommand.send(cmd);			
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			
		}
		else if (event.widget == mExitMenuItem) {
			// Return code 0 ends main's reopen loop.
			setReturnCode(0);
			this.close();			
		}
		else if (event.widget == mAboutMenuItem) {
			// A null device name shows as an empty string.
			String devName = Device.getInstance().getName();
			
			if (devName == null) {
				devName = "";
			}
			
			String msg = "ID: " + Device.getInstance().getProduct() + "\r\n" + "UI: " + VERSION + "\r\n" +
							"Driver: " + mUtilVersion + "\r\n" + "Device: " + devName;
			MessageDialog.openInformation(getShell(), getProperty(CHIME_ABOUT) + " WelcomeBell", msg);
		}
		else if (event.widget == mLanguageMenuItem) {
			// Lists the locales with names in the current UI locale. Choosing one stores it in
			// locale.prop and closes the window with code 999, so main reopens it and
			// createContents reloads the texts.
			Locale[] locale = getLocales();
			
			java.util.List<String[]> input = new ArrayList<String[]>();
			
			Locale dl = Locale.getDefault();
			System.out.println("default locale " + dl);
			for (int i = 0;i < locale.length;i++) {
				String[] x = new String[2];
				// getDefaultLocale re-reads locale.prop for each entry.
				x[0] = locale[i].getDisplayName(getDefaultLocale());
				// The root locale has no name to show or choose.
				if (x[0].length() == 0) {
					continue;
				}
				
				// Capitalizes only the first letter, so "français" becomes "Français".
				x[0] = x[0].substring(0, 1).toUpperCase() + x[0].substring(1);
				x[1] = locale[i].toString(); 
				input.add(x);
			}
			
			ListDialog dialog = new ListDialog(getShell());
	        dialog.setTitle(mLanguageMenuItem.getText());
	        
	        dialog.setInput(input);
	        dialog.setContentProvider(new ArrayContentProvider());
	        dialog.setLabelProvider(new ArrayLabelProvider());
	        
	        // open shows dialog, waits for user interaction
	        if(dialog.open() == ListDialog.OK) {
	        	Object result[] = dialog.getResult();
	        	
	        	for (int i = 0;i < result.length;i++) {
	        		String[] x = (String[])result[i];
	        		System.out.println(i + "=" + x[0] + "," + x[1]);
	        		
	        		Locale l = parseLocale(x[1]);
	        		
	        		System.out.println("setting new locael to " + l);
	        		Locale.setDefault(l);
	        		setDefaultLocale(l);
	        		setReturnCode(999);
	        		close();
	        	}
	        }
		}
	}
    
    /**
     * A null parent shell makes the window top-level.
     */
    public ChimeApplication() {
        super(null);
    }
 
    /**
     * Looks in the localized table, then in the fallback table; returns null when neither has the
     * key.
     */
    private String getProperty(String key) {
    	String ret = mProperties.getProperty(key);
    	if (ret == null) {    		
			ret = mDefaultProperties.getProperty(key);
		}
    	
    	return ret;
    }
    
    /**
     * defaultValue applies only when both tables lack the key.
     */
    private String getProperty(String key, String defaultValue) {
    	String ret = mProperties.getProperty(key);
    	if (ret == null) {
    		ret = mDefaultProperties.getProperty(key, defaultValue);
    	}
    	
    	return ret;
    }
    
    /**
     * Loads chime.prop_<locale>, else the part of the locale before "_", else chime.prop;
     * chime.prop is always loaded as the fallback table.
     */
    private void getProperties() {
    	Locale chimeLocale = getDefaultLocale();
    	
    	System.out.println("chime locale " + chimeLocale);
    	// For zh_TW, tries chime.prop_zh_TW, then chime.prop_zh, then chime.prop.
    	File f = new File(mWorkspace + File.separator + CHIME_PROP + "_" + chimeLocale);
    	
		System.out.println("getproerpty file " + f.toString());

    	if (f.exists() == false) {
    		String lang = chimeLocale.toString();
    		int x = lang.indexOf("_");
    		
    		if (x != -1) {
    			// found country
    			f = new File(mWorkspace + File.separator + CHIME_PROP + "_" + lang.substring(0,x));
    		}
    		
    		System.out.println("getproerpty file " + f.toString());
    		
    		if (f.exists() == false) {
	    		f = new File(mWorkspace + File.separator + CHIME_PROP);
	    	}
    	}

		System.out.println("getproerpty final file " + f.toString());
    	// we just load the local and will refer to chime.prop
    	try {
    		// An IOException on the localized file also skips loading the fallback table.
    		FileInputStream fis = new FileInputStream(f);
    		InputStreamReader reader = new InputStreamReader(fis, "UTF-8");
    		
    		mProperties = new Properties();
        	mProperties.load(reader);
        	fis.close();
        	
        	// pick the default chime property
        	f = new File(mWorkspace + File.separator + CHIME_PROP);
        	
        	fis = new FileInputStream(f);
        	reader = new InputStreamReader(fis, "UTF-8");
        	
        	mDefaultProperties = new Properties();
        	mDefaultProperties.load(reader);
        	fis.close();
		} catch(IOException ioex) {
			ioex.printStackTrace();
		}
    }
    
    /**
     * Gives a button an image, or else text. The image path is relative to the workspace, the
     * image is scaled to 32×32, and the text becomes its tooltip. Without an image path, the text
     * (or defaultText when text is null) becomes the label. If loading the image throws, the
     * button receives a null image.
     */
    private void setButtonImgOrText(Button btn, String imgpath, String text, String defaultText) {
		if (imgpath != null) {
			System.out.println("loading image " + imgpath);
			Image image1 = null;
			try {    				
				image1 = new Image(Display.getCurrent(), mWorkspace + File.separator + imgpath);

				ImageData imgdata = image1.getImageData();

				image1 = new Image(Display.getCurrent(), imgdata.scaledTo(32, 32));    			
				if (text != null) {
					btn.setToolTipText(text);
				}
			}
			catch (Exception ex) {
				System.out.println("image path " + imgpath + " exception");
				ex.printStackTrace();
			}
			btn.setImage(image1);
		}
		else if (text != null) {
			btn.setText(text);
		}
		else {
			btn.setText(defaultText);
		}
    }
    
	/**
	 * Must run before open. It picks the workspace from the "workspace" system property or the
	 * user's home directory, then makes sure the temp directory exists. It loads the device
	 * description, starts the utility process, loads the tune list and records the reserved size.
	 */
	void init() {
		String ws = System.getProperty(WORKSPACE);
		
		if (ws != null) {
			mWorkspace = ws;
		}
		else {
			mWorkspace = System.getProperty("user.home") + File.separator + "ChimePlus" + File.separator + WORKSPACE;
		}
		
		System.out.println("workspace=" + mWorkspace);
		
		mTempDir = mWorkspace + File.separator + "temp";
		
		File f = new File(mTempDir);
		// File.deleteOnExit removes a directory at JVM exit only if it is empty by then.
		f.deleteOnExit();
		
		if (f.exists() == false) {
			f.mkdir();
		}
		
		readDeviceXML();
		
		// The vid and pid come from the Device that readDeviceXML just installed, so it must run
		// first.
		String cmd = " \"" + mWorkspace + File.separator + CMD + "\"";
		// vid and pid
		cmd += " \"" + Device.getInstance().vid + "\" \"" + Device.getInstance().pid + "\"";
		
		System.out.println("CMD " + cmd);
		mCommand = new Command(cmd, this, mWorkspace);
		mCommand.start();
		
		readXML();
		
		long reservedSize = getReservedSize();
		System.out.println("reserved size " + reservedSize);
		Device.getInstance().setPreservedSize(reservedSize);
	}
	
	/**
	 * Fills the mapping list: row 0 "Not Map", then one row per transmitter as "k : name [id]".
	 * For "door.wav" mapped to transmitter 1, row 1 reads "1 : door [id]". The name drops the last
	 * four characters of mName, comes from the last tune mapped to k, and falls back to the first
	 * tune.
	 */
	private void displayMapping(int x) {
		// hide the mapping when it is disabled
		if (mDisableMapping) {
			mMappingList.setVisible(false);
			return;
		}
		
		boolean show = true;
		
		Device device = Device.getInstance();
		mMappingList.removeAll();
		mMappingList.add(getProperty(CHIME_NOT_MAP, "Not Map"));
		int tl = mTunes.getSize();
		
		for (int i = 0;i < device.getTransmitterCount();i++) {
			
			Tune tt = mTunes.get(0);
			String nm = tt.mName.substring(0, tt.mName.length() - 4);
			for (int j = 0;j < tl;j++) {
				tt = mTunes.get(j);
				if (tt.mMapping == (i+1)) {
					nm = tt.mName.substring(0, tt.mName.length() - 4);
				}
			}
		
			mMappingList.add((Integer.toString(i+1)) + " : " + nm + " [" + device.getTransmitterId(i) + "]");
		}
		// Selecting row x works because row indexes equal mapping values.
		mMappingList.select(x);		
	}
	/**
	 * Rebuilds mList from mTunes and recomputes mReservedCount and Device's used size from
	 * scratch. With i == -1, the first row after the reserved tunes is selected; with 3 reserved
	 * and 2 user tunes that is row 3.
	 */
	private void displayList(int i) {
		if (mList == null)
			return;
		
		mSelectTune = i;
		Device device = Device.getInstance();
		mList.removeAll();
		
		java.util.List<Tune> list = mTunes.getList();
		Iterator<Tune> iter = list.iterator(); 
		
		device.reset();
		mReservedCount = 0;
		while (iter.hasNext()) {
			Tune tune = iter.next();

			if (tune.mFullPath == null) {
				mReservedCount++;
			}
			
			String n = tune.mName;
			int x = tune.mName.indexOf(".wav");
			if (x != -1) {
				n = n.substring(0, x);
			}
			mList.add(n);
			if (tune.mLen > 0) {
				device.add(tune.getBinarySize());
			}
		}
		
		if (i == -1 && mList.getItemCount() > mReservedCount) {			
			mSelectTune = mReservedCount;
		}
		
		displaySelectItem();
	}
	
    /**
     * Runs on every open, so a reopen after a language change reloads the texts and rebuilds all
     * widgets.
     */
    @Override
    protected Control createContents(Composite parent) {
        getProperties();
        
        mParent = parent;
        
        String xx = getProperty(CHIME_DISABLE_MAP, "true");
        
        mDisableMapping = Boolean.parseBoolean(xx);
        System.out.println("diable mapping " + mDisableMapping + ",xx=" + xx);
        
        {
        	// With a "log" property, System.out is redirected to that workspace file, so every
        	// diagnostic println goes there.
        	String logFile = getProperty("log");
        	if (logFile != null) {
	        	File file = new File(mWorkspace + File.separator + logFile);	        	
					
	        	System.out.println("logfile " + file.getAbsolutePath());
	            
	            try {	          	
	    			PrintStream printStream = new PrintStream(new FileOutputStream(file));	
	    			System.setOut(printStream);
	            
	    		} catch (FileNotFoundException fnex) {
	    			fnex.printStackTrace();
	    		}
        	}
        }
        
        seperator1.dispose();
        
        String title = "WelcomeBell";
		int width = 720;
		int height = 550;
		
		// The size is fixed, and getShellStyle removes resizing.
		parent.setSize(width, height);
		
		Shell shell = getShell();
		
		Image image1 = new Image(Display.getCurrent(), mWorkspace + File.separator + "background.png");
		shell.setBackgroundImage(image1);
		// INHERIT_DEFAULT lets child widgets show the shell's background image.
		shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
		shell.setText(title);
		Image image2 = new Image(Display.getCurrent(), mWorkspace + File.separator + "icon.ico");
		shell.setImage(image2);
		
		File fontFile = new File(mWorkspace + File.separator + "CentraleSansBook.ttf");
		// The font file must be registered with the display before the Font can be created by
		// family name.
		Display.getCurrent().loadFont(fontFile.getAbsolutePath());
		Font font1 = new Font(Display.getCurrent(), "CentraleSansBook", 10, SWT.NORMAL);
		Font font2 = new Font(Display.getCurrent(), "CentraleSansBook", 12, SWT.NORMAL);
		Font font3 = new Font(Display.getCurrent(), "CentraleSansBook", 8, SWT.NORMAL);
		
		
		// Two columns: the tune list on the left and the preview group on the right; the device
		// bar below spans both.
		GridLayout mainGrid = new GridLayout(2, false);
		
		mainGrid.horizontalSpacing = 5;
		mainGrid.marginLeft = 50;
		mainGrid.marginTop = 100;
		mainGrid.marginRight = 30;
		mainGrid.marginBottom = 10;
		parent.setLayout(mainGrid);		
        
		Group group1 = new Group(parent, SWT.SHADOW_IN);
		
		group1.setLayout(new RowLayout(SWT.VERTICAL));
		
		group1.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		
		mList = new List(group1, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		mList.setFont(font1);
		mList.addListener(SWT.Selection, this);
		mList.addListener(SWT.DefaultSelection, this);
		// 180 pixels wide and 40% of 550, that is 220 pixels, high.
		mList.setLayoutData(new RowData(180,(int)(height*0.4)));
		
		final Group group = new Group(parent, 0);
		GridLayout pvlayout = new GridLayout(7, false);
		String previewText = getProperty(CHIME_PREVIEW);
		
		group.setLayout(pvlayout);
		
		group.setBackgroundMode(SWT.INHERIT_DEFAULT);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// The marker images are workspace paths named by the right_img and left_img properties.
		mPlayBar = new TuneBar(group, 0, mWorkspace + File.separator + getProperty(CHIME_RIGHT_IMG),
				mWorkspace + File.separator + getProperty(CHIME_LEFT_IMG));	
		
		mPlayBar.setBackgroundMode(SWT.INHERIT_DEFAULT);
		GridData data1 = new GridData(SWT.FILL, SWT.FILL, true, true);
		data1.horizontalSpan = 20;
		data1.verticalSpan = 30;
		mPlayBar.setLayoutData(data1);
		
		mPlayBar.setMinimum(0);
		mPlayBar.setMaximum(100);
		
		// Marker moves call onTuneStartChange or onTuneEndChange, which lock editing until Trim is
		// pressed.
		mPlayBar.setTuneChangeListener(this);
		
		mAddButton = new Button(group, SWT.PUSH);
		mAddButton.setEnabled(false);
		
		setButtonImgOrText(mAddButton, getProperty(CHIME_ADD_IMG), getProperty(CHIME_ADD), "Add");
		mAddButton.setFont(font1);
		mAddButton.addListener(SWT.Selection, this);
		
		mRemoveButton = new Button(group, SWT.PUSH);
		setButtonImgOrText(mRemoveButton, getProperty(CHIME_REMOVE_IMG), getProperty(CHIME_REMOVE), "Remove");
		mRemoveButton.setFont(font1);
		mRemoveButton.setEnabled(false);
		mRemoveButton.addListener(SWT.Selection, this);
		
		mUpButton = new Button(group, SWT.PUSH);
		setButtonImgOrText(mUpButton, getProperty(CHIME_UP_IMG), getProperty(CHIME_UP), "Up");
		mUpButton.setEnabled(false);
		mUpButton.addListener(SWT.Selection, this);
		
		GridData buttonData = new GridData(SWT.FILL, SWT.FILL, true, true);
		
		buttonData.horizontalSpan = 1;
		buttonData.verticalSpan = 1;
		
		mUpButton.setData(buttonData);
		
		mDownButton = new Button(group, SWT.PUSH);		
		setButtonImgOrText(mDownButton, getProperty(CHIME_DOWN_IMG), getProperty(CHIME_DOWN), "Down");
		mDownButton.setEnabled(false);
		mDownButton.addListener(SWT.Selection, this);
		mDownButton.setData(buttonData);
		
		mPlayButton = new Button(group, SWT.PUSH);
		setButtonImgOrText(mPlayButton, getProperty(CHIME_PLAY_IMG), getProperty(CHIME_PLAY), "Play");
		mPlayButton.setEnabled(false);
		mPlayButton.addListener(SWT.Selection, this);
		mPlayButton.setData(buttonData);
		
		mStopButton = new Button(group, SWT.PUSH);
	
		setButtonImgOrText(mStopButton, getProperty(CHIME_STOP_IMG),
				getProperty(CHIME_STOP), "Stop");
		
		mStopButton.setEnabled(false);
		
		mStopButton.addListener(SWT.Selection, this);
		mStopButton.setData(buttonData);
		
		mTrimButton = new Button(group, SWT.PUSH);
		
		setButtonImgOrText(mTrimButton, getProperty(CHIME_TRIM_IMG),
				getProperty(CHIME_TRIM), "Trim");
		
		mTrimButton.setEnabled(false);
		mTrimButton.addListener(SWT.Selection, this);
		mTrimButton.setData(buttonData);
		
		// Spans four of the preview group's seven columns.
		mMappingList = new List(group, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);		
		GridData mappingListData = new GridData(SWT.FILL, SWT.FILL, true, true);
		mMappingList.setFont(font3);
		mappingListData.horizontalSpan = 4;
		mappingListData.verticalSpan = 1;
		mMappingList.setLayoutData(mappingListData);
		mMappingList.addListener(SWT.Selection, this);
		mMappingList.addListener(SWT.DefaultSelection, this);
		
		mCompressed = new Button(group, SWT.CENTER | SWT.CHECK);
		mCompressed.setText(getProperty(CHIME_COMPRESSED, "Low Quality"));
		mCompressed.setEnabled(false);
		mCompressed.addListener(SWT.Selection, this);
		GridData compressedData = new GridData(SWT.FILL, SWT.FILL, true, true);
		compressedData.horizontalSpan = 3;
		compressedData.verticalSpan = 1;
		mCompressed.setLayoutData(compressedData);
		mCompressed.setFont(font1);
		
		GridData data2 = new GridData(GridData.FILL_BOTH);
		
		data2.horizontalSpan = 3;
		data2.verticalSpan = 1;
		data2.horizontalAlignment = SWT.BEGINNING;
		
		// The bar receives this window as well as the download image and text.
		mDeviceBar = new DeviceBar(parent, 0, this, mWorkspace + File.separator + getProperty(CHIME_DOWNLOAD_IMG), getProperty(CHIME_DOWNLOAD));
		
		mDeviceBar.setMinimum(0);
		mDeviceBar.setMaximum(100);
		mDeviceBar.setSelection(0);
		

		GridData pbarData = new GridData(GridData.FILL_HORIZONTAL);
		
		// 90% of 720 is 648 pixels wide; 7% of 550 gives 38 pixels high.
		pbarData.widthHint = (int)(width*0.9);
		pbarData.heightHint = (int)(height*0.07);
		pbarData.horizontalSpan = 2;
		pbarData.horizontalAlignment = GridData.HORIZONTAL_ALIGN_BEGINNING;
		pbarData.grabExcessHorizontalSpace = true;
		
		mDeviceBar.setLayoutData(pbarData);		
		
		GridData dbData = new GridData(GridData.FILL_HORIZONTAL);
		
		dbData.horizontalSpan = 1;
		
		dbData.horizontalAlignment = GridData.HORIZONTAL_ALIGN_BEGINNING;
		dbData.grabExcessHorizontalSpace = true;
				
		displayMemory();
		
		// The items are cascade entries without submenus; their selection events go straight to
		// handleEvent.
		Menu menu = new Menu(getShell(), SWT.BAR);
		
		mExitMenuItem = new MenuItem(menu, SWT.CASCADE);		
		String exit = getProperty(CHIME_EXIT, "Exit");
		mExitMenuItem.setText(exit);
		getShell().setMenuBar(menu);
		mExitMenuItem.addListener(SWT.Selection,  this);
		
		mLanguageMenuItem = new MenuItem(menu, SWT.CASCADE);		
		String lang = getProperty(CHIME_LANGUAGE, "Lang");
		mLanguageMenuItem.setText(lang);
		mLanguageMenuItem.addListener(SWT.Selection,  this);
		
		mAboutMenuItem = new MenuItem(menu, SWT.CASCADE);
		String abt = getProperty(CHIME_ABOUT, "Abt");
		mAboutMenuItem.setText(abt);
		mAboutMenuItem.addListener(SWT.Selection,  this);
		
		// Fills the list and selects the first tune after the reserved ones.
		displayList(-1);
		
        return parent;
    }

    /**
     * Finds the tune whose trim path equals n, adding ".wav" when missing. The comparison is
     * case-sensitive, and null is returned when no tune matches.
     */
    private Tune getTuneByTrimPath(String n) throws Exception
    {
    	Tune ret = null;
    	
    	java.util.List<Tune> list = mTunes.getList();
		
		String name = n;
		
		if (n.indexOf(".wav") == -1) {
			name += ".wav";
		}
		
		int l = list.size();
		System.out.println("getTuneByTrimPath " + name + ",count=" + l);
		
		for (int i = 0;i < l;i++) {
			Tune tune = list.get(i);
    	
			String mm = tune.getTrimPath();
			if (mm != null) {
				System.out.println("getTuneByTrimPath[" + i + "] " + mm);
				
				
				System.out.println("comparing " + mm + "[" + tune.getName() + "]" + " and " + name);
				if (mm.compareTo(name) == 0) {
					System.out.println("getTuneByTrimPath " + name + " return " + tune.getName());
					return tune;
				}
			}
		}
		return ret;
    }
    
    /**
     * Maps a row's text back to a tune: ".wav" is appended, and each tune's name without ".wav" is
     * compared with an equal-length prefix of it. For "door", "door.wav" matches. Because it is a
     * prefix test, a tune named "do.wav" earlier in the list would also match; the first match in
     * list order is returned.
     */
    private Tune getTune(String olname) {
    	Tune ret = null;
    	
    	java.util.List<Tune> list = mTunes.getList();
    	
		Iterator<Tune> iter = list.iterator(); 
		
		String name = olname;
		
		if (olname.indexOf(".wav") == -1) {
			name += ".wav";
		}
				
		while (iter.hasNext()) {
			Tune tune = iter.next();
			
			String mm = tune.mName.replace(".wav", "");
			
			if (mm.length() > name.length()) {
				// will not match
				continue;
			}
			
			String nn = name.substring(0, mm.length());
			
			if (mm.compareTo(nn) == 0) {
				return tune;
			}
		}
		
		return ret;
    }
    
    /**
     * Recomputes Device's used size from every tune with a positive length.
     */
    private void getUsage() {
    	Device device = Device.getInstance();
    	java.util.List<Tune> list = mTunes.getList();
		Iterator<Tune> iter = list.iterator(); 
		
		device.reset();
		while (iter.hasNext()) {
			Tune tune = iter.next();
			if (tune.mLen > 0) {
				device.add(tune.getBinarySize());
			}
		}
    }
    
    /**
     * Refreshes the memory bar: a percentage with " / size" when connected, the no-USB message
     * otherwise.
     */
    void displayMemory() {
    	Device device = Device.getInstance();
    	mDeviceBar.setDeviceConnect(device.isConnected());
    	
    	int usage = 0;			
		int size = 0;
		
		getUsage();
		usage = device.getUsage();
		
		String msg = getProperty(CHIME_NO_USB_MSG, "Please insert the USB cable!");		
		if (device.isConnected() == true) {
			size = (int)device.getSize();
			mDeviceBar.setPrefixMessage("");
			mDeviceBar.setPostfixMessage(" / " + size);
		}
		else {
			mDeviceBar.setZeroMessage(msg);			
		}
		
		System.out.println("memory usage " + usage + "%,size=" + size + ",isConnected=" + device.isConnected());
		
		mDeviceBar.setMinimum(0);
		mDeviceBar.setMaximum(100);
		mDeviceBar.setSelection(usage);
		mDeviceBar.setDeviceConnect(device.isConnected());		
    }
    
    /**
     * Handles a "+WAVCON" reply. The text after "des " is the converted file; removing "x16000."
     * from it gives the trim path the tune is found by. The tune is then pointed at the converted
     * file in the temp directory and trimmed again on the UI thread. Example: "des
     * temp/abcx16000.wav" matches the tune whose trim path is "abc.wav".
     */
    private void handleWaveConversion(String line) {
		final Display display = getShell().getDisplay();

		int i = line.indexOf("des ");
		if (i != -1) {
			String desName = line.substring(i + 4);
			
			System.out.println("converted wav file " + desName);
			
			String name = null;	
			if (desName.indexOf("x16000.") != -1) {
				name = desName.replace("x16000.", ".");
			}
			else {
				name = desName;
			}

			System.out.println("handleWaveConversion name=" + name);
			File f = new File(name);
			
			try {
				final Tune tune = getTuneByTrimPath(f.getName());			
				if (tune != null) {
					
					File ff = new File(desName);
					tune.mFullPath = mTempDir + File.separator + ff.getName();
					tune.mTempPath = tune.mFullPath;
					
					display.asyncExec(new Runnable() {
						@Override
						public void run() {
							trim(0, Tune.DEFAULT_TRIM_SZ, tune);
						}
					});
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}				
    }
    
    /**
     * Handles an encoder reply: the text after "des " is the binary's path relative to the
     * workspace, applied to the tune at mSelectTune. A binary that would exceed device memory is
     * rejected. Example: size 1048576, used 900000 and a 200000-byte binary total 1100000, so it
     * is rejected.
     */
    private void handleConversion(String line) {	
		final Display display = getShell().getDisplay();
		int i = line.indexOf("des ");
		if (i != -1) {
			Device device = Device.getInstance();
			String binName = line.substring(i + 4);			
			String name = binName.replace(".bin", "");
			
			name = new File(name).getName();
			
			Tune tune = mTunes.get(mSelectTune);
		
			
			System.out.println("name " + name + ",tune " + tune);
			if (tune == null) {
				return;
			}
			
			File binFile = new File(mWorkspace + File.separator + binName);
			long binFileSize = binFile.length();
			
			long memSize = device.getSize();
			
			long usedSize = device.getUsedSize();
			
			System.out.println("checking size memSize=" + memSize + ",new size=" + (usedSize + binFileSize));
			if ((usedSize + binFileSize) > memSize) {
				// On rejection the tune's trim is reset and its resulting binary size is added
				// back, because trim() released it before sending.
				tune.resetTrim();					
				
				Device.getInstance().add(tune.getBinarySize());	
				mDeviceBar.doneDownloading();
				
				display.asyncExec(new Runnable() {
					@Override
					public void run() {
					
						final String errMsg = getProperty(CHIME_ERROR, "error");		
						final String memLimitMsg = getProperty(CHIME_MEM_LIMIT, "Exceed Memory Size!");						
						MessageDialog.openWarning(getShell(), errMsg, memLimitMsg);
						displaySelectItem();
						displayMemory();
						
						enableAll(true);
					}
				});
				
				return;
			}									
			tune.setBinPath(mWorkspace + File.separator + binName);
			System.out.println("set tune " + tune.getName() + " binfile " + tune.mBinPath);
			long binSize = tune.getBinarySize();
			
			System.out.println("bin file " + tune.mBinPath + ",length=" + binSize);
			device.add(binSize);
			System.out.println("device " + device.getUsedSize() + "," + device.getUsage());
			// p is computed only for the log line.
			float p = (float)device.getUsedSize() / device.getSize();
			System.out.println("device " + device.getUsedSize() + "," + device.getSize() + "p " + p);
		
			mDeviceBar.doneDownloading();
			
			display.asyncExec(new Runnable() {
				@Override
				public void run() {
				
					displaySelectItem();
					displayMemory();	
					enableAll(true);				
				}
			});
		}
    }
    
    /**
     * Handles async lines of the form "<char>NAME:value". The first character is skipped to get
     * NAME. A numeric value updates the progress bar for ERASE, WRITE, HTPCM12 and HTADPCM4. A USB
     * DISCONNECT clears the device name and sends "flashid". A CHIME banner yields the utility
     * version.
     */
    private void handleAsync(String line) {
    	int x = line.indexOf(':');
    	
    	if (x == -1) {
    		return;
    	}
    	
		String cmd = line.substring(1, x);
		
		Display display = null;
		
		Shell shell = getShell();
		if (shell != null) {
			display = shell.getDisplay();
		}

		String t = line.substring(x+1);	
		
		final int[] i = new int[1];
		
		if (t.matches("[0-9 ]*")) {
			i[0] = Integer.parseInt(t);
			// Only these four names report progress; any other numeric line is ignored.
			if ((cmd != null && (cmd.compareTo("ERASE") == 0 || 
					cmd.compareTo("WRITE") == 0)) ||
					cmd.compareTo("HTPCM12") == 0 ||
					cmd.compareTo("HTADPCM4") == 0) {
				if (display != null) {
					display.asyncExec(new Runnable() {
						@Override
						public void run() {							
							String msg = getProperty(CHIME_CONVERT, "CONVERTING") + " ";
							
							if (cmd.compareTo("ERASE") == 0) {
								msg = getProperty(CHIME_ERASE, "Erasing Flash") + " ";
							}
							else if (cmd.compareTo("WRITE") == 0) {
								msg = getProperty(CHIME_FLASH, "Writing Flash") + " ";
							}
							
							mDeviceBar.setPrefixMessage(msg);
							mDeviceBar.setPostfixMessage(null);
							mDeviceBar.setSelection(i[0]);
						}
					});
				}
			}
		}
		else if (cmd.compareTo("USB") == 0) {				
			System.out.println("USB event : " + t);
			if (t.compareTo("CONNECT") == 0) {
				return;
			}
			else if (t.compareTo("DISCONNECT") == 0) {
				//set the device name to null
				Device.getInstance().setName(null);
				System.out.println("setDiscoonect");
				// The reply arrives as "+FLASHID" or "-FLASHID:" in handle, which updates the
				// device name and the display.
				mCommand.send("flashid");
			}
		}
		else if (cmd.compareTo("CHIME") == 0) {
			// banner with the utility version
			System.out.println("BANNER: " + line);
			// Matches a digit, any character and two more digits; the first match becomes
			// mUtilVersion.
			Pattern p = Pattern.compile("[0-9].[0-9][0-9]");
			
			Matcher m = p.matcher(line);
			
			if (m.find()) {
				System.out.println("match " + m.group());
				mUtilVersion = m.group();
			}
		}
    }
    
	/**
	 * Entry point for the utility's output. Sync lines starting with "+" are success events keyed
	 * by their name. Other sync lines are checked for "-DOWNLOAD" and "-FLASHID:". Async lines go
	 * to handleAsync.
	 */
	public void handle(boolean sync, String line) {
		

		if (sync == true) {
			if (line.startsWith("+")) {
				// handle event
				if (line.indexOf("+READEEPROM") != -1) {
					//get the eeprom data
					int x = line.indexOf(":");
					
					String ep = line.substring(x+1);
					int l = ep.length();
					System.out.println("eeprom=" + ep + ",len=" + l);
					String invalidId = "FFFFFFFF";
					
					Device device = Device.getInstance();
					// All four transmitter slots are cleared before the payload refills them.
					for (int j = 0;j < 4;j++) {
						//set mapping id as null first
						device.setTransmitterId(j, null);
						device.setTransmitterTune(j, (byte)0);
						device.setTransmitterTuneType(j, (byte)0);						
					}
					int i = ep.length();
					int idx = 0;
					
					// entries of 8 hex digits, read from the end
					while (i > 0) {
						// Reads 8-character entries from the end: a 4-character id, a 2-digit hex
						// type and a 2-digit hex tune. A payload length that is not a multiple of
						// 8 makes substring throw.
						String tr = ep.substring(i-8,i);
						System.out.println(i + ":" + tr);
						// "FFFFFFFF" entries are skipped without using up an idx, so idx counts
						// only real transmitters.
						if (tr.compareTo(invalidId) != 0) {
							String id = tr.substring(0, 4);
							String type = tr.substring(4, 6);
							int mtype = Integer.parseInt(type, 16);
							
							String tune = tr.substring(6, 8);
							int mtune = Integer.parseInt(tune, 16);
							System.out.println("tranmiter id: " + idx + "=" + id + 
									",type=" + mtype + ",tune=" + mtune);
							//set the mapping and tune information in device class
							device.setTransmitterId(idx, id);
							
							// Type 1 shifts the tune index by one; for "12340103", id 1234 maps
							// transmitter idx to the tune at position 4.
							if (mtype == 1) {
								// update mapping
								mtune++;
								System.out.println("mtype=" + mtype);
							}
							
							int tl = mTunes.getSize();
							// The tune at position mtune takes mapping idx+1, and any other tune
							// holding it is reset, keeping one tune per transmitter.
							for (int tx = 0;tx < tl;tx++) {
								Tune tt = mTunes.get(tx);								
								
								if (tx == mtune) {									
									System.out.println("set " + tt.mName + " mapping to " + (idx+1));
									tt.mMapping = idx + 1;									
								}
								else if (tt.mMapping == idx + 1) {
									System.out.println("reset " + tt.mName + " mapping");
									tt.mMapping = 0;
								}
							}
							
							
							idx++;
						}
						
						i -= 8;						
					}
					
					Display display = null;
					
					Shell shell = getShell();
					if (shell != null) {
						display = shell.getDisplay();
						display.asyncExec(new Runnable() {
							@Override
							public void run() {
								System.out.println("+eeprom connect update");
								displayMemory();
								displaySelectItem();
							}
						});
					}
				}
				else if (line.indexOf("+PRODUCT") != -1) {
					String product = null;
					
					int i = line.indexOf(":");
					if (i != -1) {
						product = line.substring(i+1);
						// Keeps the payload from its 25th character on.
						product = product.substring(24);
					}
					
					System.out.println("set product " + product);
					
					Device device = Device.getInstance();
					
					device.setProduct(product);
				}
				else if (line.indexOf("+FLASHID") != -1) {
					final String flashId;
					
					int i = line.indexOf(": ");
					if (i != -1) {
						// The id follows ": "; without it the name becomes null.
						flashId = line.substring(i+2);
					}
					else {
						flashId = null;
					}
					
					System.out.println("set flashid " + flashId);
					
					Device device = Device.getInstance();
					device.setName(flashId);
				}
				else if (line.indexOf("+HTADPCM4") != -1) {
					handleConversion(line);
				} else if (line.indexOf("+HTPCM12") != -1) {
					handleConversion(line);
				} else if (line.indexOf("+WAVCON") != -1) {
					handleWaveConversion(line);
				} else if (line.indexOf("+DOWNLOAD") != -1) {
					// Download finished: memory is refreshed and editing re-enabled on the UI
					// thread.
					mDeviceBar.doneDownloading();
					
					Display display = null;
					
					Shell shell = getShell();
					if (shell != null) {
						display = shell.getDisplay();
						display.asyncExec(new Runnable() {
							@Override
							public void run() {	
								displayMemory();								
								enableAll(true);
							}
						});
					}
				}				
			}
			else {
				// A failed download also ends the progress display and re-enables editing.
				if (line.indexOf("-DOWNLOAD") != -1) {
					mDeviceBar.doneDownloading();
						
					Display display = getShell().getDisplay();
						
					display.asyncExec(new Runnable() {
						@Override
						public void run() {
							displayMemory();
							enableAll(true);
						}
					});
				}
				
				// The device is no longer reported, so its name is cleared and the display
				// updated.
				if (line.indexOf("-FLASHID:") != -1) {
					// disconnect
					Device device = Device.getInstance();
					device.setName(null);
					
					Display display = null;
					
					Shell shell = getShell();
					if (shell != null) {
						display = shell.getDisplay();
						display.asyncExec(new Runnable() {
							@Override
							public void run() {
								System.out.println("-flashid disconnect update");
								displayMemory();
								displaySelectItem();
							}
						});
					}				
				}
			}
		}
		else {
			// async event
			handleAsync(line);
		}
	}
	
	/**
	 * Serializes mTunes with the Simple XML Persister into chime.xml; main calls it after the
	 * utility has been told to quit.
	 */
	private void writeXML() throws Exception {
		File file = new File(mWorkspace + File.separator +  XML_FILE);
		
    	org.simpleframework.xml.Serializer serializer = new Persister();
    	
    	serializer.write(mTunes, file);
	}
	
	/**
	 * Any read failure, such as a missing file, keeps the current Tunes instance.
	 */
	private void readXML() {
		File file = new File(mWorkspace + File.separator +  XML_FILE);
		
    	Serializer serializer = new Persister();
    	
    	try {
    		mTunes = serializer.read(Tunes.class, file);
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    	}
		
	}
	
	/**
	 * Installs the Device read from device.xml as the singleton; on failure Device.setInstance is
	 * not called.
	 */
	private void readDeviceXML() {
		File file = new File(mWorkspace + File.separator + DEVICE_XML_FILE);
		
    	Serializer serializer = new Persister();
    	
    	try {
    		Device device = serializer.read(Device.class, file);
			Device.setInstance(device);
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    	}
	}
	
	/**
	 * Tells the utility to exit.
	 */
	private void stopChimeUtil() {
		mCommand.send("QUIT");
	}
	
    /**
     * Runs init once, then reopens the window until it closes with code 0 or 1.
     */
    public static void main(String args[]) throws Exception {
    	ChimeApplication w = new ChimeApplication();
    	
    	w.setBlockOnOpen(true);
    	
    	w.init();
    	
    	int r = 0;
    	
    	while (true) {
    		r = w.open();
    		// any code other than 0 or 1 (e.g. 999 after a language change) reopens the window
    		System.out.println("w.open return " + r);
    		if (r == 0 || r == 1) {
    			break;
    		}
    	}
    	// The utility is stopped before the tune list is saved, and the display is disposed last.
    	w.stopChimeUtil();
        w.writeXML();
    	Display.getCurrent().dispose();
    	
		System.exit(0);    	
    }

    /**
     * After a marker move or a compression change, leaves Trim enabled and locks Add, Remove, Up,
     * Down and the device bar until the trim's conversion reply calls enableAll(true).
     */
    private void enableTrim() {
    	final Display display = getShell().getDisplay();
    	
    	System.out.println("enableTrim");

    	display.asyncExec(new Runnable() {
			@Override
			public void run() {
				mTrimButton.setEnabled(true);
				
				mAddButton.setEnabled(false);
				mRemoveButton.setEnabled(false);
				mUpButton.setEnabled(false);
				mDownButton.setEnabled(false);
				
				mDeviceBar.setEnabled(false);
			} 
    	});
    }
	/**
	 * Moving the start marker requires a new trim before anything else.
	 */
	@Override
	public void onTuneStartChange(int s) {
		
		enableTrim();
	}
	
	/**
	 * Moving the end marker likewise locks editing until Trim is pressed.
	 */
	@Override
	public void onTuneEndChange(int e) {
		enableTrim();
	}
	
	/*
	 * Removes the resize and maximize buttons
	 * @see org.eclipse.jface.window.Window#getShellStyle()
	 */
	@Override
    protected int getShellStyle() {
        return super.getShellStyle() & ~SWT.RESIZE & ~SWT.MAX;
    }
}
