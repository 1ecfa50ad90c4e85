/*
 * Reports the device's total memory as a readable string, computed once on first access.
 * readDeviceMemoryKB takes the last number on the first line of /proc/meminfo, and
 * kilobytesToHumanReadableString scales it by powers of 1024.
 */
package com.ixroren.utils

import java.io.IOException
import java.io.RandomAccessFile
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.regex.Pattern
import org.slf4j.LoggerFactory

object DeviceInfo {
    private val log = LoggerFactory.getLogger(DeviceInfo::class.java)

    /**
     * Being lazy, this runs only after the unit fields below are initialized, so the divisions
     * never see zero.
     */
    val deviceMemory: String by lazy {
        try {
            // Any Throwable from reading or formatting becomes a failed Try, which is resolved
            // with getOrElse("0.0").
            Try.success(kilobytesToHumanReadableString(readDeviceMemoryKB()))
        } catch (error: Throwable) {
            Try.failure<String>(error)
        }.let {
            it.getOrElse("0.0")
        }
    }
    private var gigabyte = 1024L * 1024L * 1024L
    private var kilobyte: Long = 1024
    private var megabyte = kilobyte * kilobyte


    init {
        kilobyte = 1024
        megabyte = kilobyte * kilobyte
        gigabyte = megabyte * kilobyte
    }

    internal fun readDeviceMemoryKB(): Double {
        val pattern = Pattern.compile("(\\d+)")
        var readKb = -1.0
        try {
            RandomAccessFile("/proc/meminfo", "r").use { reader ->
                val matcher = pattern.matcher(reader.readLine())
                var value = ""
                while (matcher.find()) {
                    value = matcher.group(1)
                }
                // With no digits, value stays empty and parseDouble throws NumberFormatException,
                // which this catch does not handle, so it reaches deviceMemory.
                readKb = java.lang.Double.parseDouble(value)
            }
        } catch (ex: IOException) {
            // After an IOException, -1.0 is returned, which formats as -1 KB.
            log.error("failed read device memory DB due to error: {}", ex)
        }
        return readKb
    }

    fun kilobytesToHumanReadableString(kilobytes: Double): String {
        val numberFormat = DecimalFormat("#.##", DecimalFormatSymbols(Locale.US))

        // Takes the largest unit whose quotient is above 1: for 3,900,000 KB, 3,900,000 /
        // 1,048,576 ≈ 3.72 gives "3.72 GB".
        val numKilobytes = kilobytes / kilobyte
        val numMegabytes = kilobytes / megabyte
        val numGigabytes = kilobytes / gigabyte
        if (numGigabytes > 1) {
            return numberFormat.format(numGigabytes) + " TB"
        } else if (numMegabytes > 1) {
            return numberFormat.format(numMegabytes) + " GB"
        } else if (numKilobytes > 1) {
            return numberFormat.format(numKilobytes) + " MB"
        } else {
            return numberFormat.format(kilobytes) + " KB"
        }
    }
}
