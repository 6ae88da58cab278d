/*
 * Runs a command through cmd.exe in a work directory and talks to it line by line. start launches
 * the process on its own thread, and an IOThread reads its merged output and error streams. A line
 * starting with the prompt marks the process ready, lines starting with "*" go to the
 * CommandHandler as asynchronous, and all others go as synchronous. send writes a command only
 * after a prompt was seen; readiness is guarded by the object's lock and cleared when the process
 * ends.
 */
package com.smarthome.chime;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

public class Command {
	private static final String PROMPT = "chime>";
	private static final String SYNC = "+";
	private static final String ASYNC = "*";

	private String mCmd = null;
	private CommandHandler mHandler= null;
	private boolean mReady = false;
	private OutputStream mOS = null;
	private PrintWriter mWriter =null;
	private String mWorkSpaceDir = null;
	
	public Command(String cmd, CommandHandler handler, String dir) {
		this.mCmd = cmd;
		this.mHandler = handler;
		mWorkSpaceDir = dir;
	}
	
	synchronized 
	void setReady(boolean ready){
		this.mReady = ready;
	}
	
	synchronized 
	boolean isReady() {
		return mReady;
	}

	
	public synchronized
	void send(String cmd){
		// Before the first prompt, after the process ended, or for a null command, the handler
		// gets "-" plus the command and ":not ready" as a synchronous line instead.
		if (!mReady || cmd == null || mWriter == null) {
			mHandler.handle(true, "-"+cmd+":not ready");
			return ;
		}
		// Commands end with CR LF, and flush pushes each one to the process at once.
		mWriter.print(cmd+"\r\n");
		mWriter.flush();
	}
	
	
    class IOThread extends Thread {
		InputStream mIS = null;
		public IOThread(InputStream is) {
			mIS = is;
		}

		@Override
		public void run() {
			try{
				BufferedReader br = new BufferedReader(new InputStreamReader(mIS));

				String line = null;
				while ((line = br.readLine())!= null) {
					// Prompt lines only set readiness and are never passed to the handler.
					if (line.startsWith(PROMPT)) {
						setReady(true);
						continue;
					}

					if (line.startsWith(ASYNC)) {
						mHandler.handle(false, line);
					} else {
						mHandler.handle(true, line);
					}
				}
				br.close();
			} catch (IOException ioex) {
				ioex.printStackTrace();
			}

		}

	}

	public void start() {
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					System.out.println("staring "+mCmd);
                    String cmd[] = {"cmd.exe","start", "/c", mCmd};
					ProcessBuilder pb = new ProcessBuilder(cmd);
					pb.directory(new File(mWorkSpaceDir));
					// Error output is merged into the input stream, so the one IOThread sees both.
					pb.redirectErrorStream(true);
					System.out.println("pb "+pb.hashCode());
					Process p = pb.start();
					
					System.out.println("p "+p.toString());
					mOS = p.getOutputStream();
					mWriter = new PrintWriter(mOS);
					mWriter.println("\r\n");

					InputStream is = p.getInputStream();
					IOThread iot = new IOThread(is);
					iot.start();

					int ex = p.waitFor();
					// Once its output is read to the end, the ended process takes no more commands:
					// send then reports them as not ready.
					iot.join();
					setReady(false);
					mWriter.close();
                    
					System.out.println("p exit "+ex);
				} catch (Exception ex) {
					ex.printStackTrace();
					// A failure to start or wait is reported like a refused command, as "-" plus
					// the command and the exception.
					mHandler.handle(true, "-" + mCmd + ":" + ex);
				}

			}
		};
		t.start();
    }

}
