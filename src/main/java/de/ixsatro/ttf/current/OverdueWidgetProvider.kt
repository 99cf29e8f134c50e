/*
 * Drives the overdue-task home-screen widget and keeps it refreshed on a timer. onUpdate binds
 * each widget's list to OverdueViewsService and sets the tap template and colours. enableAlarm
 * schedules a repeating ACTION_UPDATE broadcast back to this provider, and onReceive turns it into
 * onUpdate for every widget of this class. ACTION_OPTIONS, sent when the settings screen pauses,
 * cancels and re-arms that alarm so a new interval takes effect. The alarm starts when the first
 * widget is added and is cancelled when the last one is removed.
 */
package de.ixsatro.ttf.current

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews

import de.ixsatro.ttf.MainActivity
import de.ixsatro.ttf.MyApp
import de.ixsatro.ttf.R
import de.ixsatro.ttf.gantt.colors.Colors

import kotlin.math.max

class OverdueWidgetProvider : AppWidgetProvider() {
    override fun onReceive(context: Context, intent: Intent) {
        if ((ACTION_UPDATE == intent.action)) {
            val manager = AppWidgetManager.getInstance(context)
            val widgets = manager.getAppWidgetIds(
                ComponentName(
                    context, OverdueWidgetProvider::class.java
                )
            )
            if (widgets != null) {
                onUpdate(context, manager, widgets)
            }
        } else if ((ACTION_OPTIONS == intent.action)) {
            disableAlarm(context)
            enableAlarm(context)
        } else {
            // All other broadcasts go to the default AppWidgetProvider dispatch, which calls
            // onUpdate, onEnabled and onDisabled.
            super.onReceive(context, intent)
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        for (appWidgetId in appWidgetIds) {
            // Create an intent for the service providing the list views
            val settingsIntent = Intent(context, OverdueViewsService::class.java)
            settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // Intent comparison ignores extras, so encoding the whole intent, widget id included,
            // into its data URI keeps each widget's adapter intent distinct.
            settingsIntent.setData(Uri.parse(settingsIntent.toUri(Intent.URI_INTENT_SCHEME)))
            val startIntent =
                Intent(context, MainActivity::class.java).putExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    appWidgetId
                )
            // The request code is the widget id, so each widget gets its own PendingIntent.
            // FLAG_MUTABLE lets the per-row fill-in intents from OverdueViewsService add their
            // extras.
            val startPendingIntent = PendingIntent.getActivity(
                context, appWidgetId, startIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            // Get the layout for the App Widget and attach the list adapter
            // and the click template
            val views =
                RemoteViews(context.packageName, R.layout.overdue_widget)
            views.setRemoteAdapter(R.id.list, settingsIntent)
            views.setEmptyView(R.id.list, R.id.empty)
            views.setTextColor(R.id.empty, Colors.getColor(4))
            views.setPendingIntentTemplate(R.id.list, startPendingIntent)
            views.setInt(R.id.widget_background, "setBackgroundColor", Colors.getColor(0))
            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }

    /**
     * enableAlarm and disableAlarm both build this same broadcast with REQUEST_CODE, because the
     * alarm is cancelled by matching this PendingIntent.
     */
    private fun createPendingIntent(context: Context): PendingIntent {
        val i = Intent(ACTION_UPDATE).setClass(context, javaClass)
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            i,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
        )
    }

    private fun enableAlarm(context: Context) {
        val prefs = MyApp.getDefaultPrefs()
        // The stored period is raised to at least MIN_MILLIS, so a stored 5000 ms becomes 10000
        // ms. The first run comes one interval after scheduling.
        val updateInterval = max(
            MIN_MILLIS,
            prefs.getLong(PREF_WIDGET_UPDATE_PERIOD_IN_MILLIS, DEFAULT_MILLIS)
        )
        val alarmManager: AlarmManager? = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        // ELAPSED_REALTIME does not wake the device, and inexact repeating lets the system batch
        // deliveries, so updates can arrive later than the interval.
        alarmManager?.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME,
            updateInterval,
            updateInterval,
            createPendingIntent(context)
        )
    }

    private fun disableAlarm(context: Context) {
        val alarmManager: AlarmManager? = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        alarmManager?.cancel(createPendingIntent(context))
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        enableAlarm(context)
    }

    override fun onDisabled(context: Context) {
        disableAlarm(context)
        super.onDisabled(context)
    }

    companion object {
        private val ACTION_UPDATE: String = MyApp.getInstance().makeAuthority(".current.APPWIDGET_UPDATE")
        val ACTION_OPTIONS: String = MyApp.getInstance().makeAuthority(".current.APPWIDGET_OPTIONS_CHANGED" )
        val PREF_WIDGET_UPDATE_PERIOD_IN_MILLIS: String = MyApp.getInstance().makeAuthority(".current.update_period")

        /**
         * 30 * 1000 / 3 is 10000 ms (10 s); DEFAULT_MILLIS is 600000 ms (10 min).
         */
        const val MIN_MILLIS = (30 * 1000 / 3).toLong()
        const val DEFAULT_MILLIS: Long = 10 * 60 * 1000
        private const val REQUEST_CODE = 1
    }
}
