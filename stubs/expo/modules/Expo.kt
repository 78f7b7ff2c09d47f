/*
 * Stand-in for Expo's Android host parts, which are not served as a Maven package: the React host factory,
 * the activity delegate wrapper, and the application lifecycle dispatcher, which keeps what it was told.
 */
package expo.modules

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object ExpoReactHostFactory {
  /**
   * Unlike Expo, this stub ignores useDevSupport and builds a plain host.
   */
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>, useDevSupport: Boolean) = ReactHost(context, packageList)
}

class ReactActivityDelegateWrapper(activity: ReactActivity, isNewArchitectureEnabled: Boolean, private val delegate: ReactActivityDelegate) :
  ReactActivityDelegate(activity, null) {
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() = delegate.onResume()
}

object ApplicationLifecycleDispatcher {
  var createdApplication: Application? = null
    private set
  var configuration: Configuration? = null
    private set

  /**
   * Only stores the application; Expo forwards it to each package's lifecycle listeners.
   */
  fun onApplicationCreate(application: Application) {
    createdApplication = application
  }

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    configuration = newConfig
  }
}
