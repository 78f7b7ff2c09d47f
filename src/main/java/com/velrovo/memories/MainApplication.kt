/*
 * Application entry point that lazily builds the React host from the autolinked package list plus
 * the chat and billing packages, with dev support off. On create it sets the New Architecture
 * release level, loads React Native and passes lifecycle events to the Expo dispatcher.
 */
package com.velrovo.memories

import android.app.Application
import android.content.res.Configuration

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.velrovo.billing.VelroVoBillingPackage
import com.velrovo.chat.ChatAudioPackage

import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          add(ChatAudioPackage())
          add(VelroVoBillingPackage())
        },
      useDevSupport = false,
    )
  }

  override fun onCreate() {
    super.onCreate()
    // valueOf on the uppercased name yields STABLE; the catch gives the same value if the name
    // matches no ReleaseLevel constant.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Forwarded so that Expo modules also receive configuration changes.
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
