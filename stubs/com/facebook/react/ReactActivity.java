/*
 * Stand-in for React Native's ReactActivity (react-android's bridge needs native libraries that this JVM
 * cannot load): it creates its delegate, runs it as the activity is created and resumed, and hands a back
 * press to invokeDefaultOnBackPressed. Java, as in React Native, so that Kotlin reads getMainComponentName()
 * as the property mainComponentName.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {
  private final ReactActivityDelegate delegate = createReactActivityDelegate();

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    delegate.onResume();
  }

  @Override
  public void onBackPressed() {
    // Goes straight to the default, unlike React Native, which first offers the press to JS
    // through the delegate.
    invokeDefaultOnBackPressed();
  }

  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
