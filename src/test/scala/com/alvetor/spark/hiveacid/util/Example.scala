package com.alvetor.spark.hiveacid.util

import java.util.TimeZone

import org.apache.hadoop.hive.common.`type`.Timestamp

/**
 * Runnable example, kept out of the jar: `Example "yyyy-MM-dd HH:mm:ss[.fffffffff]" ZONE_ID` makes
 * the zone the default and prints what the library returns for that Hive timestamp.
 */
object Example {
  def main(args: Array[String]): Unit = {
    TimeZone.setDefault(TimeZone.getTimeZone(args(1)))
    val micros = HWCDateTimeUtils.hiveTimestampToMicrosForDisplay(Timestamp.valueOf(args(0)))
    val written = HWCDateTimeUtils.microsToHiveTimestampForWriting(micros)
    val instant = new java.sql.Timestamp(written.toEpochMilli)
    instant.setNanos(written.getNanos)
    println(s"micros for display: $micros")
    println(s"Hive timestamp for writing: $written")
    println(s"epoch nanos: ${HWCDateTimeUtils.hiveTimestampToNanosWithoutTz(instant)}")
  }
}
