/*
 * Downloads a Google Drive file, named by uid and filename, to a local path on a background thread
 * and reports progress through the Callback set on Source. fetch returns true at once. The thread
 * signals start and unknown progress, creates the output's parent directories and downloads the
 * file. It then passes onFetchComplete a new FileSource for the download, or this same source
 * after deleting any partial file if the download failed. Equality rests on uid and filename only.
 */
package com.syvavio.source;

import com.syvavio.google.GoogleDriveClient;

import java.io.File;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleDriveSource extends Source {
	private static final Logger logger = LoggerFactory.getLogger(GoogleDriveSource.class);
	private String uid;
	private String filename;
	private String outputFilePath;
	private File outputFile;
	
	public GoogleDriveSource(String uid, String filename, String outputFilePath) {
		this.uid = uid;
		this.filename = filename;
		this.outputFilePath = outputFilePath;
		outputFile = new File(outputFilePath);
	}

	@Override
	public boolean fetch() {
		// Each call starts its own thread, so two calls run two downloads into the same output
		// path.
		DownloadThread downloadThread = new DownloadThread();
		downloadThread.start();
		return true;
	}
	
	public class DownloadThread extends Thread {
		@Override
		public void run() {
			GoogleDriveClient googleDriveClient = GoogleDriveClient.getInstance();
			// With no client instance the thread ends without firing any callback.
			if (googleDriveClient != null) {
				// The callback is read once here, so every event of this download goes to the same
				// listener. Because Source holds it weakly, it may already be null.
				Callback callback = getCallback();
				if (callback != null) {
					callback.onFetchStart(GoogleDriveSource.this);
					callback.onFetchProgressUpdate(GoogleDriveSource.this, PROGRESS_UNKNOWN);
				}
				// The download writes to outputFilePath, so its parent directories must exist
				// first.
				// a bare file name has no parent of its own, so the absolute path's parent is taken
				if (!outputFile.getAbsoluteFile().getParentFile().exists()) {
					outputFile.getAbsoluteFile().getParentFile().mkdirs();
				}
				boolean isTempFileDownloaded = googleDriveClient.downloadFile(uid, filename, outputFilePath);
				outputFile = new File(outputFilePath);
				Source source;
				if (isTempFileDownloaded) {
					source = new FileSource(outputFile);
				} else {
					source = GoogleDriveSource.this;
					boolean isTempFileDeleted = outputFile.delete();
					if (isTempFileDeleted == false) {
						logger.warn("Temp file delete fail");
					}
				}
				if (callback != null) {
					callback.onFetchComplete(source);
				} else {
					logger.warn("Google drive source download conplete, but callback == null");
				}
			}
		}
	}

	@Override
	public boolean delete() {
		return false;
	}

	@Override
	public boolean equals(Object that) {
		if (that == null) {
			return false;
		} else if (this == that) {
			return true;
		} else if (that instanceof GoogleDriveSource) {
			GoogleDriveSource thatGoogleDriveSource = (GoogleDriveSource)that;
			EqualsBuilder equalsBuilder = new EqualsBuilder();
			equalsBuilder
				.append(uid, thatGoogleDriveSource.uid)
				.append(filename, thatGoogleDriveSource.filename);
			return equalsBuilder.isEquals();
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(17, 31);
		hashCodeBuilder
			.append(uid)
			.append(filename);
		return hashCodeBuilder.toHashCode();
	}
}
