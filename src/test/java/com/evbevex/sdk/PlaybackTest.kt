package com.evbevex.sdk

import com.evbevex.sdk.utils.EvbevexMessageType
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ContentService
import java.io.File

/** Playback as a player does it: through the local proxy, with the content service's stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val listener = RecordingListener()
    private val service by lazy { ContentService(folder.root, "key").start() }

    private fun init(serviceType: String, apiKey: String = "key") =
        EvbevexSDK.init(RuntimeEnvironment.getApplication(), "http://localhost", "", apiKey, serviceType, listener)

    private fun local(manifestPath: String, type: EvbevexSDK.EvbevexVideoType = EvbevexSDK.EvbevexVideoType.EVBEVEX_VIDEO_TYPE_HLS) =
        EvbevexSDK.getManifestUrl("user", "http://localhost/$manifestPath", type).removePrefix("http://127.0.0.1:9765")

    private fun segmentsServed() = listener.messages.count { it.first == EvbevexMessageType.Success && "segment: " in it.second }

    @After
    fun tearDown() {
        if (EvbevexSDK.component != null) EvbevexSDK.tearDown()
        service.stop()
    }

    @Test
    fun vodServesTheManifestAndEverySegmentDecryptedWithTheContentKey() {
        val segments = writeStream(folder.root, "vod/abc/master.m3u8")
        service
        init("session-plus-viv")
        val manifestPath = local("vod/abc/master.m3u8")
        PlayerConnection().use { player ->
            val manifest = player.get(manifestPath)
            assertEquals(File(folder.root, "vod/abc/master.m3u8").readText(), manifest.body.toString(Charsets.UTF_8))
            segments.forEach { (name, bytes) -> assertArrayEquals(name, bytes, player.get("/vod/abc/$name").body) }
            assertEquals(200, player.get(manifestPath).status)
        }
        assertEquals(1, service.tokenRequests.get())
        awaitMain { segmentsServed() == 3 }
        assertEquals(listOf("init", "auth:VOD"), listener.events)
    }
}
