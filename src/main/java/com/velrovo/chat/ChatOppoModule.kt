/*
 * Registers the device with the OPPO push service through reflection, so the module loads even
 * without the HeyTap SDK, and a missing class becomes an SDK_UNAVAILABLE rejection. Only one
 * register call may be in flight: its promise is held in pending and settled by the SDK's
 * onRegister callback, by a 12-second timeout on the main-thread handler, by an exception, or by
 * module teardown. Whichever comes first clears pending, so the later paths find nothing to
 * settle.
 */
package com.velrovo.chat

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.lang.reflect.Proxy

class ChatOppoModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {
  private var pending: Promise? = null
  private val handler = Handler(Looper.getMainLooper())

  override fun getName() = "ChatOppoPush"

  @ReactMethod
  fun register(appKey: String, clientSecret: String, consented: Boolean, promise: Promise) {
    if (!consented) {
      promise.reject("CONSENT_REQUIRED", "请先同意并开启通知")
      return
    }
    if (pending != null) {
      promise.reject("REGISTER_PENDING", "通知注册正在进行")
      return
    }

    try {
      val manager = Class.forName("com.heytap.msp.push.HeytapPushManager")
      val callback = Class.forName("com.heytap.msp.push.callback.ICallBackResultService")
      // Both calls are static, hence the null receiver; the SDK is initialised before the support
      // check.
      manager.getMethod("init", Context::class.java, Boolean::class.javaPrimitiveType).invoke(null, context, false)
      // Comparing with true also rejects a null or non-Boolean result.
      if (manager.getMethod("isSupportPush").invoke(null) != true) {
        promise.reject("UNSUPPORTED", "当前设备不支持 OPPO 通道")
        return
      }

      pending = promise
      // The proxy implements the SDK callback interface; only onRegister is handled, and any other
      // method call is answered with null.
      val listener =
        Proxy.newProxyInstance(callback.classLoader, arrayOf(callback)) { _, method, args ->
          if (method.name == "onRegister") {
            val completed = pending
            pending = null
            handler.removeCallbacksAndMessages(null)
            // Success needs code 0 and a non-empty token; code 0 with an empty token still
            // rejects.
            val code = (args?.getOrNull(0) as? Number)?.toInt()
            val token = args?.getOrNull(1)?.toString()
            if (code == 0 && !token.isNullOrEmpty()) completed?.resolve(token)
            else completed?.reject("REGISTER_FAILED", "OPPO 通知注册失败")
          }
          null
        }
      // Posted before register is invoked, so an onRegister that arrives during that call can
      // still cancel it; with no callback at all the promise is rejected after 12,000 ms.
      handler.postDelayed({
        pending?.reject("REGISTER_TIMEOUT", "OPPO 注册超时，请稍后重试")
        pending = null
      }, 12_000)

      manager.getMethod("register", Context::class.java, String::class.java, String::class.java, callback)
        .invoke(null, context, appKey, clientSecret, listener)
    } catch (error: Exception) {
      // Cleared, with any posted timeout, so a later register call is neither refused as
      // REGISTER_PENDING nor rejected early by this call's timeout.
      handler.removeCallbacksAndMessages(null)
      pending = null
      promise.reject("SDK_UNAVAILABLE", "尚未配置经核验的 OPPO SDK", error)
    }
  }

  @ReactMethod
  fun unregister(promise: Promise) {
    try {
      // Resolves false rather than rejecting when the SDK class or method is missing or the call
      // throws.
      Class.forName("com.heytap.msp.push.HeytapPushManager").getMethod("unRegister").invoke(null)
      promise.resolve(true)
    } catch (_: Exception) {
      promise.resolve(false)
    }
  }

  override fun invalidate() {
    handler.removeCallbacksAndMessages(null)
    pending?.reject("DISPOSED", "注册已取消")
    pending = null
    super.invalidate()
  }
}
