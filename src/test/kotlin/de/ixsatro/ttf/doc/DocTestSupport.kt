package de.ixsatro.ttf.doc

import de.ixsatro.ttf.await
import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import de.ixsatro.ttf.MainActivity
import de.ixsatro.ttf.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Shared steps of the doc/ tests: the user's taps and the waits for the app's background work. */

fun idle() = shadowOf(Looper.getMainLooper()).idle()


fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

/** A tap on an item of MainActivity's navigation drawer. */
fun MainActivity.drawer(itemId: Int) {
    findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(itemId, 0)
    idle()
}

/** The dialog fragment shown under [tag], once its dialog is up. */
fun FragmentActivity.dialogFragment(tag: String): DialogFragment {
    await("dialog $tag") { (supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog?.isShowing == true }
    return supportFragmentManager.findFragmentByTag(tag) as DialogFragment
}

fun Activity.nextStarted(): Intent = checkNotNull(shadowOf(this).nextStartedActivity) { "no activity started" }

/** A finger's tap (down, up) on [v], a view inside this RecyclerView. */
fun RecyclerView.tap(v: View) {
    val r = Rect()
    v.getDrawingRect(r)
    offsetDescendantRectToMyCoords(v, r)
    val t = SystemClock.uptimeMillis()
    for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        dispatchTouchEvent(MotionEvent.obtain(t, t, action, r.exactCenterX(), r.exactCenterY(), 0))
    }
    idle()
}
