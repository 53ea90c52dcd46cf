/*
 * Hosts the Flutter UI and serves the "app.skyline/media" method channel. startCall and stopCall
 * start or stop CallService and update the callActive and videoCall flags. pictureInPicture is
 * handled here, and every other method is passed to the MediaBridge in routes. Those flags gate
 * picture-in-picture, which is entered on request from Dart or when the user leaves the app.
 * AlertBridge receives new intents, and MediaBridge is told of picture-in-picture changes and is
 * disposed on destroy.
 */
package app.skyline.skyline

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.util.Rational
import androidx.lifecycle.Lifecycle
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    /**
     * Null until configureFlutterEngine runs, so the lifecycle callbacks use safe calls.
     */
    private var routes: MediaBridge? = null
    private var alerts: AlertBridge? = null
    /**
     * stopCall clears only callActive; since picture-in-picture needs both flags, a leftover
     * videoCall does nothing until the next startCall overwrites it.
     */
    private var callActive = false
    private var videoCall = false

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        alerts = AlertBridge(this, flutterEngine.dartExecutor.binaryMessenger)
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel("skyline_messages", "Messages and invitations", NotificationManager.IMPORTANCE_HIGH),
            )
        }
        routes = MediaBridge(this, flutterEngine.dartExecutor.binaryMessenger)
        // Any exception thrown in a branch, including the lifecycle check, reaches Dart as
        // MEDIA_ERROR with its message.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "app.skyline/media").setMethodCallHandler { call, result ->
            try {
                // Methods other than the three named ones go to routes with the same result
                // object.
                when (call.method) {
                    "startCall" -> {
                        // The call service is only started while the activity is at least started.
                        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                            throw IllegalStateException("Open Skyline before starting or restoring a call")
                        }
                        // A missing or null "video" argument counts as false.
                        val video = call.argument<Boolean>("video") == true
                        val intent = Intent(this, CallService::class.java)
                            .putExtra("video", video)
                        // From API 26 a background start needs startForegroundService, which
                        // obliges the service to call startForeground soon after.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(intent)
                        } else {
                            startService(intent)
                        }
                        callActive = true
                        videoCall = video
                        result.success(true)
                    }

                    "pictureInPicture" -> result.success(enterCallPip())

                    "stopCall" -> {
                        callActive = false
                        stopService(Intent(this, CallService::class.java))
                        result.success(true)
                    }

                    else -> routes!!.handle(call, result)
                }
            } catch (exception: Exception) {
                result.error("MEDIA_ERROR", exception.message, null)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        alerts?.capture(intent)
    }

    private fun enterCallPip(): Boolean {
        // Each unmet condition returns false instead of throwing, so a plain voice call gives
        // false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !callActive || !videoCall) return false
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) ||
            isFinishing || isDestroyed || isInPictureInPictureMode) return false
        return try {
            val parameters = PictureInPictureParams.Builder()
                .setAspectRatio(Rational(9, 16))
                .build()
            enterPictureInPictureMode(parameters)
        } catch (_: IllegalStateException) {
            false
        } catch (_: SecurityException) {
            false
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Runs when the user leaves by choice, for example by pressing Home, so a video call
        // shrinks on its own.
        if (callActive && videoCall) enterCallPip()
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        routes?.pipChanged(isInPictureInPictureMode)
    }

    override fun onDestroy() {
        routes?.dispose()
        super.onDestroy()
    }
}
