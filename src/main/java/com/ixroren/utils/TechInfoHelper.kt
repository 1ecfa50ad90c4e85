/*
 * Builds a support report. A disk IO task writes device and account details to build.info in the
 * log directory and zips that whole directory tree into a report file. Then, on the GUI thread, it
 * opens an email app with the zip attached. If collecting or zipping fails, the email still opens,
 * only without an attachment.
 */
package com.ixroren.utils

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build
import com.ixroren.KekuApplication
import com.ixroren.android.AppCompatKekuActivity
import com.ixroren.core.Threads
import com.ixroren.infra.LoggerConfiguration
import com.ixroren.utils.Futures.showIndeterminateProgressDialog
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.intent.email.EmailContent
import com.ixroren.utils.intent.email.EmailIntentBuilder
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.concurrent.Callable
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.Keku.R
import org.slf4j.Logger
import org.slf4j.LoggerFactory

object TechInfoHelper {

    private val log: Logger = LoggerFactory.getLogger(TechInfoHelper::class.java)

    private fun getBuildInfo(context: Context): String {
        // If the package lookup throws, the version falls back to an empty string instead of
        // failing the report.
        val appVersion = Try {
            context.applicationContext.packageManager
                .getPackageInfo(context.applicationContext.packageName, 0).versionName
        }.getOrElse("")
        val androidVersion = Build.VERSION.RELEASE
        val deviceModel = Build.MODEL
        val deviceBrand = Build.BRAND
        // A blank primary ABI falls back to the secondary one; a null primary is kept as is,
        // because null == true is false.
        val deviceABI = if (Build.CPU_ABI?.isBlank() == true) Build.CPU_ABI2 else Build.CPU_ABI
        // Without stored credentials this is null, and the report shows the text null.
        val username = KekuApplication.keku.getAuthenticationManager().credentials?.login
        val deviceId = KekuApplication.keku.deviceInfo.deviceId
        val deviceMemory = DeviceInfo.deviceMemory
        val currentLocale = Locale.getDefault().toString()
        return """
            About account:
            Username: $username
            DeviceID: $deviceId
            App version: $appVersion
            
            About device:
            Model: $deviceModel
            Brand: $deviceBrand
            Android: $androidVersion
            ABI: $deviceABI
            Memory: $deviceMemory
            Current locale: $currentLocale
        """.trimIndent() + "\n"
    }

    private fun collectLogs(context: Context): ListenableFuture<File> {
        // Runs on the disk IO executor, so callers get a future and never block on file work.
        return Threads.diskIO.submit(Callable {
            val logDirectory = LoggerConfiguration.logDirectory()
            // Must come before zipDir, since the archive holds whatever the log directory contains
            // at that moment.
            createTechInfoFile(File(logDirectory, "build.info"), context)
            val report = File(AppFileDirectories.getReportDir(context), "tech_report.zip")
            log.debug("Log files: {}", childFiles(logDirectory, true))
            log.debug("Writing report into {}", report)
            zipDir(logDirectory, report)
            return@Callable report
        })
    }

    internal fun createTechInfoFile(file: File, context: Context) {
        // writeText replaces earlier content; an IOException is only logged, so zipping still goes
        // ahead, possibly with an old or missing build.info.
        try {
            file.writeText(getBuildInfo(context))
        } catch (e: IOException) {
            log.error("Can't write to techInfo file")
        }
    }

    /**
     * Gets the children of a directory.
     *
     * @param recursive if false only the direct children of the directory are returned.
     * If true, every child directory is replaced by its own children, recursively.
     */
    fun childFiles(dir: File, recursive: Boolean): List<File> {
        val children = childFiles(dir)

        // Example: a dir holding a.txt and sub/b.txt gives [a.txt, b.txt]. Each directory is
        // removed and its descendants are appended at the end, so an empty directory simply
        // disappears.
        if (recursive) {
            val allChildren = ArrayList<File>(children)
            for (child in children) {
                if (child.isDirectory) {
                    allChildren -= child
                    allChildren += childFiles(child, true)
                }
            }
            return allChildren
        }

        return children
    }

