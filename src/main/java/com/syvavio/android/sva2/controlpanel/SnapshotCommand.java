/*
 * Button that saves a PNG snapshot of the current LibVLC video into the shared snapshot directory,
 * then asks the media scanner to index it. A click creates the directory if needed and builds a
 * file name from the given prefix and a timestamp. It then calls LibVLC and sends the scan
 * broadcast only when no LibVlcException occurred.
 */
package com.syvavio.android.sva2.controlpanel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.syvavio.android.sva2.R;
import com.syvavio.android.sva2.app.StorageCenter;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;

public class SnapshotCommand extends ControlPanelCommand implements ControlPanelCommand.ClickCommand {
	private static final Logger logger = LoggerFactory.getLogger(SnapshotCommand.class);

	/**
	 * Fourteen digits from year to second in the US locale, so two snapshots in the same second
	 * get the same file name.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyyMMddHHmmss", Locale.US);

	private String name;
	
	public SnapshotCommand(Activity activity, int buttonWidth, String name) {
		super(activity, buttonWidth);
		this.name = name;
	}
	
	@Override
	public void onClick() {
		// Runs first so the directory exists before LibVLC writes into it.
		checkDownloadFolder();
		File snapshotFile = takeSnapshot();
		if (snapshotFile != null) {
			scanSnapshot(snapshotFile);
		}
	}
	
	private void checkDownloadFolder() {
		File snapshotDir = StorageCenter.getDefault().SNAPSHOT_DIR;
		if (!snapshotDir.exists()) {
			snapshotDir.mkdirs();
		}
	}
	
	private File takeSnapshot() {
		File file = null;
		try {
			Date now = new Date();
			// With a name of cam1 this is cam1_, then the 14-digit timestamp, then .png.
			String filename = name + "_" + DATE_FORMAT.format(now) + ".png";
			file = new File(StorageCenter.getDefault().SNAPSHOT_DIR, filename);
			LibVLC libVLC = LibVLC.getInstance();
			libVLC.snapshot(file.getPath());
			logger.info("Take a snapshot and save to {}", file.getPath());
		} catch (LibVlcException e) {
			logger.error("Take snapshot failed");
			// Null tells onClick to skip the media scan.
			file = null;
		}
		return file;
	}
	
	private void scanSnapshot(File snapshotFile) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(snapshotFile);
		mediaScanIntent.setData(contentUri);
		// The broadcast is skipped if no activity was given.
		if (activity != null) {
			activity.sendBroadcast(mediaScanIntent);
		}
	}

	@Override
	public int getIcon() {
		return R.drawable.button_command_snapshot;
	}

	@Override
	public int getTitle() {
		return R.string.snapshot;
	}

	@Override
	public void setEnable(boolean isEnable) {
	}

	@Override
	public void updateUiStatus() {
	}

	@Override
	public void initOnclick(View layout) {
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				SnapshotCommand.this.onClick();
				

			}
		});
	}

}
