package expo.modules.callscreen

import android.content.Context
import android.os.PowerManager
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Expo module bridging call-specific native affordances to JS:
 *
 * - Proximity sensor wake lock: turns the screen off near the user's ear during a voice call
 *   (via `PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK`).
 * - Runtime toggle of showing the current activity over the lock screen and turning the screen on.
 */
public class CallScreenModule : Module() {
  private var proximityLock: PowerManager.WakeLock? = null

  override fun definition() = ModuleDefinition {
    Name("CallScreen")

    Function("setProximity") { enabled: Boolean ->
      val ctx = appContext.reactContext ?: return@Function
      val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
      if (enabled) {
        // The held check makes repeated enables do nothing while the lock is held, and takes it
        // again once it has timed out; on devices without the wake lock level, enabling silently
        // does nothing.
        if (proximityLock?.isHeld != true && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
          @Suppress("DEPRECATION")
          proximityLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "valdarex:call-proximity")
          // A 4-hour timeout, so the lock is dropped even if disable never comes.
          proximityLock?.acquire(4 * 60 * 60 * 1000L)
        }
      } else {
        // Releasing with the wait flag keeps the screen off until the object moves away from the
        // sensor, so turning the feature off with the phone at the ear doesn't light the screen.
        proximityLock?.let { if (it.isHeld) it.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY) }
        proximityLock = null
      }
    }

    // Runtime toggle of the launch-over-lock window behaviour for the current activity.
    Function("setOverLockScreen") { enabled: Boolean ->
      val activity = appContext.currentActivity ?: return@Function
      // Window and activity flags must be changed on the UI thread.
      activity.runOnUiThread {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
          activity.setShowWhenLocked(enabled)
          activity.setTurnScreenOn(enabled)
        } else {
          @Suppress("DEPRECATION")
          if (enabled) {
            activity.window.addFlags(
              android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
          } else {
            activity.window.clearFlags(
              android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
          }
        }
      }
    }

    OnDestroy {
      proximityLock?.let { if (it.isHeld) it.release() }
      proximityLock = null
    }
  }
}
