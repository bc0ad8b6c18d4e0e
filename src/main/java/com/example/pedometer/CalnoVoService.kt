/*
 * Runs the pedometer as a foreground service whose ongoing notification shows today's steps,
 * estimated calories and progress toward a step target. Each start or refresh reloads a
 * CalnoVoServiceData snapshot from shared preferences and acts on its stored serviceName: it
 * starts foreground mode, rebuilds the notification, or stops. Step-counter readings go through
 * CalnoVoServiceData.updateSteps, which stores "updateService", and then through refresh, so each
 * reading ends in a rebuilt notification. While the service exists, it is registered with
 * CalnoVoEventHolder so that other code can trigger refresh.
 */
package com.example.pedometer

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import java.math.BigDecimal
import java.math.RoundingMode

class CalnoVoService: Service(), CalnoVoEvents {
    /**
     * Replaced on every onStartCommand by loadServiceData; the notification builders read it, so
     * it must be loaded before any of them run.
     */
    private lateinit var serviceData: CalnoVoServiceData

    private val stepListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // The step counter reports a cumulative total since the device last rebooted, not
            // steps per event; updateSteps turns changes in that total into daily steps.
            setSteps(event.values[0].toInt())
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    // Estimates calories from the walked distance (derived from height and steps) and body weight.
    private fun calculateCalories(): Int {
        val height = serviceData.height
        val weight = serviceData.weight

        // Missing profile values load as 0 in loadData, so the estimate stays 0 until both height
        // and weight are positive.
        if(height <= 0 || weight <= 0) return 0
        // Int times Double yields a Double, so nothing truncates here; for example, 10000 steps at
        // height 170 gives 10000 * 170 / 100000 * 0.45 = 7.65.
        val totalStrideDistKm = serviceData.dailySteps * height / 100000 * 0.45
        val caloriesPerKm = 0.5
        val totalStrideKm = BigDecimal(totalStrideDistKm).setScale(2, RoundingMode.HALF_UP).toDouble()

        // Continuing the example with weight 60: 60 * 0.5 * 7.65 = 229.5, which rint rounds to the
        // even neighbour, 230.
        return Math.rint(weight * caloriesPerKm * totalStrideKm).toInt()
    }

    private fun canDrawOverlay(context: Context) = Settings.canDrawOverlays(context)

    private fun buildRemoteViews(isCompact: Boolean, calories: Int): RemoteViews {
        // The compact layout has no progress bar, so setProgressBar is called only for the full
        // layout.
        val layoutId = if (isCompact) Layouts.compact else Layouts.full
        val remoteViews = RemoteViews(applicationContext.packageName, layoutId)
        remoteViews.setTextViewText(Ids.dailySteps, serviceData.dailySteps.toString())
        remoteViews.setTextViewText(Ids.calories, calories.toString())

        if (!isCompact) {
            remoteViews.setProgressBar(Ids.progress, serviceData.target, serviceData.dailySteps, false)
        }
        return remoteViews
    }

