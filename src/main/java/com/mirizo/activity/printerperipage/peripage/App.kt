/*
 * Holds the process-wide Application object in a companion so any code can reach the application
 * context, write logs, show toasts, and post or clear one status notification. The constructor
 * stores the instance before onCreate runs, and onCreate then registers the notification channel
 * that showNotification posts to. Notification id 1 is shared: showNotification posts or cancels
 * it, and startErrorActivity cancels it before opening the error screen.
 */
package com.mirizo.activity.printerperipage.peripage

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat

import com.mirizo.activity.printerperipage.R
import com.mirizo.activity.printerperipage.ui.ErrorActivity

class App : Application() {
    init {
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        // showNotification posts on the channel named after the app; from Android 8 it must exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(name, name, NotificationManager.IMPORTANCE_DEFAULT))
        }
    }

    companion object {
        var instance: App? = null
            private set

        /**
         * Throws NullPointerException if read before an App instance has been constructed.
         */
        val context: Context
            get() = instance!!.applicationContext

        fun startErrorActivity(str: String) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(1)
            val i = Intent(context, ErrorActivity::class.java)
            // NEW_TASK is needed because the activity is started from the application context, not
            // from an activity.
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
            i.putExtra(Intent.EXTRA_SUBJECT, str)
            context.startActivity(i)
        }

        fun info(str: String) { Log.i("App", str) }

        fun error(str: String?) { Log.e("App", str ?: "null") }

        fun logMessage(str: String?) { Log.d("App", str ?: "null") }

        fun showMessage(str: String) {
            Toast.makeText(context, str, Toast.LENGTH_LONG).show()
        }

        fun showNotification(str: String) {
            // The app name doubles as the notification channel id
            val notification =
                NotificationCompat.Builder(context, context.getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_print)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(str)
                .build()

            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The exact text "ok" clears the status notification instead of showing it. Any other
            // text replaces the current notification under the same id 1.
            when (str){
                "ok" -> manager.cancel(1)
                else -> manager.notify(1, notification)
            }

        }
    }
}
