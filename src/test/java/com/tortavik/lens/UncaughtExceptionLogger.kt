package com.tortavik.lens

import org.junit.runner.Description
import org.junit.runner.notification.RunListener

/**
 * The phone's part a JVM lacks: Android's runtime installs a default handler for uncaught exceptions
 * before any app code runs, and the SDK's crash logger passes crashes on to it. Without one the crash
 * logger ends the process, so work a finished test left on a background thread could end the whole run.
 * This one prints them, as logcat would. Surefire registers it (pom.xml).
 */
class UncaughtExceptionLogger : RunListener() {
    override fun testRunStarted(description: Description?) {
        Thread.setDefaultUncaughtExceptionHandler { thread, crash ->
            System.err.println("FATAL EXCEPTION: ${thread.name}")
            crash.printStackTrace()
        }
    }
}