    private fun buildNotification(): Notification {
        val icon = Drawables.icon

        val pendingIntent = createPendingIntent()

        val calories = calculateCalories()
        // The compact view is used only by the pre-Android 8 builder below; the newer branches use
        // the full view for both content views.
        val compactView = buildRemoteViews(true, calories)
        val fullView = buildRemoteViews(false, calories)

        return when {
            // FOREGROUND_SERVICE_IMMEDIATE makes Android 12 and later show the notification at
            // once instead of deferring it.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->{
                Notification.Builder(this, "step_service")
                    .setOngoing(true)
                    .setSmallIcon(icon)
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .setCustomContentView(fullView)
                    .setCustomBigContentView(fullView)
                    .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
                    .build()
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                Notification.Builder(this, "step_service")
                    .setOngoing(true)
                    .setSmallIcon(icon)
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .setCustomContentView(fullView)
                    .setCustomBigContentView(fullView)
                    .build()
            }
            else -> {
                // Before Android 8 there are no channels, so sound and priority are set on the
                // notification itself, and setContent also installs the compact layout as the
                // legacy content view.
                NotificationCompat.Builder(this, "step_service").apply {
                    setOngoing(true)
                    setSmallIcon(icon)
                    setWhen(System.currentTimeMillis())
                    setCustomContentView(compactView)
                    setCustomBigContentView(fullView)
                    setContent(compactView)
                    setContentIntent(pendingIntent)
                    setSound(null)
                    setPriority(NotificationCompat.PRIORITY_DEFAULT)
                }.build()
            }
        }
    }

    private fun createNotificationChannel() {
        val notificationManager = getSystemService(NotificationManager::class.java)

        // The channel is created only when missing, so repeated starts keep the existing
        // "step_service" channel that the builders above refer to.
        if (notificationManager?.getNotificationChannel("step_service") == null) {
            val notificationChannel = NotificationChannel("step_service", "Walk City", NotificationManager.IMPORTANCE_LOW).apply {
                enableVibration(false)
                setSound(null, null)
                setShowBadge(false)
            }
            notificationManager?.createNotificationChannel(notificationChannel)
        }
    }

    // Opens the app directly when overlays are not allowed, otherwise notifies the broadcast receiver.
    private fun createPendingIntent(): PendingIntent {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !canDrawOverlay(applicationContext)) {
            val launchIntent = applicationContext.packageManager.getLaunchIntentForPackage(applicationContext.packageName)
            PendingIntent.getActivity(this, 301, launchIntent, PendingIntent.FLAG_IMMUTABLE)
        } else {
            val intent = Intent("onNotificationPressed").apply {
                setPackage(packageName)
            }
            PendingIntent.getBroadcast(this, 302, intent, PendingIntent.FLAG_IMMUTABLE)
        }
    }

    private fun loadServiceData() {
        this.serviceData = CalnoVoServiceData.loadData(applicationContext)
    }

    @SuppressLint("WrongConstant", "SuspiciousIndentation")
    private fun startForegroundMode() {
        // The channel must exist before startForeground posts the notification on Android 8 and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }
        val notification = buildNotification()
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                startForeground(257, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST)
            }
            else -> {
                startForeground(257, notification)
            }
        }
        // Set before the sensor lookup, so stopForegroundMode still works when the device has no
        // step counter and no listener was added.
        running = true
        val sensorManager = getSystemService(SensorManager::class.java)
        sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)?.let {
            sensorManager.registerListener(stepListener, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    private fun stopForegroundMode() {
        // The running flag means a stopService command followed by onDestroy unregisters and stops
        // only once.
        if (!running) return
        getSystemService(SensorManager::class.java)?.unregisterListener(stepListener)
        stopForeground(true)
        stopSelf()
        running = false
    }

    private fun updateNotification() {
        val notification = buildNotification()
        val notificationManager = getSystemService(NotificationManager::class.java)
        // Reusing id 257 replaces the foreground notification in place rather than posting a
        // second one.
        notificationManager?.notify(257, notification)
    }

    // Each total from the step-counter sensor is recorded, then shown.
    override fun setSteps(value: Int) {
        // updateSteps commits synchronously and stores "updateService" as the command, so the
        // onStartCommand run by refresh reads the new count and only rebuilds the notification.
        CalnoVoServiceData.updateSteps(applicationContext, "updateService", value)
        refresh()
    }

    override fun refresh() {
        // Reuses the start path with a null intent; the stored serviceName, not the intent,
        // decides what happens.
        onStartCommand(null, -1, -1)
    }

    override fun onCreate() {
        super.onCreate()
        CalnoVoEventHolder.registerEvents(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        stopForegroundMode()
        CalnoVoEventHolder.registerEvents(null)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        loadServiceData()
        // Any other name, such as "checkService" written by checkPendingSteps or the empty default
        // from loadData, does nothing here and still returns START_STICKY.
        when (this.serviceData.serviceName) {
            "startService" -> startForegroundMode()
            "updateService" -> updateNotification()
            "updateUserInfo" -> updateNotification()
            "stopService" -> {
                stopForegroundMode()
                return START_NOT_STICKY
            }
        }

        // START_STICKY lets the system recreate the service after it is killed; the next
        // onStartCommand then acts on whatever name is stored.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Readable anywhere but written only inside the service; it is true from
         * startForegroundMode until stopForegroundMode.
         */
        var running = false
            private set
    }
}
