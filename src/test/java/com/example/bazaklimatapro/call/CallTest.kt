/*
 * Robolectric tests of the call flow: the CallManager singleton's state, CallActivity,
 * CallNotificationService, CallActionReceiver, push through BkproMessagingService and the page's
 * BKProCallBridge. The app acts as Anna. Each Peer opens its own OkHttp WebSocket as another
 * seeded user, sends signals addressed to Anna and queues what it receives. newProcess rebuilds
 * the singleton before each test, and leaveIdle hangs up and closes peer sockets after it.
 * Robolectric only records started activities and services, so helpers drain those queues to build
 * CallActivity and to drive the notification service themselves. WebRtcEngine.latest exposes the
 * local and remote tracks and the remote candidates.
 */
package com.example.bazaklimatapro.call

import android.Manifest.permission.RECORD_AUDIO
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.media.AudioManager
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.example.bazaklimatapro.BkproMessagingService
import com.example.bazaklimatapro.MainActivity
import com.example.bazaklimatapro.R
import com.example.bazaklimatapro.robolectric.WebRtcEngine
import com.example.bazaklimatapro.Seed
import com.example.bazaklimatapro.ServerTest
import com.example.bazaklimatapro.stub.StubServer
import com.example.bazaklimatapro.waitUntil
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class CallTest : ServerTest() {
    /**
     * A getter rather than a stored value, so it always returns the instance created in
     * newProcess.
     */
    private val manager get() = CallManager.get()
    private val shadowApp get() = shadowOf(app as Application)
    /**
     * Every Peer adds itself here, so leaveIdle can close its socket and StubServer's socket
     * counts start at zero in the next test.
     */
    private val peers = mutableListOf<Peer>()
    private lateinit var boris: Peer
    /**
     * The single CallNotificationService instance that callNotification drives; null while the
     * service is not running.
     */
    private var notifier: ServiceController<CallNotificationService>? = null
    /**
     * The action of each notification-service intent handled, in order. Tests check the last one
     * to see which notification was requested.
     */
    private val notified = mutableListOf<String?>()

    @Before
    fun newProcess() {
        // Robolectric gives each test a new Application; the process singleton would keep the first
        // one's context, so each test starts as a new process does, with no sockets left open (once no
        // earlier call work, such as a session check that reconnects, is still running).
        waitUntil("earlier call work") {
            // Matches by prefix, so threads running code in nested classes of CallManager count
            // too.
            Thread.getAllStackTraces().keys.none { t -> t.stackTrace.any { it.className.startsWith(CallManager::class.java.name) } }
        }
        StubServer.setDown(true)
        StubServer.setDown(false)
        // The private static instance field is cleared by reflection, so that init(app) builds a
        // new manager on this test's Application.
        CallManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        CallManager.init(app)
        signIn()
        shadowApp.grantPermissions(RECORD_AUDIO)
        // Boris's constructor returns only after his socket is open.
        boris = Peer(Seed.BORIS_COOKIE, Seed.BORIS_UID)
    }

    @After
    fun leaveIdle() {
        // Ends any call still running, so no notification or call state leaks into the next test.
        manager.hangupCall()
        peers.forEach { it.socket.cancel() }
    }

    /** Another seeded user's signaling socket on the same server. */
    private inner class Peer(cookie: String, uid: Int) {
        /**
         * A thread-safe queue, because onMessage runs on OkHttp's thread while the test polls from
         * its own.
         */
        private val inbox = LinkedBlockingQueue<JSONObject>()
        val socket: WebSocket = OkHttpClient().newWebSocket(
            Request.Builder().url("wss://service.example/catalog/pro/app/calls").header("Cookie", cookie).build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { inbox.add(JSONObject(text)) }
            })

        init {
            peers.add(this)
            // Waits until the server counts exactly one open socket for this uid. A signal sent
            // earlier could be lost.
            waitUntil("socket of uid $uid") { StubServer.openSockets(uid) == 1 }
        }

        /**
         * Every signal is addressed to Anna. The default payload names room 3, the room the
         * invites use.
         */
        fun send(type: String, payload: JSONObject = JSONObject().put("roomId", 3)) =
            socket.send(JSONObject().put("type", type).put("targetUid", Seed.ANNA_UID).put("payload", payload).toString())

        /** The next signal this peer receives, which must be of [type]. */
        fun expect(type: String): JSONObject {
            // Signals are consumed in arrival order, so an unexpected signal arriving first fails
            // the type assertion instead of being skipped.
            var msg: JSONObject? = null
            waitUntil(type) { msg = msg ?: inbox.poll(); msg != null }
            assertEquals(type, msg!!.getString("type"))
            assertEquals(Seed.ANNA_UID, msg!!.getInt("fromUid"))
            return msg!!.getJSONObject("payload")
        }
    }

    private fun waitFor(status: CallStatus) = waitUntil("$status") { manager.state.status == status }

    /** The chat page has finished loading: the app's socket is open. */
    private fun openChat(): CallJsBridge {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = main.findViewById<WebView>(R.id.webview)
        // Calls the client's onPageFinished directly with the chat URL, as when the page really
        // loads.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://shop.example/catalog/pro/chat/")
        waitUntil("app socket") { StubServer.openSockets(Seed.ANNA_UID) == 1 }
        return shadowOf(webView).getJavascriptInterface("BKProCallBridge") as CallJsBridge
    }

    /**
     * Hands the started notification-service intents to the service, one instance until it is
     * stopped. Each was started as a foreground service, so the service must then be in the foreground.
     */
    private fun callNotification(): Notification? {
        // Drains every started-service intent. Intents for other services are skipped.
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            if (intent.component?.className != CallNotificationService::class.java.name) continue
            // The first matching intent creates the service. Later intents go to the same instance
            // until it stops, as Android would deliver them.
            val service = notifier ?: Robolectric.buildService(CallNotificationService::class.java, intent).create().also { notifier = it }
            service.get().onStartCommand(intent, 0, 1)
            notified.add(intent.action)
            val shadow = shadowOf(service.get())
            assertTrue("${intent.action} in the foreground", shadow.lastForegroundNotification != null && !shadow.isForegroundStopped)
            // A service that stopped itself is destroyed, and the next intent creates a new one.
            if (shadow.isStoppedBySelf) notifier = service.destroy().let { null }
        }
        // A stop request from outside also ends the running instance.
        if (generateSequence { shadowApp.nextStoppedService }.any { it.component?.className == CallNotificationService::class.java.name }) {
            notifier = notifier?.destroy().let { null }
        }
        val nm = app.getSystemService(NotificationManager::class.java)
        // Null when no notification is posted, or when more than one is.
        return shadowOf(nm).allNotifications.singleOrNull()
    }

    /** The call notification once shown; signals are handled on the socket's thread. */
    private fun shownNotification(): Notification {
        var note: Notification? = null
        // Polls again until the notification is posted, because the signal that posts it is
        // handled on another thread.
        waitUntil("call notification") { note = callNotification(); note != null }
        return note!!
    }

    private fun startedScreen(): CallActivity {
        var intent: Intent? = null
        waitUntil("CallActivity started") {
            // Activity intents before the CallActivity one are drained and dropped.
            intent = generateSequence { shadowApp.nextStartedActivity }.find { it.component?.className == CallActivity::class.java.name }
            intent != null
        }
        return Robolectric.buildActivity(CallActivity::class.java, intent).setup().get()
    }

    private fun CallActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun CallActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun CallActivity.label(id: Int) = findViewById<View>(id).contentDescription.toString()
    private fun Notification.action(key: String) =
        shadowOf(extras.getParcelable(key, PendingIntent::class.java)).savedIntent
    /**
     * The call is expected to have exactly one local track. remoteTrack fails if the engine has no
     * remote track yet.
     */
    private val localTrack get() = WebRtcEngine.latest.tracks.single()
    private val remoteTrack get() = WebRtcEngine.latest.remoteTrack!!

    private fun invite() = boris.send("call_invite", JSONObject().put("name", "Борис Смирнов").put("roomId", 3))

    @Test
    fun outgoingCallFromThePage() {
        // With the mic denied, prewarm_mic only asks MainActivity for RECORD_AUDIO and opens no
        // call screen.
        shadowApp.denyPermissions(RECORD_AUDIO)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = main.findViewById<WebView>(R.id.webview)
        val bridge = shadowOf(webView).getJavascriptInterface("BKProCallBridge") as CallJsBridge
        bridge.postMessage("""{"type":"prewarm_mic"}""")
        assertEquals(listOf(RECORD_AUDIO), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        assertNull(generateSequence { shadowApp.nextStartedActivity }.find { it.component?.className == CallActivity::class.java.name })

        bridge.postMessage("""{"type":"call_invite","targetUid":12,"targetName":"Борис","roomId":3}""")
        // With no mic permission, the page's invite opens CallActivity to ask for it but leaves
        // the call IDLE. The permission result starts the call.
        assertEquals(CallStatus.IDLE, manager.state.status)
        val screen = startedScreen()
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(RECORD_AUDIO), asked.requestedPermissions.toList())
        // The grant precedes the result callback, so a permission check made while handling the
        // result also passes.
        shadowApp.grantPermissions(RECORD_AUDIO)
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        assertEquals(CallStatus.OUTGOING, manager.state.status)
        assertEquals(3, boris.expect("call_invite").getInt("roomId"))
        assertEquals("Вызов…", screen.text(R.id.callStatus))
        val note = shownNotification()
        assertEquals(Notification.CallStyle.CALL_TYPE_ONGOING, note.extras.getInt(Notification.EXTRA_CALL_TYPE))
        assertEquals("Борис", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        boris.send("call_accept")
        // Boris's acceptance makes the app send an offer with one audio track in stream0, followed
        // by an ICE candidate.
        assertTrue(boris.expect("webrtc_offer").getString("sdp").contains("a=msid:stream0 audio0"))
        boris.expect("webrtc_ice")
        // Waits for the service to be asked for the ongoing notification after the call becomes
        // ACTIVE.
        waitUntil("ongoing notification") { callNotification(); notified.last() == "bkpro.call.show_ongoing" }
        assertEquals(CallStatus.ACTIVE, manager.state.status)
        boris.send("webrtc_answer", JSONObject().put("sdp", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"))
        val candidate = JSONObject().put("candidate", "candidate:2 1 udp 1 127.0.0.1 40000 typ host").put("sdpMid", "0").put("sdpMLineIndex", 0)
        boris.send("webrtc_ice", JSONObject().put("candidate", candidate))
        // The engine keeps a remote candidate only once a remote description is set.
        waitUntil("answer and candidate applied") { WebRtcEngine.latest.remoteCandidates.size == 1 }
        assertTrue(WebRtcEngine.latest.remoteCandidates[0].sdp.endsWith("40000 typ host"))

        // Hanging up from the screen signals Boris, returns to IDLE, removes the notification and
        // closes the screen.
        screen.click(R.id.callHangup)
        boris.expect("call_hangup")
        assertEquals(CallStatus.IDLE, manager.state.status)
        assertNull(callNotification())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun incomingCallOverTheSocket() {
        openChat()
        invite()
        waitFor(CallStatus.INCOMING)
        val note = shownNotification()
        assertEquals(Notification.CallStyle.CALL_TYPE_INCOMING, note.extras.getInt(Notification.EXTRA_CALL_TYPE))
        // The incoming notification opens CallActivity full screen and carries answer and decline
        // actions.
        assertEquals(CallActivity::class.java.name, shadowOf(note.fullScreenIntent).savedIntent.component!!.className)
        assertEquals("bkpro.call.answer", note.action(Notification.EXTRA_ANSWER_INTENT).action)
        assertEquals("bkpro.call.decline", note.action(Notification.EXTRA_DECLINE_INTENT).action)
        val screen = startedScreen()
        assertEquals("Борис Смирнов", screen.text(R.id.callName))

        screen.click(R.id.callAccept)
        assertEquals(CallStatus.ACTIVE, manager.state.status)
        assertEquals(3, boris.expect("call_accept").getInt("roomId"))
        // Boris sends the offer once the call is accepted. The app's answer carries its audio
        // track and the same room id.
        boris.send("webrtc_offer", JSONObject().put("sdp", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n").put("roomId", 3))
        val answer = boris.expect("webrtc_answer")
        assertTrue(answer.getString("sdp").contains("a=msid:stream0 audio0"))
        assertEquals(3, answer.getInt("roomId"))
        boris.expect("webrtc_ice")
        // A hangup from the peer closes the screen and returns the manager to IDLE.
        boris.send("call_hangup")
        waitUntil("screen closed") { screen.isFinishing }
        assertEquals(CallStatus.IDLE, manager.state.status)

        // A second invite, declined from the screen, sends call_reject and leaves no notification.
        invite()
        waitFor(CallStatus.INCOMING)
        startedScreen().click(R.id.callDecline)
        boris.expect("call_reject")
        assertEquals(CallStatus.IDLE, manager.state.status)
        assertNull(callNotification())
    }

    @Test
    fun incomingCallOverPush() {
        val push = Robolectric.buildService(BkproMessagingService::class.java).create().get()
        // A chat-message push, even one with a sender uid, neither rings nor starts a service.
        push.onMessageReceived(RemoteMessage.Builder("x").setData(mapOf("type" to "chat_message", "fromUid" to "12")).build())
        assertEquals(CallStatus.IDLE, manager.state.status)
        assertNull(shadowApp.nextStartedService)

        val call = JSONObject().put("type", "call_invite").put("fromUid", 12).put("fromName", "Борис").put("roomId", 3)
        // An invite in a JSON "call" field rings, posts the incoming notification and opens the
        // app's socket with the saved cookie, so the decline reaches Boris.
        push.onMessageReceived(RemoteMessage.Builder("x").setData(mapOf("call" to call.toString())).build())
        assertEquals(CallStatus.INCOMING, manager.state.status)
        assertEquals(Notification.CallStyle.CALL_TYPE_INCOMING, callNotification()!!.extras.getInt(Notification.EXTRA_CALL_TYPE))
        waitUntil("socket with the saved cookie") { StubServer.openSockets(Seed.ANNA_UID) == 1 }
        startedScreen().click(R.id.callDecline)
        assertEquals(3, boris.expect("call_reject").getInt("roomId"))

        // An invite as flat data fields, with the numbers as strings, also rings, with Boris as
        // the peer.
        push.onMessageReceived(RemoteMessage.Builder("x").setData(mapOf("type" to "call_invite", "fromUid" to "12", "roomId" to "3")).build())
        assertEquals(12, manager.state.peerUid)
        assertEquals(CallStatus.INCOMING, manager.state.status)
        invite() // the same invite over the socket: the call rings on, no busy reply
        boris.send("call_hold")
        // remoteHeld proves the socket invite sent before the hold was handled as well. The call
        // still rings.
        waitUntil("socket signals handled") { manager.state.remoteHeld }
        assertEquals(CallStatus.INCOMING, manager.state.status)
        manager.rejectCall()
        // A plain decline carries no reason, unlike the busy replies.
        assertFalse(boris.expect("call_reject").has("reason"))

        push.onNewToken("tok")
        // A new push token is sent to the server and stored for Anna.
        waitUntil("token stored") { StubServer.pushTokens(Seed.ANNA_UID) == listOf("tok") }
    }

    @Test
    fun busyInvitesAreRejectedToTheirSender() {
        openChat()
        invite()
        waitFor(CallStatus.INCOMING)
        val vera = Peer("PHPSESSID=stub-sess-vera-21", 21)
        vera.send("call_invite", JSONObject().put("roomId", 5))
        val reply = vera.expect("call_reject")
        assertEquals("busy", reply.getString("reason"))
        assertEquals(5, reply.getInt("roomId"))
        val push = Robolectric.buildService(BkproMessagingService::class.java).create().get()
        push.onMessageReceived(RemoteMessage.Builder("x").setData(mapOf("type" to "call_invite", "fromUid" to "21")).build())
        assertEquals("busy", vera.expect("call_reject").getString("reason"))
        vera.send("call_hangup") // late, from a caller who is not the peer: the call stands
        // The busy reply to this invite also shows that the hangup sent before it was handled
        // without ending Boris's call.
        vera.send("call_invite")
        assertEquals("busy", vera.expect("call_reject").getString("reason"))
        assertEquals(CallStatus.INCOMING, manager.state.status)
        assertEquals(Seed.BORIS_UID, manager.state.peerUid)
    }

    @Test
    fun inCallControls() {
        val bridge = openChat()
        // Mic permission was granted in newProcess, so the page's invite starts the call without a
        // prompt.
        bridge.postMessage("""{"type":"call_invite","targetUid":12,"targetName":"Борис","roomId":3}""")
        val screen = startedScreen()
        boris.expect("call_invite")
        // The speaker can be switched before the call is answered. Its label then offers to switch
        // back to the phone's earpiece.
        screen.click(R.id.callSpeaker)
        assertTrue(app.getSystemService(AudioManager::class.java).isSpeakerphoneOn)
        assertEquals("Динамик телефона", screen.label(R.id.callSpeaker))
        boris.send("call_accept")
        boris.expect("webrtc_offer")
        boris.expect("webrtc_ice")
        waitFor(CallStatus.ACTIVE)
        boris.send("webrtc_answer", JSONObject().put("sdp", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"))
        waitUntil("remote track") { WebRtcEngine.latest.remoteTrack != null }
        // The remote track appears only after the answer is applied, and it starts enabled.
        assertTrue(remoteTrack.enabled())

        // Mute is a toggle shared by the screen and the page bridge, and its label names the next
        // action.
        screen.click(R.id.callMute)
        assertFalse(localTrack.enabled())
        assertEquals("Вкл. микрофон", screen.label(R.id.callMute))
        bridge.postMessage("""{"type":"call_unmute"}""")
        assertTrue(localTrack.enabled())
        assertEquals("Выкл. микрофон", screen.label(R.id.callMute))

        screen.click(R.id.callRemoteMute)
        assertFalse(remoteTrack.enabled())
        assertEquals("Вкл. звук собеседника", screen.label(R.id.callRemoteMute))
        screen.click(R.id.callRemoteMute)
        assertTrue(remoteTrack.enabled())
        // The third click leaves the remote audio muted before the hold.
        screen.click(R.id.callRemoteMute)

        screen.click(R.id.callHold)
        boris.expect("call_hold")
        // Hold disables both tracks and sends call_hold to Boris.
        assertFalse(localTrack.enabled() || remoteTrack.enabled())
        assertEquals("Продолжить", screen.label(R.id.callHold))
        bridge.postMessage("""{"type":"call_resume"}""")
        boris.expect("call_resume")
        assertTrue(localTrack.enabled())
        // Resume re-enables only what no separate mute holds.
        assertFalse(remoteTrack.enabled()) // remote mute set before the hold stays
        bridge.postMessage("""{"type":"call_mute"}""")
        assertTrue(manager.state.muted)

        // A hold or resume from the peer shows up in the screen's status text.
        boris.send("call_hold")
        waitUntil("remote hold shown") { screen.text(R.id.callStatus) == "Собеседник удерживает звонок" }
        boris.send("call_resume")
        waitUntil("remote resume shown") { screen.text(R.id.callStatus) == "Идёт разговор" }
    }

    @Test
    fun notificationActions() {
        openChat()
        invite()
        waitFor(CallStatus.INCOMING)
        // The notification's answer intent, delivered straight to the receiver, answers the call.
        // startedScreen then drains the CallActivity intent it started.
        CallActionReceiver().onReceive(app, shownNotification().action(Notification.EXTRA_ANSWER_INTENT))
        assertEquals(CallStatus.ACTIVE, manager.state.status)
        boris.expect("call_accept")
        startedScreen()
        // The ongoing call notification carries a hang-up action that ends the call and removes
        // the notification.
        CallActionReceiver().onReceive(app, callNotification()!!.action(Notification.EXTRA_HANG_UP_INTENT))
        boris.expect("call_hangup")
        assertEquals(CallStatus.IDLE, manager.state.status)
        assertNull(callNotification())

        invite()
        waitFor(CallStatus.INCOMING)
        // The decline action rejects a ringing call and returns to IDLE.
        CallActionReceiver().onReceive(app, shownNotification().action(Notification.EXTRA_DECLINE_INTENT))
        boris.expect("call_reject")
        assertEquals(CallStatus.IDLE, manager.state.status)
    }
}
