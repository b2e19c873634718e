/*
 * Unit tests pin HWCDateTimeUtils' conversions between epoch values, zones and Hive timestamps.
 * Tests that depend on the zone run inside withDefaultZone, so the JVM default zone changes only
 * for their body.
 */
package com.alvetor.spark.hiveacid.util

import java.util.TimeZone

import org.apache.hadoop.hive.common.`type`.Timestamp
import org.junit.Assert.assertEquals
import org.junit.Test

class HWCDateTimeUtilsTest {
  private val utc = TimeZone.getTimeZone("UTC")
  private val newYork = TimeZone.getTimeZone("America/New_York")

  /** Runs body with the given default zone, then restores the previous one. */
  private def withDefaultZone[T](zone: TimeZone)(body: => T): T = {
    val saved = TimeZone.getDefault
    TimeZone.setDefault(zone)
    // The finally block restores the saved zone even when an assertion throws, so later tests
    // never inherit New York.
    try body finally TimeZone.setDefault(saved)
  }

  @Test def convertsMillisAndMicrosBetweenZones(): Unit = {
    val berlin = TimeZone.getTimeZone("Europe/Berlin")
    assertEquals(-3600000L, HWCDateTimeUtils.convertMillis(0L, utc, berlin))
    assertEquals(-3601234567L, HWCDateTimeUtils.convertMicros(-1234567L, utc, berlin))
  }

  @Test def convertMillisTakesDestinationOffsetAfterDstChange(): Unit = {
    // The input falls just after New York's spring clock change, so the expected shift is four
    // hours, not five.
    assertEquals(1583652600000L, HWCDateTimeUtils.convertMillis(1583638200000L, utc, newYork))
  }

  /**
   * 12:00 in the New York default zone is 16:00 UTC, which gives 1593619200 seconds plus 123456
   * micros.
   */
  @Test def hiveTimestampToMicrosForDisplayKeepsUtcWallClock(): Unit = withDefaultZone(newYork) {
    assertEquals(1593619200123456L,
      HWCDateTimeUtils.hiveTimestampToMicrosForDisplay(Timestamp.valueOf("2020-07-01 12:00:00.123456")))
  }

  @Test def microsToHiveTimestampForWritingKeepsWholeFraction(): Unit = {
    def written(micros: Long) = HWCDateTimeUtils.microsToHiveTimestampForWriting(micros)
    withDefaultZone(newYork) {
      assertEquals(Timestamp.valueOf("2020-07-01 12:00:00.123456"), written(1593619200123456L))
      assertEquals(Timestamp.valueOf("1969-07-20 20:17:40.5"), written(-14168539500000L))
    }
    withDefaultZone(utc) {
      // -1 micro borrows a whole second, leaving a fraction of .999999 rather than a negative one.
      assertEquals(Timestamp.valueOf("1969-12-31 23:59:59.999999"), written(-1L))
    }
  }

  @Test def hiveTimestampToNanosWithoutTzRoundsSecondsDown(): Unit = withDefaultZone(utc) {
    def nanos(text: String) = HWCDateTimeUtils.hiveTimestampToNanosWithoutTz(java.sql.Timestamp.valueOf(text))
    // The seconds are floored to -1 and the +0.5 s fraction is added back, giving -500000000.
    assertEquals(-500000000L, nanos("1969-12-31 23:59:59.5"))
    assertEquals(1593604800123456789L, nanos("2020-07-01 12:00:00.123456789"))
  }
}
