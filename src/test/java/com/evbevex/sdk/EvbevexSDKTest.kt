/*
 * Runs EvbevexSDK.init against the real local proxy on port 9765 and checks, through a
 * RecordingListener, the events, messages and errors the app receives. Base URLs point at ports
 * where no content service is expected to answer, so a service call fails and is reported. After
 * each test the SDK is torn down if a component is still set.
 */
package com.evbevex.sdk

import com.evbevex.sdk.utils.EvbevexMessageType
import error.ErrorCode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.HttpExchange
import server.ServerContext
import server.SourceCallback
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class EvbevexSDKTest {
    private val listener = RecordingListener()

    private fun init(baseUrl: String = "http://localhost:1") =
        EvbevexSDK.init(RuntimeEnvironment.getApplication(), baseUrl, "", "key", "session-plus-viv", listener)

    @After
    fun tearDown() {
        if (EvbevexSDK.component != null) EvbevexSDK.tearDown()
    }

    @Test
    fun initStartsTheLocalServerAndReportsSuccess() {
        init()
        // The init event is recorded by the time init returns, while messages are awaited with
        // awaitMain.
        assertEquals(listOf("init"), listener.events)
        awaitMain { listener.messages.isNotEmpty() }
        assertEquals(EvbevexMessageType.Standard to "build type: RELEASE", listener.messages[0])
        PlayerConnection().use { assertEquals(404, it.get("/nothing/here.m3u8").status) }
        // Checks that the proxy's listening address is a loopback one.
        val bound = EvbevexSDK.sdkInstance.loader.server!!.core.serverChannel.localAddress as InetSocketAddress
        assertTrue(bound.address.isLoopbackAddress)
    }

    @Test
    fun initOnABusyPortReportsTheServerFailureThenSuccess() {
        // Holding port 9765 makes the server bind fail; that failure is reported first, and init
        // still reports success.
        ServerSocket(9765).use { init() }
        assertEquals(listOf("error:${ErrorCode.SERVER_INIT_FAILED.code()}", "init"), listener.events)
    }

    @Test
    fun getManifestUrlServesTheManifestPathLocally() {
        // Binding port 0 and then closing it yields a local port where nothing listens.
        val closedPort = ServerSocket(0).use { it.localPort }
        init("http://localhost:$closedPort")
        val local = EvbevexSDK.getManifestUrl("user", "https://localhost/vod/abc/master.m3u8",
            EvbevexSDK.EvbevexVideoType.EVBEVEX_VIDEO_TYPE_HLS)
        assertEquals("http://127.0.0.1:9765/vod/abc/master.m3u8", local)
        PlayerConnection().use {
            it.send("/vod/abc/master.m3u8")
            awaitMain { listener.errors.isNotEmpty() }
        }
        // The failed partner token call surfaces as the TOKEN error.
        assertEquals(ErrorCode.TOKEN.code(), listener.errors[0].code)
    }

    @Test
    fun serverRoutesByLongestPrefixAndKeepsTheConnection() {
        init()
        val core = EvbevexSDK.sdkInstance.loader.server!!.core
        fun answer(name: String) = object : SourceCallback {
            override fun onResult(httpExchange: HttpExchange) {
                val body = name.toByteArray()
                // This content-length of 999 must be replaced by the real length, 5 for the body
                // /a/b1.
                httpExchange.addHeader("content-length", "999")
                httpExchange.sendResponseHeaders(body.size)
                httpExchange.responseBody.use { it.write(body) }
            }
        }
        synchronized(core) {
            for (path in listOf("/a", "/a/b", "/a/b")) {
                // Names take the list size at add time, so the two /a/b contexts answer /a/b1 and
                // /a/b2, and routing must pick the first.
                core.contexts.add(ServerContext(core.protocol, path, answer(path + core.contexts.size), core))
            }
        }
        PlayerConnection().use {
            val deep = it.get("/a/b/c.ts")
            assertEquals("/a/b1", String(deep.body))
            assertEquals(listOf("5"), deep.header("Content-Length"))
            // A second request on the same connection checks keep-alive, and /a/x.ts matches only
            // /a.
            assertEquals("/a0", String(it.get("/a/x.ts").body))
        }
    }

    @Test
    fun tearDownStopsTheServerAndInitServesAgain() {
        init()
        EvbevexSDK.tearDown()
        // Waits until a connection to 9765 is refused, meaning the listening socket has closed.
        awaitMain {
            try {
                Socket("127.0.0.1", 9765).close()
                false
            } catch (e: ConnectException) {
                true
            }
        }
        init()
        PlayerConnection().use { assertEquals(404, it.get("/").status) }
        assertTrue(listener.errors.isEmpty())
    }
}
