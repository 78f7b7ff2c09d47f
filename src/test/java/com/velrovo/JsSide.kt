/*
 * Helpers that play the JS side in the Robolectric tests. RecordingPromise keeps how a
 * native-module call settled. launchApp takes MainActivity through create, start and resume, so
 * the app's React host builds its context and native modules. idleMainLooper runs the tasks posted
 * to the main looper, where the stubs deliver their answers.
 */
package com.velrovo

import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.velrovo.memories.MainActivity
import com.velrovo.memories.MainApplication
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A promise as the JS side holds one: it records how it settled, and fails a second settling. */
class RecordingPromise : Promise {
  var settled = false
    private set
  var value: Any? = null
    private set
  var code: String? = null
    private set

  override fun resolve(value: Any?) = settle(value, null)

  override fun reject(code: String, message: String?) = settle(null, code)

  override fun reject(code: String, throwable: Throwable?) = settle(null, code)

  override fun reject(code: String, message: String?, throwable: Throwable?) = settle(null, code)

  private fun settle(value: Any?, code: String?) {
    // A second resolve or reject throws IllegalStateException, which fails the test wherever it
    // happens.
    check(!settled) { "settled twice" }
    settled = true
    this.value = value
    this.code = code
  }
}

/** Starts MainActivity as Android does and returns the React context that the app's host made for it. */
fun launchApp(): ReactApplicationContext {
  val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  return (activity.application as MainApplication).reactHost.currentReactContext!!
}

fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()
