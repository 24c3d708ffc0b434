/*
 * Drives the schedule job end to end: it broadcasts the show action with a station ID as a long
 * extra, keyed by the action string itself, and drains the main looper. It then checks the files
 * written to external storage and the activity Robolectric recorded as started.
 */
package com.blogspot.dordenix.underground.maps.losangeles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/** The schedule job, through the receiver that the manifest registers, on the shipped assets. */
@RunWith(RobolectricTestRunner.class)
public class ShedulesOpenerTest {
	private static final String TT_SHOW = "com.blogspot.dordenix.underground.maps.losangeles.ttShow";

	private final Application app = RuntimeEnvironment.getApplication();

	private void show(long stationId) {
		app.sendBroadcast(new Intent(TT_SHOW).putExtra(TT_SHOW, stationId));
		// Robolectric queues the broadcast on the paused main looper. Without idling, the receiver
		// would not have run before the assertions read files or started activities.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void copiesTheLinesPdfAndAsksAViewerToShowIt() throws IOException {
		show(4010704L);

		final File pdf = new File(Environment.getExternalStorageDirectory(), ".metro24/orange_ff.pdf");
		try (InputStream asset = app.getAssets().open("orange_ff.mp3")) {
			// The copied PDF must match the bundled asset byte for byte.
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(pdf.toPath()));
		}
		// A .nomedia file beside the copy keeps Android's media scanner out of the folder.
		assertTrue(new File(pdf.getParentFile(), ".nomedia").isFile());
		final Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(pdf), view.getData());
		assertEquals("application/pdf", view.getType());
		// The intent must carry exactly NEW_TASK, with no other flag. Android needs it to start an
		// activity from a receiver's context.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, view.getFlags());
	}

	@Test
	public void opensNothingForNoStationOrUnknownLineAndTellsWhenNoAppShowsPdf() {
		show(0L);
		assertNull(shadowOf(app).getNextStartedActivity());
		// For station 0 the job stops before the folder is even created.
		assertFalse(new File(Environment.getExternalStorageDirectory(), ".metro24").exists());
		show(4019901L);
		assertNull(shadowOf(app).getNextStartedActivity());

		// From here on, startActivity fails when no activity resolves the intent. The PDF view
		// request then finds no handler, and the job must show the toast instead.
		shadowOf(app).checkActivities(true);
		show(4010101L);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("Can't find any app for open PDF file. Please install.",
				ShadowToast.getTextOfLatestToast());
	}
}
