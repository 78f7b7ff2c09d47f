/*
 * Stand-in for the Heytap (OPPO) push SDK's manager, which is not served: a small push service. After init
 * the device supports push; register answers later on the main looper, with code 0 and a registration id
 * made from the package and app key when key and secret are given, and an error code otherwise.
 */
package com.heytap.msp.push

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.heytap.msp.push.callback.ICallBackResultService
import java.util.UUID

object HeytapPushManager {
  private const val INVALID_APP = -1
  private var initialized = false
  private var registerId: String? = null

  @JvmStatic fun init(context: Context, needLog: Boolean) {
    initialized = true
  }

  /**
   * True after init on any device, where the SDK reports whether the phone supports push.
   */
  @JvmStatic fun isSupportPush() = initialized

  @JvmStatic fun register(context: Context, appKey: String, appSecret: String, callback: ICallBackResultService) {
    val id = if (appKey.isEmpty() || appSecret.isEmpty()) null else UUID.nameUUIDFromBytes("${context.packageName}:$appKey".toByteArray()).toString()
    Handler(Looper.getMainLooper()).post {
      registerId = id
      callback.onRegister(if (id == null) INVALID_APP else 0, id)
    }
  }

  @JvmStatic fun unRegister() {
    registerId = null
  }

  @JvmStatic fun getRegisterID() = registerId
}
