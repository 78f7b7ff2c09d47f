/*
 * Stand-in for Tencent's TRTC SDK (cloud voice rooms), which is not served here and needs its service: one
 * shared instance that keeps the calls made on it, in order.
 */
package com.tencent.trtc

import android.content.Context

class TRTCCloud private constructor() {
  val calls = mutableListOf<String>()

  fun stopLocalAudio() {
    calls += "stopLocalAudio"
  }

  fun exitRoom() {
    calls += "exitRoom"
  }

  companion object {
    private val shared = TRTCCloud()

    /**
     * The context is ignored; every call returns the same instance.
     */
    @JvmStatic fun sharedInstance(context: Context) = shared
  }
}