    private fun childFiles(dir: File?): List<File> {
        // A null, missing or non-directory path yields an empty list, as does a null result from
        // listFiles below.
        if (!(dir?.exists() == true && dir.isDirectory)) return emptyList()

        val children = dir.listFiles() ?: return emptyList()

        return children.toMutableList()
    }

    @Throws(IOException::class)
    fun zipDir(dir: File, outputZipFile: File) {
        // A plain file is zipped alone, with its own path as the base.
        val files = if (dir.isDirectory) childFiles(dir, true) else listOf(dir)
        val basePath = dir.absolutePath
        zipFiles(basePath, files, outputZipFile)
    }

    @Throws(IOException::class)
    fun zipFiles(basePath: String, files: List<File>, outputZipFile: File) {
        // A directory at the target path is removed first, because FileOutputStream cannot open a
        // directory; an existing file is truncated since append is false.
        if (outputZipFile.exists() && outputZipFile.isDirectory) {
            AppFileDirectories.deleteRecursively(outputZipFile)
        }

        // The nested use blocks close each stream even when copying throws, and the IOException
        // reaches the caller.
        return FileOutputStream(outputZipFile, false).use { fileOut ->
            ZipOutputStream(fileOut).use { zipOut ->
                files.forEach { file ->
                    val path = file.absolutePath.substring(basePath.length)
                    // Entry names are paths relative to basePath, with the leading separator kept:
                    // base /logs and file /logs/sub/a.log give /sub/a.log. A repeated name makes
                    // putNextEntry throw a ZipException.
                    zipOut.putNextEntry(ZipEntry(path))
                    FileInputStream(file).use {
                        it.copyTo(zipOut)
                    }
                    zipOut.closeEntry()
                }
            }
        }
    }

    private fun sendReport(
        context: Context,
        whatHappened: String,
        logsAndData: File?
    ): Boolean {
        val subject = context.getString(R.string.support_request_title)

        val emailContent = EmailContent(
            to = listOf(emailAddress),
            subject = subject,
            body = whatHappened,
            attachment = logsAndData
        )

        try {
            val intent = EmailIntentBuilder.build(context, emailContent, subject)
            // Assigning flags replaces any the builder set; the new-task flag lets the activity
            // start from a context that is not an activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
            return true
        } catch (e: ActivityNotFoundException) {
            log.error("Failed to launch activity to send email", e)
        }
        return false
    }

    @JvmStatic
    fun sendReport(
        context: AppCompatKekuActivity,
        userDescription: String = context.getString(R.string.contact_support_message_placeholder)
    ) {
        // Log collection gets the application context, so the background task does not hold the
        // activity.
        val collectLogsFuture = collectLogs(context.applicationContext)
        collectLogsFuture.showIndeterminateProgressDialog(
            ProgressDialog(context).apply {
                setMessage(context.getString(R.string.loading_dots))
                setTitle(R.string.collecting_tech_report_title)
                setMessage(context.getString(R.string.collecting_tech_report_text))
            }
        )
        // The callback keeps only a weak reference; if the activity is gone when collection ends,
        // nothing is sent.
        val activityRef = context.weakRef()
        // Callbacks are dispatched through guiThreadExecutor, where startActivity is then called.
        collectLogsFuture.addCallback(object : ListenableFuture.Callback<File> {
            override fun onSuccess(zippedLogs: File?) {
                if (zippedLogs != null) {
                    activityRef.get()?.let {
                        sendReport(
                            it,
                            userDescription,
                            zippedLogs
                        )
                    }
                } else {
                    // A null result is handled like a failure: the error is logged and the email
                    // goes out without an attachment.
                    val e = NullPointerException("Non-null result expected, but result was null")
                    activityRef.get()?.let {
                        log.error("Failed to create archived report due to error ", e)
                        sendReport(
                            it,
                            userDescription,
                            null
                        )
                    }
                }
            }

            override fun onFailure(e: Throwable) {
                activityRef.get()?.let {
                    log.error("Failed to create archived report due to error ", e)
                    sendReport(
                        it,
                        userDescription,
                        null
                    )
                }
            }
        }, guiThreadExecutor)
    }

    private const val emailAddress = "support@company.example"
    private val subject = R.string.support_request_title

}
