/*
 * Checks date arithmetic, timestamp parsing and relative day names, then the hashed cache path and
 * directory cleanup, then the last-in-first-out blocking queue, both on its own and as a thread
 * pool's work queue. Each test boots the app host and takes the Robolectric application as
 * context, which the relative-day methods use for their words. Expected weekday and month texts
 * are built with the same formatters the code uses, so they do not depend on a fixed calendar
 * date. The time zone check changes the process-wide default zone and puts it back in a finally
 * block, so later tests see the zone they started with.
 */
package com.ralvodor.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralvodor.fitnessflow.AppHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Dates and times, hashed file paths and the last-in-first-out queue. */
@RunWith(RobolectricTestRunner.class)
public class DateUtilTest {
	private Context mContext;

	@Before
	public void setUp() {
		AppHost.boot();
		mContext = RuntimeEnvironment.getApplication();
	}

	/**
	 * Month is zero-based, so day(2000, 4, 1) is 1 May 2000 at 09:00. clear() first zeroes every
	 * field, milliseconds included, so two calls with the same arguments give equal instants.
	 */
	private static Calendar day(int year, int month, int date) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, date, 9, 0);
		return c;
	}

	@Test
	public void yearsAndDaysBetween() {
		// Only whole years count. From 1 May 2000, 1 June 2010 still gives 10, and 30 April 2010
		// gives 9 because the tenth anniversary has not come yet. The same day gives 0, and the
		// dates in reverse order give -1.
		assertEquals(10, DateUtil.computeYearsBetween(day(2000, 4, 1), day(2010, 4, 1)));
		assertEquals(10, DateUtil.computeYearsBetween(day(2000, 4, 1), day(2010, 5, 1)));
		assertEquals(9, DateUtil.computeYearsBetween(day(2000, 4, 1), day(2010, 3, 30)));
		assertEquals(0, DateUtil.computeYearsBetween(day(2000, 4, 1), day(2000, 4, 1)));
		assertEquals(-1, DateUtil.computeYearsBetween(day(2001, 4, 1), day(2000, 4, 1)));

		Calendar later = day(2014, 0, 2);
		later.add(Calendar.HOUR, 1);
		// Jan 1 to Jan 2, both at 09:00, is exactly one day. Adding an hour to the later date
		// makes the result 2, so a part day past the whole days counts as another day.
		assertEquals(1, DateUtil.computeDaysBetween(day(2014, 0, 1), day(2014, 0, 2)));
		assertEquals(2, DateUtil.computeDaysBetween(day(2014, 0, 1), later));
	}

	@Test
	public void timestampsAndRelativeDays() throws Exception {
		Date d = DateUtil.parseJSONTimestamp("2014-05-01T18:30:00Z");
		assertEquals(java.time.Instant.parse("2014-05-01T18:30:00Z").toEpochMilli(), d.getTime());
		// A "Z" timestamp parses to the same instant as java.time and formats back to the
		// identical GMT string. The JSON reader gives null for a "+01:00" offset.
		assertEquals("2014-05-01T18:30:00Z", DateUtil.formatGmtDateTime(d));
		assertEquals(null, DateUtil.parseDateFromJson(new org.json.JSONObject("{\"at\":\"2014-05-01T18:30:00+01:00\"}"), "at"));

		Date now = new Date();
		// The boolean picks the capitalised form ("Today", "Yesterday") or the lower-case one
		// ("tomorrow").
		assertEquals("Today", DateUtil.getRelativeDayName(mContext, now, 0, true));
		assertEquals("tomorrow", DateUtil.getRelativeDayName(mContext, now, 1, false));
		assertEquals("Yesterday", DateUtil.getRelativeDayName(mContext, now, -1, true));
		Calendar in3 = Calendar.getInstance();
		in3.add(Calendar.DAY_OF_YEAR, 3);
		// Three days ahead reads "This" plus the weekday, and three days back with false reads
		// "last" plus the weekday. Twenty days out falls back to month and day.
		assertEquals("This " + DateUtil.formatFullDayName(in3.getTime()), DateUtil.getRelativeDayName(mContext, now, 3, true));
		Calendar ago3 = Calendar.getInstance();
		ago3.add(Calendar.DAY_OF_YEAR, -3);
		assertEquals("last " + DateUtil.formatFullDayName(ago3.getTime()), DateUtil.getRelativeDayName(mContext, now, -3, false));
		Calendar in20 = Calendar.getInstance();
		in20.add(Calendar.DAY_OF_YEAR, 20);
		assertEquals(DateUtil.formatMonthDay(in20.getTime()), DateUtil.getRelativeDayName(mContext, now, 20, false));

		assertEquals("Today", DateUtil.getRelativeDateTimestamp(mContext, new Date(now.getTime() - 3600 * 1000L), false));
		// 725 minutes is 12 h 5 min, shown as "12:05". The two-argument form takes an hour and a
		// minute and gives a 12-hour time with AM/PM.
		assertEquals("12:05", TimeUtil.getFormattedTimeString(725));
		assertEquals("7:05 PM", TimeUtil.getFullTimeString(19, 5));

		// the offset sent to the server counts daylight saving; one of these zones is in it now
		TimeZone zone = TimeZone.getDefault();
		TimeZone summer = TimeZone.getTimeZone(TimeZone.getTimeZone("America/New_York").inDaylightTime(now)
				? "America/New_York" : "Australia/Sydney");
		TimeZone.setDefault(summer);
		try {
			// getOffset includes daylight saving, and dividing milliseconds by 60000 gives
			// minutes. For example, New York in summer is -14400000 ms, or -240.
			assertEquals(summer.getOffset(now.getTime()) / 60000, TimeUtil.getTimeZoneOffsetInMinutes());
		} finally {
			// This restores the default zone even if the assertion fails, so the swap cannot leak
			// into later tests.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void hashedPathsSplitTheNameHash() throws Exception {
		String name = "sound_one.wav";
		String md5 = StringUtil.md5(name);
		// The md5 hex of the name is split into two folder levels (characters 0–3, then 4–7), and
		// the file is named by the whole hash plus the original extension.
		assertEquals("/base/" + md5.substring(0, 4) + "/" + md5.substring(4, 8) + "/" + md5 + ".wav",
				FileUtil.getHashedFilePath("/base/", name));
		// Spaces and colons become underscores, while the slashes and the dot are kept.
		assertEquals("/a_b/c_d.x", FileUtil.sanitizePath("/a b/c:d.x"));

		// The temporary folder gets one subfolder holding a file and one top-level file, each
		// three zero bytes.
		File dir = Files.createTempDirectory("files").toFile();
		new File(dir, "sub").mkdirs();
		Files.write(new File(dir, "sub/one").toPath(), new byte[3]);
		Files.write(new File(dir, "two").toPath(), new byte[3]);
		FileUtil.deleteAllFilesInDirectory(dir.getPath());
		// only the plain files go; folders and what they hold stay
		assertEquals(java.util.Arrays.asList("sub"), java.util.Arrays.asList(dir.list()));
		// The file inside the subfolder is still there, so the delete does not go into subfolders.
		assertTrue(new File(dir, "sub/one").isFile());
	}

	@Test
	public void stackServesTheNewestFirstAlsoToAThreadPool() throws Exception {
		LinkedBlockingStack<String> stack = new LinkedBlockingStack<>();
		// add, offer and put all push onto the top, so poll and take pop the newest first: c, b,
		// a.
		stack.add("a");
		stack.offer("b");
		stack.put("c");
		assertEquals("c", stack.poll());
		assertEquals("b", stack.take());
		assertEquals("a", stack.poll());

		// a pool queues with offer(): once the worker is busy, the latest task runs next
		List<String> ran = new ArrayList<>();
		CountDownLatch hold = new CountDownLatch(1);
		// hold keeps the first task busy, and done counts all four tasks finishing.
		CountDownLatch done = new CountDownLatch(4);
		// With one core and one maximum thread, every task after the first goes into the stack.
		ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingStack<Runnable>());
		// This task holds the only worker until hold is released, so A, B and C are all queued
		// before any of them runs.
		pool.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			done.countDown();
		});
		for (String s : new String[] {"A", "B", "C"}) {
			pool.execute(() -> {
				// ran is written on the pool's thread and read on the test thread, so writes are
				// guarded by its lock.
				synchronized (ran) {
					ran.add(s);
				}
				done.countDown();
			});
		}
		// Once released, the worker pops the stack: C first, then B, then A.
		hold.countDown();
		// The ten-second bound makes a hang fail the test instead of blocking it.
		assertTrue(done.await(10, TimeUnit.SECONDS));
		pool.shutdown();
		assertEquals(java.util.Arrays.asList("C", "B", "A"), ran);
	}
}
