/*
 * Runs as a foreground service that records the device's location while an assignment id is active
 * and sends each fix to the driver API. onStartCommand takes the assignment id from the intent,
 * from memory or from the preference store, saves it, shows the ongoing notification and registers
 * GPS and network listeners on the main looper. In onLocationChanged, shouldUpload filters each
 * fix; an accepted fix goes into the LocationUploadQueue built on the same store, and drainQueue
 * then uploads pending payloads on an IO coroutine. The stop action, missing permissions or no
 * usable provider all end tracking through stopTracking, and only the stop action clears the saved
 * assignment.
 */
package live.agentjack.noqueueeats.driver.location

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import java.time.Instant
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import live.agentjack.noqueueeats.driver.MainActivity
import live.agentjack.noqueueeats.driver.R
import live.agentjack.noqueueeats.driver.data.DriverApiClient
import live.agentjack.noqueueeats.driver.data.DriverLocationPayload
import live.agentjack.noqueueeats.driver.data.SharedPreferenceStore

class DriverLocationService : Service(), LocationListener {
    private lateinit var store: SharedPreferenceStore
    private lateinit var api: DriverApiClient
    private lateinit var queue: LocationUploadQueue
    private lateinit var locationManager: LocationManager
    /**
     * SupervisorJob keeps one failed upload coroutine from cancelling the scope; onDestroy cancels
     * it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var assignmentId: String? = null
    /**
     * Both throttle fields are set only after a payload is queued, so rejected fixes don't reset
     * the interval.
     */
    private var lastUploadedLocation: Location? = null
    private var lastUploadMillis = 0L

    override fun onCreate() {
        super.onCreate()
        store = SharedPreferenceStore(this)
        queue = LocationUploadQueue(store)
        locationManager = getSystemService(LocationManager::class.java)
        api = DriverApiClient.create(store)
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            // Clears the saved id so a later restart without an extra has nothing to resume.
            stopTracking(clearAssignment = true)
            return START_NOT_STICKY
        }

        // Fallback order is intent extra, then the in-memory id, then the stored key; a sticky
        // restart delivers a null intent, so the stored key recovers the assignment.
        assignmentId = intent?.getStringExtra(EXTRA_ASSIGNMENT_ID) ?: assignmentId ?: store.getString(KEY_ACTIVE_ASSIGNMENT)
        val activeAssignmentId = assignmentId
        if (activeAssignmentId.isNullOrBlank()) {
            stopSelf()
            return START_NOT_STICKY
        }

