/*
 * Robolectric tests of the ChatAudioService and ChatOppoPush native modules. The audio module runs
 * a microphone foreground service with a call notification and a hang-up action, and the push
 * module registers through the Heytap push stub. setUp first resets state that outlives a test:
 * the service's static active flag, the calls recorded on the shared TRTCCloud and the push
 * manager's registration id. The call helper does not idle, because register answers on the main
 * looper and the tests look at the promise before and after idling.
 */
package com.velrovo.chat

import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ServiceInfo
import com.facebook.react.bridge.ReactApplicationContext
import com.heytap.msp.push.HeytapPushManager
import com.tencent.trtc.TRTCCloud
import com.velrovo.RecordingPromise
import com.velrovo.idleMainLooper
import com.velrovo.launchApp
import com.velrovo.memories.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatModulesTest {
  private lateinit var context: ReactApplicationContext
  private val app get() = shadowOf(RuntimeEnvironment.getApplication())
  private val audio get() = context.nativeModules["ChatAudioService"] as ChatAudioModule
  private val push get() = context.nativeModules["ChatOppoPush"] as ChatOppoModule

  @Before
  fun setUp() {
    ChatAudioService.active = false
    TRTCCloud.sharedInstance(RuntimeEnvironment.getApplication()).calls.clear()
    HeytapPushManager.unRegister()
    context = launchApp()
  }

  private fun call(block: (RecordingPromise) -> Unit) = RecordingPromise().also(block)

  @Test
  fun callRunsInTheForegroundUntilHungUp() {
    assertEquals(true, call(audio::begin).value)
    val started = app.nextStartedService
    // The intent that begin started is given to a built service, which runs onCreate and then
    // onStartCommand with it, as Android would.
    val controller = Robolectric.buildService(ChatAudioService::class.java, started).create().startCommand(0, 1)
    val service = shadowOf(controller.get())
    assertEquals(731, service.lastForegroundNotificationId)
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, controller.get().foregroundServiceType)
    val note = service.lastForegroundNotification
    assertNotNull(context.getSystemService(NotificationManager::class.java)?.getNotificationChannel("velrovo_calls"))
    assertEquals("velrovo_calls", note.channelId)
    assertEquals("语音通话进行中", note.extras.getString(Notification.EXTRA_TITLE))
    assertEquals(MainActivity::class.java.name, shadowOf(note.contentIntent).savedIntent.component!!.className)
    val hangUp = note.actions.single()
    assertEquals("挂断", hangUp.title)
    assertEquals(true, call(audio::active).value)

    // Sends the hang-up action's intent back to the service, as a tap would. The service must stop
    // itself and leave the foreground. Once it is destroyed, active is false and TRTC has stopped
    // local audio and then left the room.
    controller.get().onStartCommand(shadowOf(hangUp.actionIntent).savedIntent, 0, 2)
    assertEquals(true, service.isStoppedBySelf)
    assertEquals(true, service.isForegroundStopped)
    controller.destroy()
    assertEquals(false, call(audio::active).value)
    assertEquals(listOf("stopLocalAudio", "exitRoom"), TRTCCloud.sharedInstance(context).calls)
  }

  @Test
  fun endAndInvalidateStopTheService() {
    assertEquals(true, call(audio::end).value)
    assertEquals(ChatAudioService::class.java.name, app.nextStoppedService.component!!.className)
    // invalidate stops the service as well, even right after end.
    audio.invalidate()
    assertEquals(ChatAudioService::class.java.name, app.nextStoppedService.component!!.className)
  }

  @Test
  fun registerResolvesWithTheRegistrationIdAndUnregisterDropsIt() {
    val registered = call { push.register("app-key", "secret", true, it) }
    assertFalse(registered.settled)
    idleMainLooper()
    assertNotNull(registered.value)
    assertEquals(HeytapPushManager.getRegisterID(), registered.value)
    assertEquals(true, call(push::unregister).value)
    assertNull(HeytapPushManager.getRegisterID())
  }

  @Test
  fun registerNeedsConsentOneAtATimeAndAKey() {
    assertEquals("CONSENT_REQUIRED", call { push.register("app-key", "secret", false, it) }.code)
    val first = call { push.register("app-key", "secret", true, it) }
    // A second register while the first is unanswered is rejected at once.
    assertEquals("REGISTER_PENDING", call { push.register("app-key", "secret", true, it) }.code)
    idleMainLooper()
    assertNotNull(first.value)
    val empty = call { push.register("", "secret", true, it) }
    idleMainLooper()
    // With an empty key the push stub answers with an error code and no id.
    assertEquals("REGISTER_FAILED", empty.code)
  }

  @Test
  fun invalidateDisposesAPendingRegistration() {
    val disposed = call { push.register("app-key", "secret", true, it) }
    push.invalidate()
    // Rejected by invalidate itself, before any idle. The stub's answer that runs next must not
    // settle it again, and a later register still gets an id.
    assertEquals("DISPOSED", disposed.code)
    idleMainLooper()
    val next = call { push.register("app-key", "secret", true, it) }
    idleMainLooper()
    assertNotNull(next.value)
  }
}
