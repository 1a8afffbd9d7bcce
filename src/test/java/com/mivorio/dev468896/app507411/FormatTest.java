/*
 * Checks TimeFormatter's clock text for elapsed milliseconds, and DateFormats' parsing of feed
 * dates with their time zone. Unreadable input must give null, and the current-time stamp must
 * read back through parse.
 */
package com.mivorio.dev468896.app507411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormatTest {
	private static final long JUNE_10_2003_4AM_UTC = 1055217600000L;

	@Test
	public void timesShowMinutesAndSecondsAndHoursFromOneHour() {
		// Milliseconds are cut down to whole seconds: 999 gives 0:00 and 65000 gives 1:05. 3661000
		// reaches an hour, so an hours field is added.
		assertEquals("1:05", TimeFormatter.formatTime(65000));
		assertEquals("0:00", TimeFormatter.formatTime(999));
		assertEquals("1:01:01", TimeFormatter.formatTime(3661000));
	}

	@Test
	public void rssDatesAreReadWithTheirZone() {
		assertEquals(JUNE_10_2003_4AM_UTC, DateFormats.parse("Tue, 10 Jun 2003 04:00:00 GMT").getTime());
		// 06:00 at +0200 is the same instant as 04:00 GMT, so both strings must give one
		// millisecond value. The third form has no weekday and no seconds.
		assertEquals(JUNE_10_2003_4AM_UTC, DateFormats.parse("Tue, 10 Jun 2003 06:00:00 +0200").getTime());
		assertEquals(JUNE_10_2003_4AM_UTC, DateFormats.parse("10 Jun 2003 04:00 GMT").getTime());
	}

	@Test
	public void unreadableDatesGiveNull() {
		assertNull(DateFormats.parse("yesterday"));
		// Text after a valid date must make the whole parse fail, not be ignored.
		assertNull(DateFormats.parse("Tue, 10 Jun 2003 04:00:00 GMT and more"));
		assertNull(DateFormats.parse(""));
	}

	@Test
	public void nowStampReadsBackAndSortsAsText() throws Exception {
		long before = System.currentTimeMillis();
		String first = DateFormats.nowString();
		// The pause keeps the two stamps in different milliseconds, so their text order can show
		// their time order.
		Thread.sleep(5);
		String second = DateFormats.nowString();
		long read = DateFormats.parse(first).getTime();
		assertTrue(read >= before - 1 && read <= System.currentTimeMillis());
		assertTrue(first.compareTo(second) < 0);
	}
}
