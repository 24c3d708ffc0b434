/*
 * Handles a broadcast that carries a station id: it copies the schedule asset for that station's
 * line into a hidden folder on external storage, under the same name with "mp3" replaced by "pdf",
 * and then asks the system to show that file with a PDF viewer. onReceive checks the action and
 * the extra, then calls saveFileAndOpen. saveFileAndOpen gets the line from the station id,
 * prepares the folder through initHomeIfNeeded, copies the asset and hands the path to openPdf.
 * Failures are shown to the user as toasts and are not passed to the caller.
 */
package com.blogspot.dordenix.underground.maps.losangeles;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public final class ShedulesOpener extends BroadcastReceiver {
	/**
	 * Keyed by line id, which is the station id divided by 100. Filled once in the constructor and
	 * only read afterwards.
	 */
	private final Map<Long, String> linesToFile = new HashMap<Long, String>(8);

	public ShedulesOpener() {
		this.linesToFile.put(40101L, "red_ff.mp3");
		this.linesToFile.put(40102L, "purple_ff.mp3");
		this.linesToFile.put(40103L, "gold_ff.mp3");
		this.linesToFile.put(40104L, "blue_ff.mp3");
		this.linesToFile.put(40106L, "green_ff.mp3");
		this.linesToFile.put(40107L, "orange_ff.mp3");
		this.linesToFile.put(40108L, "grey_ff.mp3");
		this.linesToFile.put(40116L, "expo_ff.mp3");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Extract intent data
		String action = intent.getAction();
		// The same action string is also the extras key under which the station id travels.
		if (action.equals("com.blogspot.dordenix.underground.maps.losangeles.ttShow")) {
			final Bundle extras = intent.getExtras();
			if (extras != null) {
				long stationIdToQuery = extras
						.getLong("com.blogspot.dordenix.underground.maps.losangeles.ttShow");
				// Bundle.getLong returns 0 when the key is absent, so zero means no station was
				// sent.
				if (stationIdToQuery != 0)
					saveFileAndOpen(context, stationIdToQuery);
			}
		}
	}

	private void saveFileAndOpen(final Context context, final long stationId) {
		// Copying and opening are both skipped when there is no external storage root.
		final File extRoot = Environment.getExternalStorageDirectory();
		if (extRoot != null) {
			// The .metro24 folder must exist before the FileOutputStream below is created inside
			// it, or the copy fails with FileNotFoundException.
			initHomeIfNeeded();
			// A station whose line is not in the map has no schedule, and nothing is opened.
			final String fileName = this.linesToFile.get(stationId / 100);
			if (fileName == null)
				return;
			// replaceAll treats "mp3" as a regex and replaces every occurrence, e.g. "red_ff.mp3"
			// becomes "red_ff.pdf".
			final String filePdf = fileName.replaceAll("mp3", "pdf");
			BufferedInputStream input = null;
			BufferedOutputStream output = null;
			try {
				InputStream is = context.getAssets().open(fileName);
				input = new BufferedInputStream(is);
				// Any existing copy at the target path is overwritten.
				OutputStream os = new FileOutputStream(extRoot.getAbsolutePath() + File.separator
						+ ".metro24" + File.separator + filePdf);

				output = new BufferedOutputStream(os);
				final byte[] buf = new byte[1024];
				int numRead;
				// read returns -1 at end of asset; each chunk of up to 1024 bytes is written as
				// read.
				while ((numRead = input.read(buf, 0, buf.length)) != -1) {
					output.write(buf, 0, numRead);
				}
			} catch (final FileNotFoundException fnfe) {
				Toast.makeText(context, "File not found: " + fnfe, Toast.LENGTH_LONG).show();
			} catch (final IOException ioe) {
				Toast.makeText(context, "I/O Error: " + ioe, Toast.LENGTH_LONG).show();
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (final IOException e) {
						Toast.makeText(context, "I/O Error #2: " + e, Toast.LENGTH_LONG).show();
					}
				}
				if (output != null) {
					try {
						output.close();
					} catch (final IOException e) {
						Toast.makeText(context, "I/O Error #3: " + e, Toast.LENGTH_LONG).show();
					}
				}
			}
			// openPdf is called whether or not the copy succeeded; it acts only if the file
			// exists.
			openPdf(context, extRoot.getAbsolutePath() + File.separator + ".metro24"
					+ File.separator + filePdf);
		}
	}

	/**
	 * Creates the .metro24 folder and an empty .nomedia marker file in it, which keeps media
	 * scanners out. IOException is swallowed, so a failure here only shows up later when copying.
	 */
	private void initHomeIfNeeded() {
		try {
			String home = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ File.separator + ".metro24";
			final File metro24dir = new File(home);
			if (metro24dir.exists() || metro24dir.mkdir()) {
				final File noMedia = new File(home, ".nomedia");
				if (!noMedia.exists() || !noMedia.isFile()) {
					noMedia.createNewFile();
				}
			}
		} catch (IOException e) {
			// do nothing
		}
	}

	private void openPdf(Context context, String filePdf) {
		final File pdfFile = new File(filePdf);
		if (pdfFile.exists()) {
			// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context
			// such as a receiver.
			final Uri path = Uri.fromFile(pdfFile);
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(path, "application/pdf");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(context, "Can't find any app for open PDF file. Please install.",
						Toast.LENGTH_LONG).show();
			}
		}
	}

}
