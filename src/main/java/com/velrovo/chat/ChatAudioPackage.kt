/*
 * Registers the call-audio and OPPO push native modules with React Native and provides no view
 * managers; the host application adds it to its package list.
 */
package com.velrovo.chat

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class ChatAudioPackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
    listOf(ChatAudioModule(context), ChatOppoModule(context))

  override fun createViewManagers(context: ReactApplicationContext) = emptyList<ViewManager<*, *>>()
}
