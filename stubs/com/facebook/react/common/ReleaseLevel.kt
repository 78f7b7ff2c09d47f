/* Stand-in for React Native's release levels (react-android cannot load on this JVM): the one the app uses. */
package com.facebook.react.common

/**
 * Only STABLE here; React Native's enum also has EXPERIMENTAL and CANARY.
 */
enum class ReleaseLevel { STABLE }
