/*
 * Launches the app once and prints what loaded: the host's components, the release level and the
 * native module names. It asserts nothing, so it fails only if start-up throws or makes no React
 * context.
 */
package com.velrovo.memories

import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start: Robolectric creates MainApplication from the manifest, and MainActivity is set up and resumed. */
@RunWith(RobolectricTestRunner::class)
class AppLaunch {
  @Test
  fun launch() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val host = (RuntimeEnvironment.getApplication() as MainApplication).reactHost
    println("component: ${host.loadedComponents.joinToString()}")
    println("release level: ${DefaultNewArchitectureEntryPoint.releaseLevel}")
    println("native modules: ${host.currentReactContext!!.nativeModules.keys.joinToString()}")
  }
}
