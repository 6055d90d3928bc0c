/*
 * Runs logcat in a child process and reads its output line by line. A crash marker, or a line
 * naming one of two watched classes, opens a capture window; once the window holds a fixed number
 * of lines, they are written to a new timestamped file. Another thread ends the loop by calling
 * setShouldStop, which the loop checks before each read.
 */
package com.bridenix.service;

import com.bridenix.httprequest.HttpRequests;
import com.bridenix.service.impl.ISipLicenseServiceImpl;
import com.bridenix.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Watches logcat and, once an error line shows up, writes the following lines to a log file.
 */
public class BugDetectorWorker extends Thread {
	public static final String CALL_LOG = "CALL_LOG";
	public static final String CONNECTIVITY_LOG = "CONNECTIVITY_LOG";
	
	/**
	 * Volatile so a stop request set from another thread is seen by the reading loop.
	 */
	private volatile boolean shouldStop = false;

	/**
	 * Window size: the trigger line counts as the first, so a trigger plus the next 899 lines
	 * makes one file.
	 */
	private static final int NUMBER_OF_LINES_TO_LOG = 900;
	
	public void run(){
		
		File logsDir = new File("/mnt/sdcard/ShellsafeLogs/");
		if (!logsDir.exists()){
			logsDir.mkdirs();
		}
		Process process = null;
		try {
			process = Runtime.getRuntime().exec("logcat");
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String recordedLines = "";
			String line;
			File file;
			int cnt = 0;
			boolean recordLog = false;
			while (!isShouldStop() && (line = reader.readLine()) != null) {
				// start recording on a crash line or a line from the watched classes
				if (line.contains("Fatal signal 11") || 
						line.contains("FATAL EXCEPTION:") || 
						line.contains("has died") ||
						line.contains("signal 11") ||
						line.contains(HttpRequests.class.getName()) ||
						line.contains(ISipLicenseServiceImpl.class.getName())){
					// A trigger inside an already open window does not restart it, so the count
					// keeps running from the first trigger.
					if (!recordLog){
						recordedLines = "";
						cnt = 0;
						recordLog = true;
					}
				}
				if (recordLog){
					recordedLines = recordedLines + line + "\n";
					cnt++;
					if (cnt < NUMBER_OF_LINES_TO_LOG){
						continue;
					}
					String fileName = "/mnt/sdcard/ShellsafeLogs/" + 
							"ERROR(" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date()) + ").log";
					
					file = new File(fileName);
					
					FileOutputStream out = new FileOutputStream(file);
					try {
						out.write(recordedLines.getBytes());
						out.flush();
					} finally {
						out.close();
					}
					recordedLines = "";
					cnt = 0;
					recordLog = false;
				}
			}
		} catch (Exception e) {
			Log.e(getClass().getName(), "run Exception:" + e.getMessage());
		} finally {
			// ends logcat and closes the stream the reader reads
			if (process != null){
				process.destroy();
			}
		}
	}
	
	public boolean isShouldStop() {
		return shouldStop;
	}

	public void setShouldStop(boolean shouldStop) {
		this.shouldStop = shouldStop;
	}

}
