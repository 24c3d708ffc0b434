package com.blogspot.dordenix.underground.maps.losangeles;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Plays the host map app's part on Robolectric's device: asks the plug-in for the departures of the
 * station given as -Dstation=, then asks it to show that station's line schedule. Its name keeps
 * it out of the test run; start it with: mvn -q test -Dtest=HostExample -Dstation=4010704
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	/**
	 * The same string is both the broadcast action and the key of the extra that carries the
	 * station id.
	 */
	private static final String TT_SHOW = "com.blogspot.dordenix.underground.maps.losangeles.ttShow";

	@Test
	public void showStation() {
		final String station = System.getProperty("station", "4010704");
		final Application app = RuntimeEnvironment.getApplication();
		final Uri timetable = Uri.parse("content://" + TrainsSchedulesReceiver.AUTHORITY
				+ "/stationtimetable");
		final SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.US);

		System.out.println("Timetable of station " + station + ":");
		// The station id travels as the first selection argument; the projection and selection
		// stay null.
		try (Cursor cursor = app.getContentResolver().query(timetable, null, null,
				new String[] { station }, null)) {
			while (cursor.moveToNext()) {
				final String value = cursor.getString(0);
				// The first six rows are flags and direction names, the rest departures.
				System.out.println("  " + value + "\t" + cursor.getString(1) + (cursor.getPosition() < 6
						? "" : "\t" + hhmm.format(new Date(Long.parseLong(value)))));
			}
		} catch (RuntimeException e) {
			System.out.println("  " + e);
		}

		app.sendBroadcast(new Intent(TT_SHOW).putExtra(TT_SHOW, Long.parseLong(station)));
		// The broadcast is only queued; idling the main looper runs the receiver before the
		// started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		final Intent started = shadowOf(app).getNextStartedActivity();
		if (started != null) {
			System.out.println("Started " + started.getAction() + " of " + started.getData() + " as "
					+ started.getType() + ", flags 0x" + Integer.toHexString(started.getFlags())
					+ ", " + new File(started.getData().getPath()).length() + " bytes");
		} else {
			// When no viewer takes the PDF, the receiver reports it in a toast instead.
			System.out.println("Nothing started; latest toast: " + ShadowToast.getTextOfLatestToast());
		}
	}
}
