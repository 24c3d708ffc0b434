/*
 * Queries the timetable provider with a station ID as the sole selection argument and flattens the
 * cursor into one comma-separated string to compare with expected text. Each cursor holds six
 * header rows, with the value in column 0 and the tag in column 1. These are followed by
 * departures, with epoch milliseconds in column 0 and a direction tag, ff or fw, in column 1.
 * Expected departures switch on whether the test runs on a weekend, when the provider uses the
 * day-off timetables. The last test checks error messages for bad arguments and URIs, and the
 * provider's MIME type.
 */
package com.blogspot.dordenix.underground.maps.losangeles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The timetable job, through the provider that the manifest registers, on the shipped assets. */
@RunWith(RobolectricTestRunner.class)
public class TrainsSchedulesReceiverTest {
	private static final Uri TIMETABLE = Uri.parse("content://" + TrainsSchedulesReceiver.AUTHORITY
			+ "/stationtimetable");
	/**
	 * The header rows must carry these tags in this order; timetable() fails an assertion on any
	 * mismatch.
	 */
	private static final String[] HEADER_TAGS = { "recalc1Needed", "direction1Name",
			"direction2Name", "recalc1FromNeeded", "recalc2Needed", "recalc2FromNeeded" };

	private final ContentResolver resolver = RuntimeEnvironment.getApplication()
			.getContentResolver();
	// Saturday and Sunday take the day-off timetables.
	private final boolean dayOff = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
			|| Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;

	/** The six header values, then each departure as its tag and local hh:mm. */
	private String timetable(String stationId) {
		// Formats with the default time zone, so departures print as local 24-hour clock times.
		final SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.US);
		final List<String> rows = new ArrayList<String>();
		// Projection, selection and sort order are null; only selectionArgs[0] carries the
		// station.
		try (Cursor cursor = resolver.query(TIMETABLE, null, null, new String[] { stationId }, null)) {
			while (cursor.moveToNext()) {
				final int row = cursor.getPosition();
				if (row < HEADER_TAGS.length) {
					assertEquals(HEADER_TAGS[row], cursor.getString(1));
					rows.add(cursor.getString(0));
				} else {
					// A departure row becomes its tag and time, for example "ff 05:10".
					rows.add(cursor.getString(1) + " " + hhmm.format(new Date(cursor.getLong(0))));
				}
			}
		}
		return String.join(",", rows);
	}

	@Test
	public void stationTimetable() {
		// In every expected string the ff departures come before the fw ones, and each group runs
		// in ascending time.
		assertEquals("0,Union Station,North Hollywood,0,0,0,"
				+ (dayOff ? "ff 06:10,ff 06:30,fw 06:04,fw 06:24"
						: "ff 05:10,ff 05:22,fw 05:04,fw 05:16,fw 05:28"), timetable("4010104"));
	}

	@Test
	public void stationBeforeTheFirstListedTakesItsTimesWithRecalcFlags() {
		// Taken in tag order, the header values read recalc1Needed 1, direction1Name Union
		// Station, direction2Name North Hollywood, recalc1FromNeeded 4010102, recalc2Needed 1 and
		// recalc2FromNeeded 4010102. A station needing no recalculation, as in the test above, has
		// zeros in those places.
		assertEquals("1,Union Station,North Hollywood,4010102,1,4010102,"
				+ (dayOff ? "ff 06:14,ff 06:34,fw 06:00,fw 06:20"
						: "ff 05:14,ff 05:26,fw 05:00,fw 05:12,fw 05:24"), timetable("4010101"));
	}

	@Test
	public void lineWhoseIdsRunDown() {
		assertEquals("0,Culver City,7th St/Metro Center,0,0,0,"
				+ (dayOff ? "ff 06:15,ff 06:51,fw 06:11,fw 06:47"
						: "ff 05:15,ff 05:39,fw 05:11,fw 05:35"), timetable("4011605"));
		// A skipped station takes the times of the next listed one.
		assertEquals("1,Culver City,7th St/Metro Center,4011601,1,4011601,"
				+ (dayOff ? "ff 06:06,ff 06:42,fw 06:20,fw 06:56"
						: "ff 05:06,ff 05:30,fw 05:20,fw 05:44"), timetable("4011603"));
	}

	@Test
	public void everyNMinutesFillAndAmPmWithTwelveOClock() {
		assertEquals("0,7th St/Metro Center,Downtown Long Beach,0,0,0,"
				+ (dayOff ? "ff 06:15,ff 06:45,fw 00:35,fw 07:00,fw 07:30,fw 08:00,fw 12:40,fw 14:10"
						: "ff 05:15,ff 05:45,fw 00:05,fw 05:00,fw 05:20,fw 05:40,fw 06:00,fw 12:10,fw 13:15"),
				timetable("4010401"));
	}

	@Test
	public void orangeStationsGetSixMinutesMoreInReverse() {
		assertEquals("0,North Hollywood,Warner Center,0,0,0,"
				+ (dayOff ? "ff 06:30,ff 07:00,fw 06:08,fw 06:38"
						: "ff 05:30,ff 05:50,fw 05:08,fw 05:28"), timetable("4010704"));
		// Also a skipped station that is recalculated from one of them.
		assertEquals("1,North Hollywood,Warner Center,4010707,1,4010707,"
				+ (dayOff ? "ff 06:23,ff 06:53,fw 06:15,fw 06:45"
						: "ff 05:23,ff 05:43,fw 05:15,fw 05:35"), timetable("4010705"));
	}

	@Test
	public void otherLayoutModeAndStationsWhereTrainsDoNotStop() {
		assertEquals("0,Atlantic,Sierra Madre Villa,0,0,0,"
				+ (dayOff ? "ff 06:24,ff 06:54,fw 06:18,fw 07:18"
						: "ff 05:24,ff 05:44,fw 05:18,fw 05:48"), timetable("4010304"));
	}

	@Test
	public void invalidQueriesAndUris() {
		final Uri unknown = Uri.parse("content://" + TrainsSchedulesReceiver.AUTHORITY + "/lines");
		// Null selection arguments, a null station and a blank station all give the general
		// message. Only a non-blank, non-numeric station gets the more specific one.
		assertEquals("Invalid query params!", assertThrows(IllegalArgumentException.class,
				() -> resolver.query(TIMETABLE, null, null, null, null)).getMessage());
		assertEquals("Invalid query params!", assertThrows(IllegalArgumentException.class,
				() -> resolver.query(TIMETABLE, null, null, new String[] { null }, null)).getMessage());
		assertEquals("Invalid query params!", assertThrows(IllegalArgumentException.class,
				() -> timetable(" ")).getMessage());
		assertEquals("Invalid query params: stationId is not a number!", assertThrows(
				IllegalArgumentException.class, () -> timetable("40101x")).getMessage());
		assertEquals("Unknown URI: " + unknown, assertThrows(IllegalArgumentException.class,
				() -> resolver.query(unknown, null, null, new String[] { "4010104" }, null))
				.getMessage());

		// The provider instance is taken directly, so getType can be called on it and its
		// exception asserted.
		final ContentProvider provider = resolver
				.acquireContentProviderClient(TrainsSchedulesReceiver.AUTHORITY)
				.getLocalContentProvider();
		assertEquals("vnd.android.cursor.item/vnd.losangeles.stationtimetable",
				provider.getType(TIMETABLE));
		assertEquals("Unknown URI: " + unknown, assertThrows(IllegalArgumentException.class,
				() -> provider.getType(unknown)).getMessage());
	}
}
