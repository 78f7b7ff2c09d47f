/*
 * Tests of MainApplication and MainActivity start-up against the React Native and Expo stubs.
 * Robolectric creates the application before each test. That must load React Native for it and
 * pass it, and later configuration changes, to Expo's lifecycle dispatcher. An activity's setup
 * then creates the React context, loads the main component and makes the activity current.
 */
package com.velrovo.memories

import android.content.res.Configuration
import android.os.Build
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainTest {
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication

  @Test
  fun appStartLoadsReactNativeAndTheNativeModules() {
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertSame(app, ReactNativeApplicationEntryPoint.loadedFor)
    assertSame(app, ApplicationLifecycleDispatcher.createdApplication)
    val config = Configuration(app.resources.configuration)
    app.onConfigurationChanged(config)
    assertSame(config, ApplicationLifecycleDispatcher.configuration)
    assertSame(app.reactHost, app.reactHost)
    assertNull(app.reactHost.currentReactContext)
    Robolectric.buildActivity(MainActivity::class.java).setup()
    // The names come in this order because the context keeps its modules in a linked map, in
    // creation order.
    assertEquals(
      listOf("ChatAudioService", "ChatOppoPush", "VelroVoBilling"),
      app.reactHost.currentReactContext!!.nativeModules.keys.toList(),
    )
  }

  @Test
  fun mainScreenLoadsMainAndBecomesTheCurrentActivity() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertSame(activity, SplashScreenManager.registeredActivity)
    assertEquals(listOf("main"), app.reactHost.loadedComponents)
    assertSame(activity, app.reactHost.currentReactContext!!.currentActivity)
  }

  @Test
  fun backFinishesFromApi31AndMovesTheTaskBackUpToApi30() {
    // Runs at Robolectric's configured SDK level, where a back press finishes the activity.
    val finished = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    finished.onBackPressed()
    assertTrue(finished.isFinishing)

    val moved = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val sdk = Build.VERSION.SDK_INT
    // SDK_INT is forced to 30 only around the back press and restored in finally, so a failure
    // cannot leave later tests on 30.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    try {
      moved.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    // At 30 the task goes to the back and the activity stays alive.
    assertTrue(shadowOf(moved).isTaskMovedToBack)
    assertFalse(moved.isFinishing)
  }
}
