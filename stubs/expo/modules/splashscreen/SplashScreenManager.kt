/* Stand-in for Expo's splash screen manager, which is not served as a Maven package: it keeps the activity registered. */
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  var registeredActivity: Activity? = null
    private set

  /**
   * Only stores the activity; Expo installs its splash screen on it.
   */
  fun registerOnActivity(activity: Activity) {
    registeredActivity = activity
  }
}
