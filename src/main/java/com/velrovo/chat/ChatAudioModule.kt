/*
 * Lets JavaScript start and stop the call-audio foreground service through promises and read the
 * service's static active flag; tearing down the module also stops the service.
 */
package com.velrovo.chat

import android.content.Intent

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class ChatAudioModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {
  override fun getName() = "ChatAudioService"

  @ReactMethod
  fun begin(promise: Promise) {
    try {
      // Any exception from starting the service becomes a CALL_FOREGROUND rejection instead of
      // escaping the bridge.
      context.startForegroundService(Intent(context, ChatAudioService::class.java))
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("CALL_FOREGROUND", error)
    }
  }

  @ReactMethod
  fun end(promise: Promise) {
    // Resolves true even when no service was running, since the result of stopService is ignored.
    context.stopService(Intent(context, ChatAudioService::class.java))
    promise.resolve(true)
  }

  @ReactMethod
  fun active(promise: Promise) = promise.resolve(ChatAudioService.active)

  override fun invalidate() {
    context.stopService(Intent(context, ChatAudioService::class.java))
    super.invalidate()
  }
}
