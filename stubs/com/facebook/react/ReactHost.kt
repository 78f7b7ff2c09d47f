/*
 * Stand-in for React Native's host and application entry points (react-android needs native libraries that
 * this JVM cannot load). The host starts when an activity loads an app in it: it creates one React context
 * and each package's native modules, as React Native's bridge does, and a resumed activity becomes the
 * context's current activity.
 */
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

interface ReactPackage {
  fun createNativeModules(context: ReactApplicationContext): List<NativeModule>

  fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>>
}

interface ReactApplication {
  val reactHost: ReactHost
}

/**
 * A class here; React Native's ReactHost is an interface.
 */
class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  var currentReactContext: ReactApplicationContext? = null
    private set

  /** The components loaded in this host, in order. */
  val loadedComponents = mutableListOf<String>()

  fun loadApp(component: String) {
    if (currentReactContext == null) {
      val reactContext = ReactApplicationContext(context)
      packages.flatMap { it.createNativeModules(reactContext) }.forEach { reactContext.nativeModules[it.getName()] = it }
      currentReactContext = reactContext
    }
    loadedComponents += component
  }

  fun onHostResume(activity: Activity?) {
    currentReactContext?.currentActivity = activity
  }
}

open class ReactActivityDelegate(private val activity: ReactActivity, private val mainComponentName: String?) {
  private val reactHost get() = (activity.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    mainComponentName?.let { reactHost.loadApp(it) }
  }

  open fun onResume() = reactHost.onHostResume(activity)
}

object ReactNativeApplicationEntryPoint {
  /** The context that React Native was last loaded for. */
  var loadedFor: Context? = null
    private set

  fun loadReactNative(context: Context) {
    // Only records the context; React Native loads its native libraries here.
    loadedFor = context
  }
}

/** Stands for the list that autolinking generates from the JS dependencies: this app autolinks none. */
class PackageList(application: Application) {
  val packages = ArrayList<ReactPackage>()
}
