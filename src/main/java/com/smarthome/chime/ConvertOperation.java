/*
 * Converts an MP3 file to a WAV file with the JLayer converter, decoding only the right channel,
 * and reports progress to an Eclipse progress monitor. run stores the monitor for the listener and
 * starts the conversion. It then blocks until the listener's completion event sets mDone under the
 * monitor's lock.
 */
package com.smarthome.chime;

import java.lang.reflect.InvocationTargetException;

import javazoom.jl.converter.Converter;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.Obuffer;
import javazoom.jl.decoder.OutputChannels;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class ConvertOperation implements IRunnableWithProgress {

	private String mMP3Path = null;
	private String mWavPath = null;
	private IProgressMonitor mMonitor = null;
	private boolean mDone = false;

	public ConvertOperation(String MP3Path, String WavPath) {
		mMP3Path = MP3Path;
		mWavPath = WavPath;
	}

	/**
	 * The frame callbacks add i%100 units to a task begun with 100 units, so the bar moves by
	 * frame number rather than reaching an exact total.
	 */
	Converter.ProgressListener mListener = new Converter.ProgressListener() {

		public void converterUpdate(int event, int current, int total) {
			int x = current;
			if (event == 1)
				System.out.println("converting frame " + event +","+current+","+total);
			else if (event == 2) {
				System.out.println("done converting  " + event +","+current+","+total);
				// The flag is set under the same lock the waiter holds, and the waiter checks it
				// before waiting, so a completion that comes before the wait starts is not lost.
				synchronized (mMonitor) {
					mDone = true;
					mMonitor.notify();
				}
				mMonitor.done();
			}

		}

		public void parsedFrame(int i, Header header) {
			ConvertOperation.this.mMonitor.worked(i%100);
		}

		public void readFrame(int i, Header header) {
			ConvertOperation.this.mMonitor.worked(i%100);
		}

		public void decodedFrame(int i, Header header, Obuffer obuffer) {
			ConvertOperation.this.mMonitor.worked(i%100);

		}

		public boolean converterException(Throwable t) {
			return false;
		}
	};

	public void run(IProgressMonitor monitor) throws InvocationTargetException,
	InterruptedException {
		mMonitor = monitor;
		Converter conv = new Converter();
		System.out.println("converting "+mMP3Path +" to "+mWavPath);

		try{
			Decoder.Params p = new Decoder.Params();
			p.setOutputChannels(OutputChannels.RIGHT);
			
			monitor.beginTask("Converting ...", 100);
			conv.convert(mMP3Path, mWavPath,mListener,p);

			// Waits for the converter's done event; an interrupt ends the wait with an error.
			synchronized (monitor) {
				while (!mDone) {
					// The 10-second timeout only rechecks the flag; the loop still ends only once
					// mDone is true.
					monitor.wait(10000);
				}
			}
		} catch(Exception ex){
			// Any failure in converting or waiting reaches the caller wrapped in
			// InvocationTargetException.
			throw new InvocationTargetException(ex);
		}
	}
}
