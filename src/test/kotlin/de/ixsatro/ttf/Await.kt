package de.ixsatro.ttf

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Idles the main looper, while the app's coroutines and executors work, until [cond] gives a value
 * that isn't null or false, and returns it; fails after 30 s.
 */
fun <T> await(what: String = "condition", cond: () -> T?): T {
    val end = System.currentTimeMillis() + 30_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        cond()?.takeIf { it != false }?.let { return it }
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(5)
    }
}
