/*
 * Stand-in for React Native's bridge (react-android needs native libraries that this JVM cannot load): the
 * React context with the native modules that the host made, modules and their promises, and plain
 * Java-backed arrays and maps. Events sent through getJSModule(RCTDeviceEventEmitter) are kept in events,
 * where the JS side reads them.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import com.facebook.react.modules.core.DeviceEventManagerModule

interface NativeModule {
  fun getName(): String

  fun invalidate() = Unit
}

/**
 * Drops the context, so getReactApplicationContext(), which React Native's class offers, does not
 * exist here.
 */
abstract class ReactContextBaseJavaModule(context: ReactApplicationContext) : NativeModule

annotation class ReactMethod

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, throwable: Throwable?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  private val uiQueue = Handler(Looper.getMainLooper())

  /** The native modules by name. */
  val nativeModules = linkedMapOf<String, NativeModule>()

  /** The events emitted to the JS side, in order, as name and data. */
  val events = mutableListOf<Pair<String, Any?>>()

  var currentActivity: Activity? = null

  fun runOnUiQueueThread(runnable: Runnable) {
    uiQueue.post(runnable)
  }

  /**
   * Always a recording emitter; other module types fail the cast, where React Native proxies any
   * JavaScriptModule.
   */
  fun <T> getJSModule(type: Class<T>): T =
    type.cast(DeviceEventManagerModule.RCTDeviceEventEmitter { name, data -> events += name to data })
}

interface ReadableArray {
  fun size(): Int

  fun getString(index: Int): String?
}

class JavaOnlyArray(private val items: MutableList<Any?> = mutableListOf()) : ReadableArray {
  override fun size() = items.size

  override fun getString(index: Int) = items[index] as String?

  fun pushMap(map: JavaOnlyMap?) {
    items += map
  }

  fun toArrayList() = ArrayList(items)
}

class JavaOnlyMap : HashMap<String, Any?>() {
  fun putString(key: String, value: String?) {
    this[key] = value
  }

  fun putBoolean(key: String, value: Boolean) {
    this[key] = value
  }
}

object Arguments {
  fun createArray() = JavaOnlyArray()

  fun createMap() = JavaOnlyMap()
}
