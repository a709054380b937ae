/*
 * Runs as a foreground service that tracks the device's position and posts it to the server every
 * 15 seconds. A fused-location callback keeps overwriting the latest coordinates. A Handler loop,
 * started once from onStartCommand, calls pulse() on each tick. pulse() appends the current point
 * to a queue and sends at most the first 30 queued points; a successful reply drops exactly what
 * was sent. While uploads fail, the time between attempts is summed into delay, which is reported
 * in seconds alongside the queue size. The isWorking flag keeps a second request from starting
 * while one is in flight.
 */
package ir.syvoza.b2b.driver.services

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import ir.syvoza.b2b.driver.R
import ir.syvoza.b2b.driver.network.PulseApi
import ir.syvoza.b2b.driver.ui.activities.LaunchActivity
import ir.syvoza.b2b.driver.utils.AppData
import ir.syvoza.b2b.driver.utils.MapUtils
import java.util.Calendar
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PulseService : Service() {
    private val channelID = "payla_b2b_driver_pulse_service"

    private var handler: Handler = Handler()
    private var runnable: Runnable? = null
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationCallback: LocationCallback

    /**
     * These hold the unknown-position values until the first fix arrives, and keep them for good
     * if location permission was never granted.
     */
    private var myLat = MapUtils.UNKNOWN_LAT
    private var myLng = MapUtils.UNKNOWN_LONG
    /**
     * Milliseconds spent retrying since the last upload that emptied the queue; it is reduced in
     * proportion when only part of the queue is sent.
     */
    private var delay = 0L
    /**
     * Time of the first failure in a run of failures; it is null while uploads are succeeding.
     */
    private var lastTryTimeStamp: Long? = null
    private var isWorking = false
    private var isRunning = false

    /**
     * Queue of JSON position strings, oldest first, and not yet acknowledged by the server.
     */
    private var locations = mutableListOf<String>()

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()

        // Requests high-accuracy fixes every 15 seconds, which matches the upload period.
        val locationRequest: LocationRequest? = LocationRequest.create()?.apply {
            interval = 15000
            fastestInterval = 15000
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                locationResult ?: return

                // Only the last location in a batch survives, so the newest fix wins.
                for (location in locationResult.locations) {
                    myLat = location.latitude
                    myLng = location.longitude
                }
            }
        }

        // Without fine-location permission no updates are requested, and the coordinates stay
        // unknown.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )
        }
    }

    override fun onDestroy() {
        // Cancelling the pending tick stops the upload loop; removing the callback stops location
        // delivery.
        runnable?.let { handler.removeCallbacks(it) }
        fusedLocationClient.removeLocationUpdates(locationCallback)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // A service receives onStartCommand on every start call, so this guard stops duplicate
        // upload loops from being scheduled.
        if (!isRunning) {
            isRunning = true
            period()
        }

        createNotificationChannel()

        val pendingIntent: PendingIntent =
            Intent(this, LaunchActivity::class.java).let { notificationIntent ->
                PendingIntent.getActivity(this, 0, notificationIntent, 0)
            }
        val notification: Notification = NotificationCompat.Builder(this, channelID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.connect_to_payla))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .build()

        startForeground(-1, notification)

        return START_STICKY_COMPATIBILITY
    }

    private fun createNotificationChannel() {
        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.pulse_service_channel_name)
            val description = getString(R.string.pulse_service_channel_description)
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(channelID, name, importance).apply {
                this.description = description
            }

            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun period() {
        runnable = object : Runnable {
            override fun run() {
                pulse()
                // The next tick is scheduled as soon as pulse() returns, not when the reply
                // arrives, so ticks keep a steady 15-second pace.
                handler.postDelayed(runnable!!, 15000)
            }
        }
        // The first tick runs almost at once, after 1 ms.
        handler.postDelayed(runnable!!, 1)
    }

    private fun pulse() {
        // If a request is still pending, the whole tick is skipped, and no new point is queued for
        // it.
        if (isWorking) {
            return
        }
        isWorking = true

        var lat = myLat
        var lng = myLng

        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val sendLocations = mutableListOf<String>()
        var maxLocations = 30

        // When location services are switched off, the bad-position values are queued instead of a
        // stale fix.
        if (!LocationManagerCompat.isLocationEnabled(locationManager)) {
            lat = MapUtils.BAD_LAT
            lng = MapUtils.BAD_LONG
        }

        // After a failure, each later try adds the time since the previous try to delay, then
        // resets the timestamp. For example, tries 15 s apart add 15000 ms each.
        if (lastTryTimeStamp != null) {
            delay += Calendar.getInstance().timeInMillis - lastTryTimeStamp!!
            lastTryTimeStamp = Calendar.getInstance().timeInMillis
        }

        locations.add("{\"lat\":$lat,\"long\":$lng}")

        // This caps the batch at 30 points. With 12 queued, all 12 are sent; with 45 queued, only
        // the first 30 are sent.
        if (locations.size < 30)
            maxLocations = locations.size

        for (i in 0 until maxLocations)
            sendLocations.add(locations[i])

        PulseApi.pulseService.pulse(
            AppData(this).username,
            AppData(this).password,
            sendLocations,
            delay / 1000,
            locations.size
        )
            .enqueue(object :
                Callback<ResponseBody> {
                override fun onResponse(
                    call: Call<ResponseBody>,
                    response: Response<ResponseBody>
                ) {

                    if (response.isSuccessful) {
                        // If everything queued fit into one batch, the queue and the delay
                        // bookkeeping reset completely.
                        if (locations.size <= 30) {
                            locations.clear()
                            delay = 0
                            lastTryTimeStamp = null
                        } else {
                            // The delay is shared out per queued point, minus the new one, and the
                            // share for the sent points is subtracted. For example, with 40 queued
                            // and a delay of 39000: 39000/39 = 1000, times 30 is 30000, which
                            // leaves 9000. The division runs first in integer arithmetic.
                            delay -= delay / (locations.size - 1) * maxLocations
                            for (i in 0 until maxLocations)
                                locations.removeAt(0)
                        }
                    } else {
                        // A non-success reply counts as a failure, but only the first failure in a
                        // run sets the timestamp.
                        if (lastTryTimeStamp == null) lastTryTimeStamp =
                            Calendar.getInstance().timeInMillis
                    }
                    isWorking = false

                }

                // Network errors are handled like error replies: the queue is kept and the points
                // are sent again on a later tick.
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    if (lastTryTimeStamp == null) lastTryTimeStamp =
                        Calendar.getInstance().timeInMillis
                    isWorking = false
                }
            })
    }
}
