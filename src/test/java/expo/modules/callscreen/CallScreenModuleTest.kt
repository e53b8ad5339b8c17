/*
 * Checks CallScreen through the host on a Robolectric MainActivity. setProximity should take one
 * proximity wake lock and reuse it on repeated calls. It should release that lock on false or when
 * the activity is destroyed, and take none where the power manager reports the level unsupported.
 * setOverLockScreen should set and clear showWhenLocked and turnScreenOn together.
 */
package expo.modules.callscreen

import android.content.Context
import android.os.PowerManager
import com.valdarex.desktop.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class CallScreenModuleTest {
  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val activity = controller.get()

  /**
   * Tells the shadow power manager whether the proximity level is supported; each test sets this
   * before its first setProximity call.
   */
  private fun proximitySupported(supported: Boolean) {
    val powerManager = activity.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
    shadowOf(powerManager).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, supported)
  }

  @Test
  fun proximityTakesOneLockAndDisableReleasesIt() {
    proximitySupported(true)
    activity.host.call("CallScreen", "setProximity", true)
    // Taken after the first call; the identity check after the second call shows that no second
    // lock was created.
    val lock = ShadowPowerManager.getLatestWakeLock()
    activity.host.call("CallScreen", "setProximity", true)
    assertTrue(lock.isHeld)
    assertEquals(lock, ShadowPowerManager.getLatestWakeLock())
    activity.host.call("CallScreen", "setProximity", false)
    assertFalse(lock.isHeld)
  }

  @Test
  fun proximityTakesNoLockWhereTheLevelIsUnsupported() {
    proximitySupported(false)
    activity.host.call("CallScreen", "setProximity", true)
    assertNull(ShadowPowerManager.getLatestWakeLock())
  }

  @Test
  fun tearingTheHostDownReleasesTheLock() {
    proximitySupported(true)
    activity.host.call("CallScreen", "setProximity", true)
    // Driving the lifecycle to destroy runs MainActivity.onDestroy, which tears down the host and
    // so every module's OnDestroy.
    controller.pause().stop().destroy()
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
  }

  @Test
  fun overLockScreenSetsAndClearsShowWhenLockedAndTurnScreenOn() {
    activity.host.call("CallScreen", "setOverLockScreen", true)
    assertTrue(shadowOf(activity).getShowWhenLocked())
    assertTrue(shadowOf(activity).getTurnScreenOn())
    activity.host.call("CallScreen", "setOverLockScreen", false)
    assertFalse(shadowOf(activity).getShowWhenLocked())
    assertFalse(shadowOf(activity).getTurnScreenOn())
  }
}
