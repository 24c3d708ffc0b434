/*
 * A read-only content provider that returns, for one station, today's departure times in both
 * directions of its line, parsed from a per-line text asset. query validates the station id and
 * picks workday or weekend. It resets the shared recalc fields and calls getSchedules twice, first
 * for the reverse direction and then for the forward one. Each call parses the asset and, as a
 * side effect, sets one direction's name and recalc fields. query then builds a two-column cursor:
 * six header rows holding those fields, followed by one row per time. insert, delete and update
 * change nothing.
 */
package com.blogspot.dordenix.underground.maps.losangeles;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TrainsSchedulesReceiver extends ContentProvider {
	/**
	 * The authority for this application's {@link ContentProvider}.
	 */
	public static final String AUTHORITY = "com.blogspot.dordenix.underground.maps.losangeles.TrainsSchedulesReceiver";
	/**
	 * Queries go to CONTENT_URI plus "/stationtimetable"; see sUriMatcher.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	private static final String CONTENT_TYPE_TIMETABLE_FOR_STATION = "vnd.android.cursor.item/vnd.losangeles.stationtimetable";

	private static final int GET_TIMETABLE_FOR_STATION = 1;

	/**
	 * Runs of CR/LF count as one break, so blank lines do not take up array indexes.
	 */
	private static final Pattern NEXT_LINE_PATTERN = Pattern.compile("[\\r\\n]+");
	private static final Pattern STATION_ID_SEPARATOR_PATTERN = Pattern.compile("[,]");
	/**
	 * One or two digits before a colon, e.g. "5:42A" gives "5".
	 */
	private static final Pattern HOURS_PATTERN = Pattern.compile("\\d{1,2}(?=:)");
	/**
	 * One or two digits after a colon, e.g. "5:42A" gives "42".
	 */
	private static final Pattern MINUTES_PATTERN = Pattern.compile("(?<=:)\\d{1,2}");
	/**
	 * Digits inside "(+nn)", e.g. "6:00A(+15)" gives "15".
	 */
	private static final Pattern MORE_TIMES_UNTIL_PATTERN = Pattern.compile("(?<=\\(\\+)\\d{1,2}(?=\\))");

	private static final UriMatcher sUriMatcher;
	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// Only this path matches; any other Uri makes query and getType throw.
		sUriMatcher.addURI(AUTHORITY, "stationtimetable", GET_TIMETABLE_FOR_STATION);
	}

	/**
	 * These fields are filled as a side effect of getSchedules and read back by query, so the two
	 * getSchedules calls must come before the rows are built. Each query starts them afresh, and
	 * queries run one at a time.
	 */
	private boolean recalc1Needed = false;
	private boolean recalc2Needed = false;
	/**
	 * The reverse pass (isFfDirection false) sets direction1Name and the recalc1 fields; the
	 * forward pass sets direction2Name and the recalc2 fields.
	 */
	private String direction1Name = null;
	private String direction2Name = null;
	private Long recalc1FromNeeded = null;
	private Long recalc2FromNeeded = null;

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * selectionArgs[0] must be the station id in decimal. projection, selection and sortOrder are
	 * ignored.
	 */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		final int match = sUriMatcher.match(uri);
		switch (match) {
		case GET_TIMETABLE_FOR_STATION:
			if (selectionArgs == null || selectionArgs[0] == null
					|| selectionArgs[0].trim().length() == 0) {
				throw new IllegalArgumentException("Invalid query params!");
			}
			long stId;
			try {
				stId = Long.valueOf(selectionArgs[0]);
			} catch (NumberFormatException nfe) {
				throw new IllegalArgumentException(
						"Invalid query params: stationId is not a number!", nfe);
			}

			// Uses the device's current day: Saturday and Sunday take the weekend tables.
			final boolean isDayOff = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
					|| (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
			recalc1Needed = recalc2Needed = false;
			recalc1FromNeeded = recalc2FromNeeded = null;
			final List<Date> timetables = getSchedules(stId, false, !isDayOff);
			final List<Date> timetables2 = getSchedules(stId, true, !isDayOff);
			// getSchedules returns null only when the line asset cannot be read.
			if (timetables == null || timetables2 == null) {
				throw new IllegalStateException("Can't get timetables for station with id = "
						+ stId);
			}

			final String[] columns = { "Schedules", "Direction" };
			final MatrixCursor result = new MatrixCursor(columns);
			// Header rows come in this fixed order, with the value in "Schedules" and the field
			// name in "Direction". A null recalc-from value is written as "0".
			result.addRow(new Object[] { recalc1Needed ? "1" : "0", "recalc1Needed" });
			result.addRow(new Object[] { direction1Name, "direction1Name" });
			result.addRow(new Object[] { direction2Name, "direction2Name" });
			result.addRow(new Object[] { recalc1FromNeeded == null ? "0"
					: recalc1FromNeeded.toString(), "recalc1FromNeeded" });
			result.addRow(new Object[] { recalc2Needed ? "1" : "0", "recalc2Needed" });
			result.addRow(new Object[] { recalc2FromNeeded == null ? "0"
					: recalc2FromNeeded.toString(), "recalc2FromNeeded" });

			// Times are epoch milliseconds as strings. Times from the first (reverse) pass are
			// tagged "ff" and those from the second (forward) pass "fw".
			for (final Date t : timetables) {
				final Object[] row = { String.valueOf(t.getTime()), "ff" };
				result.addRow(row);
			}
			for (final Date t : timetables2) {
				final Object[] row = { String.valueOf(t.getTime()), "fw" };
				result.addRow(row);
			}
			return result;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri.toString());
		}
	}

	@Override
	public String getType(Uri uri) {
		final int match = sUriMatcher.match(uri);
		switch (match) {
		case GET_TIMETABLE_FOR_STATION:
			return CONTENT_TYPE_TIMETABLE_FOR_STATION;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri.toString());
		}
	}

	/**
	 * Insert, delete and update do nothing and report nothing changed.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	private List<Date> getSchedules(long stationId, boolean isFfDirection, boolean isWorkDay) {
		// E.g. station 4010704 / 100 = 40107, which selects "orange_ff.txt". Any id not listed,
		// including 40101, falls back to "red_ff.txt".
		final long lineId = stationId / 100;
		String lineFileName = null;
		if (lineId == 40104L)
			lineFileName = "blue_ff.txt";
		else if (lineId == 40103L)
			lineFileName = "gold_ff.txt";
		else if (lineId == 40106L)
			lineFileName = "green_ff.txt";
		else if (lineId == 40108L)
			lineFileName = "grey_ff.txt";
		else if (lineId == 40107L)
			lineFileName = "orange_ff.txt";
		else if (lineId == 40102L)
			lineFileName = "purple_ff.txt";
		else if (lineId == 40116L)
			lineFileName = "expo_ff.txt";
		else
			// any other line
			lineFileName = "red_ff.txt";

		final AssetManager assetMgr = getContext().getAssets();

		InputStream is = null;
		String rawSchedules;
		try {
			is = assetMgr.open(lineFileName);
			final Writer writer = new StringWriter();
			char[] buffer = new char[1024];
			Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			int n;
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
			rawSchedules = writer.toString();
		} catch (UnsupportedEncodingException e) {
			// A null return makes query throw IllegalStateException.
			return null;
		} catch (IOException e) {
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		final String[] rawScheduleLine = NEXT_LINE_PATTERN.split(rawSchedules);

		// find number of needed schedule
		final String[] scheduledStationsStr = STATION_ID_SEPARATOR_PATTERN
				.split(rawScheduleLine[1]);
		// Walks the ids in order and stops at the station's own column. If the station is not
		// listed, it stops at the first id beyond it in list order and marks a recalc from that
		// id. E.g. ascending ids 4010701,4010703 with station 4010702 stop at column 1, recalc
		// from 4010703.
		int neededScheduleColumn = 0;
		boolean isAsc = true;
		boolean isSheduleNeddToBeRecalced = false;
		long recalcedDownFromId = 0;
		long s1Long = Long.valueOf(scheduledStationsStr[0]);
		long s2Long = Long.valueOf(scheduledStationsStr[1]);
		for (String s : scheduledStationsStr) {
			// The first two ids decide, on the first pass only, whether the list counts up or
			// down.
			if (neededScheduleColumn == 0 && s1Long > s2Long) {
				isAsc = false;
			}
			if (stationId == Long.valueOf(s)) {
				break;
			} else if (isAsc && stationId < Long.valueOf(s) || !isAsc //
					&& stationId > Long.valueOf(s)) {
				isSheduleNeddToBeRecalced = true;
				recalcedDownFromId = Long.valueOf(s);
				break;
			}
			neededScheduleColumn++;
		}

		// find lines with needed schedule
		final int[] sheduleStartLine = new int[4];
		final int[] sheduleEndLine = new int[4];
		int i, curSched;
		i = curSched = 0;
		final String schedulesLayoutMode = rawScheduleLine[0]; // e.g. rrww
		for (String s : rawScheduleLine) {
			if (s.startsWith(">>>>|")) {
				sheduleStartLine[curSched] = i + 1;
			}
			if (s.startsWith("|<<<<")) {
				sheduleEndLine[curSched] = i - 1;
				curSched++;
			}
			i++;
		}

		// The column count sits on the first block's marker line, between the first space and the
		// first comma; e.g. ">>>>| 7,Name," gives 7.
		final String strColumnsNumberTmp = rawScheduleLine[sheduleStartLine[0] - 1];
		final int startCut = strColumnsNumberTmp.indexOf(' ');
		final int endCut = strColumnsNumberTmp.indexOf(',');
		// number of time columns
		final int columnsNumber = Integer.valueOf(strColumnsNumberTmp.substring(startCut + 1,
				endCut));

		// find our schedule position in txt
		int ourSheduleNumber; // number of needed schedule (0..3)
		// With "rrww", blocks run forward-workday, forward-weekend, reverse-workday,
		// reverse-weekend. Other layouts run forward-workday, reverse-workday, forward-weekend,
		// reverse-weekend. The reverse direction mirrors the column: with 7 columns, column 1
		// becomes 7 - 1 - 1 = 5.
		if ("rrww".equals(schedulesLayoutMode)) {
			if (isFfDirection && isWorkDay) {
				ourSheduleNumber = 0;
			} else if (isFfDirection && !isWorkDay) {
				ourSheduleNumber = 1;
			} else if (!isFfDirection && isWorkDay) {
				ourSheduleNumber = 2;
				neededScheduleColumn = columnsNumber - neededScheduleColumn - 1;
			} else {
				ourSheduleNumber = 3;
				neededScheduleColumn = columnsNumber - neededScheduleColumn - 1;
			}
		} else { // any other layout
			if (isFfDirection && isWorkDay) {
				ourSheduleNumber = 0;
			} else if (isFfDirection && !isWorkDay) {
				ourSheduleNumber = 2;
			} else if (!isFfDirection && isWorkDay) {
				ourSheduleNumber = 1;
				neededScheduleColumn = columnsNumber - neededScheduleColumn - 1;
			} else {
				ourSheduleNumber = 3;
				neededScheduleColumn = columnsNumber - neededScheduleColumn - 1;
			}
		}

		final int ourSchedStartLine = sheduleStartLine[ourSheduleNumber];
		final int ourSchedEndLine = sheduleEndLine[ourSheduleNumber];

		// The chosen block's marker line; the text between its first and last comma is the
		// direction name.
		final String dataLine = rawScheduleLine[ourSchedStartLine - 1];
		final int startData = dataLine.indexOf(',');
		final int endData = dataLine.lastIndexOf(',');

		if (isFfDirection)
			direction2Name = dataLine.substring(startData + 1, endData);
		else
			direction1Name = dataLine.substring(startData + 1, endData);

		final List<Date> rv = new ArrayList<Date>();
		boolean isPm = false;
		int colNum = 0;
		int addMins = -1;
		// colNum cycles 0..columnsNumber-1 in step with the lines, so only lines in the needed
		// column are parsed.
		for (int j = ourSchedStartLine; j <= ourSchedEndLine; j++) {
			if (colNum == neededScheduleColumn) {
				String strTime = rawScheduleLine[j];

				boolean skipUntil = false;
				// "(+nn)" means trains every nn minutes until the next listed time
				final Matcher untilMather = MORE_TIMES_UNTIL_PATTERN.matcher(strTime);
				// A "(+nn)" time opens a headway interval: the minutes are kept, the suffix is
				// stripped, and the next parsed time closes it.
				if (untilMather.find()) {
					addMins = Integer.valueOf(untilMather.group());
					strTime = strTime.substring(0, strTime.indexOf('('));
					skipUntil = true;
				}

				// A trailing A or P sets the meridian. A time with no suffix inherits it from
				// earlier lines.
				if (strTime.length() > 0 && strTime.charAt(strTime.length() - 1) == 'A') {
					isPm = false;
				}
				if (strTime.length() > 0 && strTime.charAt(strTime.length() - 1) == 'P') {
					isPm = true;
				}

				final Matcher hourMather = HOURS_PATTERN.matcher(strTime);
				final Matcher minuteMather = MINUTES_PATTERN.matcher(strTime);

				if (hourMather.find() && minuteMather.find()) {
					final String h = hourMather.group();
					final String m = minuteMather.group();
					int hour = Integer.valueOf(h);
					// 12 maps to 0, so 12:05A becomes 00:05 and 12:05P becomes 12:05 once 12 is
					// added.
					if (hour == 12) {
						hour = 0;
					}
					final int minute = Integer.valueOf(m);
					// The time is placed on today's date, with seconds and milliseconds set to
					// zero.
					final Calendar cal = Calendar.getInstance();
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					if (isPm)
						hour += 12;
					cal.set(Calendar.HOUR_OF_DAY, hour);
					cal.set(Calendar.MINUTE, minute);
					// For these stations, add 6 minutes to the reverse direction schedule
					if (!isFfDirection
							&& (stationId == 4010704L //
									|| stationId == 4010707L //
									|| stationId == 4010710L //
							|| isSheduleNeddToBeRecalced && // 
									(recalcedDownFromId == 4010704L //
											|| recalcedDownFromId == 4010707L //
									|| recalcedDownFromId == 4010710L))) {
						// The 6 minutes also apply when the column was chosen from one of these
						// ids.
						cal.add(Calendar.MINUTE, 6);
					}
					final Date timeRv = cal.getTime();

					// Rewritten for every parsed time; if no time parses, the values reset in
					// query stay.
					if (isSheduleNeddToBeRecalced) {
						if (isFfDirection) {
							recalc2Needed = true;
							recalc2FromNeeded = recalcedDownFromId;
						} else {
							recalc1Needed = true;
							recalc1FromNeeded = recalcedDownFromId;
						}
					} else { // !isSheduleNeddToBeRecalced
						if (isFfDirection) {
							recalc2Needed = false;
							recalc2FromNeeded = 0L;
						} else {
							recalc1Needed = false;
							recalc1FromNeeded = 0L;
						}
					}
					rv.add(timeRv);
					// The time after a "(+nn)" entry replaces the pair with a series from start to
					// end in nn-minute steps. E.g. 6:00A(+15) then 7:00A gives 6:00, 6:15, 6:30,
					// 6:45, 7:00.
					if (addMins != -1 && skipUntil == false) {
						Date prevTime = rv.get(rv.size() - 2);
						final Date curTime = rv.get(rv.size() - 1);
						rv.remove(rv.size() - 1);
						rv.remove(rv.size() - 1);
						while (prevTime.before(curTime)) {
							rv.add(prevTime);
							final Calendar tmp = Calendar.getInstance();
							tmp.setTime(prevTime);
							tmp.add(Calendar.MINUTE, addMins);
							// isPm follows the last computed step, which affects the following
							// times that have no suffix.
							if (tmp.get(Calendar.AM_PM) != Calendar.AM) {
								isPm = true;
							} else {
								isPm = false;
							}
							prevTime = tmp.getTime();
						}
						rv.add(curTime);
						addMins = -1;
					}
				}
			}
			if (++colNum == columnsNumber) {
				colNum = 0;
			}
		}
		// Times stay in file order; an empty list is returned when nothing in the column parses.
		return rv;
	}

}