        // Saved before any work so a killed-and-restarted service can find it again.
        store.putString(KEY_ACTIVE_ASSIGNMENT, activeAssignmentId)
        // The notification channel already exists because onCreate creates it before any start
        // command.
        startForeground(NOTIFICATION_ID, notification())
        startLocationUpdates()
        // Retries payloads left over from earlier failed uploads.
        drainQueue()
        return START_STICKY
    }

    override fun onDestroy() {
        runCatching { locationManager.removeUpdates(this) }
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onLocationChanged(location: Location) {
        // Fixes that arrive after the assignment is cleared are dropped.
        val activeAssignmentId = assignmentId ?: return
        if (!shouldUpload(location)) return

        // The id joins the assignment id with a random UUID, so queue.remove deletes exactly this
        // payload after upload.
        val payload = DriverLocationPayload(
            "$activeAssignmentId-${UUID.randomUUID()}",
            activeAssignmentId,
            location.latitude,
            location.longitude,
            if (location.hasAccuracy()) location.accuracy.toDouble() else null,
            if (location.hasBearing()) location.bearing.toDouble() else null,
            // m/s to km/h
            if (location.hasSpeed()) location.speed * 3.6 else null,
            Instant.ofEpochMilli(location.time).toString(),
        )
        // Queued before the upload attempt, so a failed request leaves the fix pending.
        queue.enqueue(payload)
        lastUploadedLocation = location
        // Interval timing starts from the later of the fix time and the wall clock, so a fix
        // stamped ahead of the device clock delays the next time-based upload.
        lastUploadMillis = maxOf(location.time, System.currentTimeMillis())
        drainQueue()
    }

    @Deprecated("Deprecated by Android")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

    override fun onProviderEnabled(provider: String) = Unit

    override fun onProviderDisabled(provider: String) = Unit

    private fun startLocationUpdates() {
        val hasFine = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasCoarse = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!hasFine && !hasCoarse) {
            // The saved assignment is kept so tracking can resume once permission is granted.
            stopTracking(clearAssignment = false)
            return
        }

        // GPS needs fine permission; the network provider is tried with either permission, and
        // each entry records whether its request succeeded.
        val providerStarted = buildList {
            if (hasFine && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                add(requestProvider(LocationManager.GPS_PROVIDER))
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                add(requestProvider(LocationManager.NETWORK_PROVIDER))
            }
        }

        // Also true for an empty list, when both providers are disabled.
        if (providerStarted.none { it }) {
            stopTracking(clearAssignment = false)
        }
    }

    /**
     * Permission was checked by the caller; a revoked permission or unknown provider returns false
     * instead of throwing.
     */
    @SuppressLint("MissingPermission")
    private fun requestProvider(provider: String): Boolean {
        return try {
            // Passing mainLooper delivers onLocationChanged on the main thread.
            locationManager.requestLocationUpdates(provider, MIN_UPLOAD_INTERVAL_MS, MIN_DISTANCE_METERS, this, mainLooper)
            true
        } catch (_: SecurityException) {
            false
        } catch (_: IllegalArgumentException) {
            false
        }
    }

    private fun shouldUpload(location: Location): Boolean {
        // The first fix after start is always uploaded.
        val previous = lastUploadedLocation ?: return true
        val movedEnough = location.distanceTo(previous) >= MIN_DISTANCE_METERS
        val waitedEnough = System.currentTimeMillis() - lastUploadMillis >= MIN_UPLOAD_INTERVAL_MS
        // Either condition is enough: for example, a fix 10 m away but 20 s after the last upload
        // passes on time.
        return movedEnough || waitedEnough
    }

    // Uploads queued locations in order; stops at the first failure so the rest stay queued.
    private fun drainQueue() {
        // Each call starts a separate coroutine that reads the pending list once at its start.
        scope.launch {
            for (payload in queue.pending()) {
                try {
                    api.uploadLocation(payload)
                    queue.remove(payload.clientLocationId)
                } catch (e: Exception) {
                    break
                }
            }
        }
    }

    private fun stopTracking(clearAssignment: Boolean) {
        // Failures while removing updates are ignored so the service still stops.
        runCatching { locationManager.removeUpdates(this) }
        if (clearAssignment) {
            store.putString(KEY_ACTIVE_ASSIGNMENT, null)
            assignmentId = null
        }
        // Removes the ongoing notification along with leaving the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun notification(): Notification {
        // Tapping the notification opens MainActivity; FLAG_UPDATE_CURRENT refreshes an existing
        // intent with request code 0.
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_driver_icon)
            .setContentTitle(getString(R.string.tracking_notification_title))
            .setContentText(getString(R.string.tracking_notification_text))
            .setOngoing(true)
            .setContentIntent(openApp)
            .build()
    }

    private fun createNotificationChannel() {
        // Low importance keeps the ongoing tracking notification silent.
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.tracking_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        )
        NotificationManagerCompat.from(this).createNotificationChannel(channel)
    }

    companion object {
        private const val ACTION_STOP = "live.agentjack.noqueueeats.driver.STOP_TRACKING"
        private const val EXTRA_ASSIGNMENT_ID = "assignment_id"
        private const val KEY_ACTIVE_ASSIGNMENT = "active_assignment_id"
        private const val CHANNEL_ID = "active_delivery_tracking"
        private const val NOTIFICATION_ID = 4101
        private const val MIN_UPLOAD_INTERVAL_MS = 15_000L
        private const val MIN_DISTANCE_METERS = 25f

        fun startIntent(context: Context, assignmentId: String): Intent {
            return Intent(context, DriverLocationService::class.java)
                .putExtra(EXTRA_ASSIGNMENT_ID, assignmentId)
        }

        /**
         * Intent whose action makes onStartCommand stop tracking and clear the saved assignment.
         */
        fun stopIntent(context: Context): Intent {
            return Intent(context, DriverLocationService::class.java).setAction(ACTION_STOP)
        }
    }
}
