/* Stand-in for React Native's device event module (react-android cannot load on this JVM): its JS emitter. */
package com.facebook.react.modules.core

class DeviceEventManagerModule {
  fun interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
