/*
 * Installs a process-wide uncaught exception handler that reports crashes whose text mentions this
 * code's package, then passes each crash on. start saves the current default handler before
 * replacing it, and stop puts it back; the enabled flag makes a repeated start or stop do nothing.
 * A crash flows from handleCrash to reportCrash, which builds the report. When it sends that
 * report, the chain reaches passToDefaultHandler only from the analytics completion callback.
 */
package com.tortavik.lens.helpers

import android.os.Build
import android.os.Process
import android.util.Log
import kotlin.system.exitProcess

class CrashLogger {
    private var enabled = false
    private var defaultHandler: Thread.UncaughtExceptionHandler? = null

    data class ReportData(
        val stackStrace: String,
        val versionName: String,
        val versionCode: Int,
        val sdkVersion: Int,
        val model: String,
        val manufacturer: String
    )

    /**
     * Combines the crashing thread's name, id and priority with the full stack trace text. It adds
     * fixed SDK version values and device data read from Build.
     */
    private fun buildReport(thread: Thread, throwable: Throwable): ReportData {
        val printStackTrace = Log.getStackTraceString(throwable)
        val crashString = "Thread: [name=\"${thread.name}\"    id=${thread.id}    priority=${thread.priority}]\n" +
                "StackTrace:\n$printStackTrace"

        return ReportData(
            stackStrace = crashString,
            versionName = "2.1.0.5",
            versionCode = 100979,
            sdkVersion = Build.VERSION.SDK_INT,
            model = Build.MODEL,
            manufacturer = Build.MANUFACTURER
        )
    }

    /**
     * With no earlier handler to chain to, the process kills itself and exits with -1, so it does
     * not keep running after the crash.
     */
    private fun passToDefaultHandler(thread: Thread, throwable: Throwable) {
        if (defaultHandler == null) {
            Process.killProcess(Process.myPid())
            exitProcess(-1)
        } else {
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }

    private fun handleCrash(thread: Thread, throwable: Throwable) {
        reportCrash(thread, throwable) {
            passToDefaultHandler(thread, throwable)
        }
    }

    /**
     * The package check runs on the whole report string, so the thread name line can also match.
     * On the send path, the callback runs only when the reporter invokes its completion lambda.
     */
    private fun reportCrash(thread: Thread, throwable: Throwable, callback: (() -> Unit)?) {
        val reportData = buildReport(thread, throwable)

        // Only crashes coming from the SDK are reported
        if (!reportData.stackStrace.contains("com.tortavik.lens")) {
            callback?.invoke()
            return
        }

        // Sending needs the stored application, so before initialization the crash goes straight
        // to the next handler without a report.
        if (TortavikLensHelper.isApplicationInitialized) {
            val application = TortavikLensHelper.application
            val appInfo = "Tortavik Lens SDK ${reportData.versionName} (${reportData.versionCode})"
            val systemInfo = "Android API Level ${reportData.sdkVersion}    Manufacturer: [${reportData.manufacturer}]    Model: [${reportData.model}]"

            val analyticsData = AnalyticsData(
                "",
                reportData.stackStrace,
                systemInfo,
                appInfo,
                "600",
                null,
                null,
                null,
                null,
                false
            )

            AnalyticsReporter.sendAnalyticsWithUrlConnection(application, analyticsData) {
                callback?.invoke()
            }
        } else {
            // Application not initialized, just pass to next handler
            callback?.invoke()
        }
    }

    fun start() {
        if (enabled) return

        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable -> handleCrash(thread, throwable) }

        enabled = true
    }

    fun stop() {
        if (!enabled) return

        Thread.setDefaultUncaughtExceptionHandler(defaultHandler)

        enabled = false
    }

    companion object {
        internal const val TAG = "CrashLogger"
    }
}
