/* Stand-in for React Native's view manager type (react-android cannot load on this JVM); the app provides none. */
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
