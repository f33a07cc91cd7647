/*
 * Records mono 8 kHz AMR-NB audio to a randomly named file in the voice directory. While
 * recording, a background thread posts Handler messages every interval ms with the given what
 * code: arg1 carries the max amplitude and arg2 the elapsed ms. startRecord is followed by
 * stopRecord, which keeps a non-empty file and returns its length, or by abandonRecord, which
 * deletes the file. The isRecording flag ends the polling loop.
 */
package com.quavenia.im.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class VoiceRecorder {

	private boolean isRecording = false;
	private long startTime = 0;
	private File recordFile = null;
	private Handler handler ; 
	/**
	 * Polling period in ms between amplitude messages.
	 */
	private int interval = 300;
	private int what;
	private static final String SUFFIX = ".amr";
	private String filename = null;
	private String filepath = null;
	
	MediaRecorder recorder;
	
	
	public VoiceRecorder(Handler h, int what) {
		this.handler = h;
		this.what = what;
	}
	
	public VoiceRecorder(Handler h,int what, int interval){
		this.handler = h;
		this.what = what;
		this.interval = interval;
	}
	
	private String getFilename(){
		return UUID.randomUUID().toString() + ".amr";
	}
	
	/**
	 * When initDirs has not run, the file goes under the base directory plus basePath, and
	 * basePath is filled in if it is still null.
	 */
	private String getFilepath(Context context){
		File voiceDir = MediaDirectories.getInstance().voiceDir;
		if(voiceDir == null){
			// 未初始化目录时使用基础路径
			MediaDirectories dirs = MediaDirectories.getInstance();
			if(MediaDirectories.basePath == null){
				MediaDirectories.basePath = "/Android/data/" + context.getPackageName() + "/";
			}
			voiceDir = new File(dirs.getBaseDir(context), MediaDirectories.basePath);
		}
		// Uses the filename field, so getFilename must be assigned first, as startRecord does.
		return voiceDir + "/" + filename;
	}
	
	/**
	 * Stops, releases and deletes the current file; does nothing when no recorder exists.
	 */
	public void abandonRecord(){
		if(recorder != null){
			try {
				recorder.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			recorder.release();
			recorder = null;
			if(recordFile != null && recordFile.exists() && !recordFile.isDirectory()){
				recordFile.delete();
			}
			isRecording = false;
		}
	}
	
	public String startRecord(Context context){
		
		// Releases any earlier recorder so a second start does not leave the old one open.
		if(recorder != null){
			recorder.release();
			recorder = null;
		}
		
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setAudioChannels(1);
			recorder.setAudioSamplingRate(8000);
			recorder.setAudioEncodingBitRate(64);
			
			filename = getFilename();
			filepath = getFilepath(context);

			recordFile = new File(filepath);

			recorder.setOutputFile(recordFile.getAbsolutePath());
			
			recorder.prepare();
			// Set before start so the polling thread, created after start, sees true and enters
			// its loop.
			isRecording = true;
			recorder.start();

		} catch (IllegalStateException | IOException e) {
			e.printStackTrace();
			isRecording = false;
			recorder.release();
			recorder = null;
			recordFile = null;
			return null;
		}
		
		startTime = System.currentTimeMillis();
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					
					while(isRecording){
						android.os.Message msg = new android.os.Message();
						msg.what = what;
						// MediaRecorder reports the maximum amplitude sampled since the previous
						// call.
						msg.arg1 = recorder.getMaxAmplitude();
						msg.arg2 = (int)(System.currentTimeMillis() - startTime);
						handler.sendMessage(msg);
						SystemClock.sleep(interval);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		
		if(recordFile==null){
			Log.d("recorder", "record file is null");
		}else{
			Log.d("recorder", "path="+recordFile.getAbsolutePath());
		}
		return recordFile == null?null:recordFile.getAbsolutePath();
	}
	
	/**
	 * Returns the length in ms only when stop succeeds and the file has content. An empty file, or
	 * the file of a failed stop, is deleted and 0 is returned. Clearing isRecording first ends the
	 * polling loop.
	 */
	public int stopRecord(){
		int duration = 0;
		if(recorder != null){
			isRecording = false;
			boolean stopFailed = false;
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				e.printStackTrace();
				stopFailed = true;
			}
			recorder.release();
			recorder = null;
			if(!stopFailed && recordFile != null && recordFile.exists() && recordFile.length()>0){
				// Example: started at 1000 ms and stopped at 4500 ms gives a duration of 3500.
				duration = (int)(System.currentTimeMillis() - startTime);
			}else if(recordFile != null && recordFile.exists() && !recordFile.isDirectory()){
				recordFile.delete();
			}
		}
		Log.d("recorder", "record stop duration="+duration);
		return duration;
	}
}
