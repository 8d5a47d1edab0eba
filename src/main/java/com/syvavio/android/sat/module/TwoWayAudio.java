/*
 * Streams microphone audio, 8000 Hz mono 16-bit PCM, to a TCP server at ip:port from a background
 * thread that the constructor starts. Each chunk read is converted to μ-law at half its byte count
 * and sent as a text header "audio,<count>\r\n", then the payload, then "\r\n". While disabled,
 * the same framing carries silence, so the stream never pauses. stop() ends the loop, after which
 * the recorder and socket are released. A lock on the class lets only one instance stream at a
 * time; any others wait.
 */
package com.syvavio.android.sat.module;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class TwoWayAudio {
	
	/**
	 * Static, so it is shared by all instances; the class lock around the thread body keeps two
	 * threads from using it at once.
	 */
	private static AudioRecord recorder;
	private int sampleRate = 8000; // Hz
	private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	Socket socket;
	/**
	 * Volatile because caller threads write these flags and the streaming thread reads them on
	 * each loop pass.
	 */
	volatile boolean isEnable = false;
	volatile boolean isTerminate = false;
	String ip;
	String port;
	
	public TwoWayAudio(String ip, String port,boolean isEnable) {
		this.ip = ip;
		this.port = port;
		this.isEnable = isEnable;
		startStreaming();
	}
	
	/**
	 * Only switches between microphone audio and silence; the connection and the recorder stay
	 * open.
	 */
	public void setEnable(boolean isEnable) {
		this.isEnable = isEnable;
	}
	
	/**
	 * Only sets a flag. The thread sees it after the current read and the 100 ms sleep, or between
	 * connection retries.
	 */
	public void stop(){
		isTerminate = true;
	}
		
	private void startStreaming() {		
	
		Thread streamThread = new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized(TwoWayAudio.class) {
					if (connectSocket(ip, port)) {
						OutputStream os = null;
						try {
							os = socket.getOutputStream();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						// create an audiorecord object
						int minBufSize = AudioRecord.getMinBufferSize(
								sampleRate, channelConfig, audioFormat);
		
						// 320 * 50 = 16000 bytes, which is one second of 8000 Hz 16-bit mono audio
						// (8000 samples * 2 bytes).
						if (minBufSize < 320* 50){
							minBufSize = 320 * 50;
						}
						byte[] buffer = new byte[minBufSize];
						// readSize is at most minBufSize, so the header plus readSize/2 payload
						// bytes fit in this buffer.
						byte[] outBuffer = new byte[minBufSize];
						
						byte[] zeroBuffer = new byte[minBufSize];
						for (int i = 0 ; i < minBufSize; i ++){
							zeroBuffer[i] = 0;
						}
		
						Log.d("VoiceSender", "Buffer created of size " + minBufSize);
						recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
								sampleRate, channelConfig, audioFormat, minBufSize);
		
						Log.d("VoiceSender", "Recorder initialized");
						recorder.startRecording();
						while (!isTerminate) {
							// gets the voice output from microphone to byte format
							int readSize = recorder.read(buffer, 0, buffer.length);
							if (isEnable){									
								if (readSize > 0){
									// The count is readSize/2, the number of 16-bit samples, which
									// equals the payload byte count. Example: readSize 16000 gives
									// "audio,8000\r\n" (12 bytes) followed by 8000 bytes.
									String command = "audio," + Integer.toString(readSize/2) + "\r\n";	
									int headerLength = command.getBytes().length;
									System.arraycopy(command.getBytes(), 0, outBuffer, 0, headerLength);
									
									// The payload is written right after the header in outBuffer,
									// so both go out in one write.
									TConversionTool.pcm162ulaw(buffer, 0, outBuffer, headerLength, readSize/2, false);
										
									try {
										os.write(outBuffer, 0, readSize/2 + headerLength);
										os.write("\r\n".getBytes());
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}else{
								if (readSize > 0){								
									// while muted, send silence instead of the recorded audio
									TConversionTool.pcm162ulaw(zeroBuffer, 0, outBuffer, 0, readSize/2, false);
													
									try {								
										// The header is written separately here, because the
										// silent payload starts at offset 0 of outBuffer.
										os.write(("audio," + readSize/2 + "\r\n").getBytes());														
										os.write(outBuffer, 0, readSize/2);
										os.write("\r\n".getBytes());														
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
							
							try {
								// Pauses 100 ms between reads; stop() is checked again after this
								// pause.
								Thread.sleep(100);
							} catch (InterruptedException ie) {

							}
						}
						
						if (os != null){
							try {
								os.close();
							} catch (IOException e) {
							}
						}
						dispose();
					}							
				}
			}
		});
		
		// starts the thread
		streamThread.start();
	}
	
	/**
	 * Makes up to 10 attempts, each with a 10 s connect timeout and a 3 s pause after a failure.
	 * It returns false if all attempts fail or stop() is called. An existing socket in the field
	 * is reused rather than replaced.
	 */
	private boolean connectSocket(String ip, String port){
		int maxAttempts = 10;
		boolean isConnected = false;
		int count = 0;
		while(count < maxAttempts && !isTerminate){				
			if (socket == null){
				socket = new Socket();
				SocketAddress socketAddr = new InetSocketAddress(ip, Integer.parseInt(port));
				try {
					socket.connect(socketAddr, 10000);					
				} catch (IOException e) {
					e.printStackTrace();
					socket = null;
				}
			}
			if (socket != null){
				if (socket.isConnected()){
					isConnected = true;
					break;
				}else {
					count ++;
					try {
						Thread.sleep(3000);					
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}else{
				count ++;
				try {
					Thread.sleep(3000);					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}			
		}
		
		return isConnected;
	}	
	
	/**
	 * Clears both fields after releasing them, so the next connectSocket creates a fresh socket.
	 */
	private void dispose(){
		recorder.release();
		recorder = null;
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		socket = null;		
	}
}
