package com.alvetor.spark.hiveacid.util

import java.util.TimeZone

import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.util.DateTimeUtils.{defaultTimeZone, TimeZoneUTC}

/**
 * Helper methods for converting timestamps between time zones and Hive representations
 */
object HWCDateTimeUtils extends Logging {

  /**
   * Converts a timestamp in microseconds from the source time zone to the target time zone.
   */
  def convertMicros(micros: Long, sourceTz: TimeZone, destinationTz: TimeZone): Long = {
    // Truncating division with % keeps millis * 1000 + remainder equal to micros, even for
    // negative input, e.g. 1_234_567 splits into 1234 and 567.
    val millis = micros / 1000L
    val remainingMicros = micros % 1000L
    // Only whole milliseconds are shifted, so the sub-millisecond part is added back unchanged.
    convertMillis(millis, sourceTz, destinationTz) * 1000L + remainingMicros
  }

  /**
   * Converts a timestamp in milliseconds from the source time zone to the target time zone.
   */
  def convertMillis(millis: Long, sourceTz: TimeZone, destinationTz: TimeZone): Long = {
    val sourceOffset = sourceTz.getOffset(millis)
    val destinationOffset = destinationTz.getOffset(millis)
    // Worked example: sourceTz UTC (offset 0) and destinationTz at +2h (7_200_000) give millis -
    // 7_200_000.
    val adjustedMillis = millis + sourceOffset - destinationOffset
    // Check if the `adjustedMillis` has different offset according to `destinationTz`
    // (i.e. whether we moved the millis across the DST boundary). If yes, adjust
    // the `adjustedMillis` by the difference in offsets before and after the adjustment.
    val dstAdjustedOffset = sourceOffset - destinationTz.getOffset(adjustedMillis)
    // The offset is read at the shifted instant, not the input one, so a shift that crosses a DST
    // change in destinationTz picks up the offset in force there.
    millis + dstAdjustedOffset
  }

  /**
   * Converts Hive Timestamp to Unix Timestamp (in microseconds).
   *
   * This function converts timestamp, in such a way that, the date time components
   * year, month, day, hour, minute, second and nanoseconds of input timestamp,
   * when displayed in UTC, is same as the date time components of returned
   * timestamp when displayed in defaultTimeZone.
   */
  def hiveTimestampToMicrosForDisplay(hiveTimestamp: org.apache.hadoop.hive.common.`type`.Timestamp): Long = {
    // Milliseconds to microseconds
    val epochMicros = hiveTimestamp.toEpochMilli() * 1000

    // Add 9 digits of nanos to epoch. Throw away extra if more than microsecond
    val nanoMicros = (hiveTimestamp.getNanos() / 1000) % 1000

    convertMicros(epochMicros + nanoMicros, TimeZoneUTC, defaultTimeZone())
  }

  /**
   * Converts Unix Timestamp (in microseconds) to Hive Timestamp
   *
   */
  def microsToHiveTimestampForWriting(micros: Long): org.apache.hadoop.hive.common.`type`.Timestamp = {

    // This is the opposite direction to hiveTimestampToMicrosForDisplay, from defaultTimeZone back
    // to UTC.
    val adjustedMicros = convertMicros(micros, defaultTimeZone(), TimeZoneUTC)

    // milliSeconds, rounded down so that instants before 1970 stay in the right second
    val millis = Math.floorDiv(adjustedMicros, 1000L)
    // nanoSeconds: the whole fraction of the second, as ofEpochMilli sets the nano-of-second
    val nanos = Math.floorMod(adjustedMicros, 1000000L) * 1000

    org.apache.hadoop.hive.common.`type`.Timestamp.ofEpochMilli(millis, nanos.toInt)
  }

  /*
    Method to extract epoch value in nanoseconds for writing to orc without adjusting
    to time-zone
   */
  def hiveTimestampToNanosWithoutTz(timestamp: java.sql.Timestamp): Long = {

    // Seconds (rounded down, as getNanos is never negative) to nanoSeconds
    Math.floorDiv(timestamp.getTime, 1000L) * 1000000000 + timestamp.getNanos
  }

}
