/*
 * Plays streams end to end as a player would, over a raw HTTP connection to the SDK's local proxy
 * on port 9765, while a ContentService serves the files from a temporary folder. Each test writes
 * a stream with writeStream, initialises the SDK with a service type, and turns the manifest URL
 * into a local path. It then checks the bytes the proxy returns, or the errors the listener
 * records. The service starts before each test and stops after it, along with the SDK.
 */
package com.evbevex.sdk

import com.evbevex.sdk.utils.EvbevexMessageType
import error.ErrorCode
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ContentService
import java.io.File
import java.security.KeyPairGenerator

/** Playback as a player does it: through the local proxy, with the content service's stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Shared by every test; init hands it to the SDK, and the assertions read what it recorded.
     */
    private val listener = RecordingListener()
    private lateinit var service: ContentService

    @Before
    fun startService() {
        // The API key here must match the one init passes by default, or the service answers 401
        // to every request.
        service = ContentService(folder.root, "key").start()
    }

    private fun init(serviceType: String, apiKey: String = "key") =
        EvbevexSDK.init(RuntimeEnvironment.getApplication(), "http://localhost", "", apiKey, serviceType, listener)

    private fun local(manifestPath: String, type: EvbevexSDK.EvbevexVideoType = EvbevexSDK.EvbevexVideoType.EVBEVEX_VIDEO_TYPE_HLS) =
        EvbevexSDK.getManifestUrl("user", "http://localhost/$manifestPath", type).removePrefix("http://127.0.0.1:9765")

    /**
     * Counts success messages that mention a segment, for example 3 once all three segments of a
     * written stream have passed through.
     */
    private fun segmentsServed() = listener.messages.count { it.first == EvbevexMessageType.Success && "segment: " in it.second }

    @After
    fun tearDown() {
        // Skips the SDK's teardown when it has no component, so the service below is still
        // stopped.
        if (EvbevexSDK.component != null) EvbevexSDK.tearDown()
        service.stop()
    }

    /** Plays the stream as a player: the manifest as written, then every segment equal to its source. */
    private fun play(manifestPath: String, segments: Map<String, ByteArray>, player: PlayerConnection) {
        // Compares text, not bytes, with the written manifest, so any rewrite of the manifest by
        // the proxy fails here.
        val manifest = player.get(manifestPath)
        assertEquals(File(folder.root, manifestPath).readText(), manifest.body.toString(Charsets.UTF_8))
        val segmentFolder = manifestPath.substringBeforeLast("/")
        // Segments are asked for on the same keep-alive connection, relative to the manifest's
        // folder, as a player resolves them.
        segments.forEach { (name, bytes) -> assertArrayEquals(name, bytes, player.get("$segmentFolder/$name").body) }
    }

    /** Asks for a segment the SDK must not serve: it reports the error and closes the connection
     * unanswered. */
    private fun assertSegmentRefused(manifestPath: String, code: ErrorCode, type: EvbevexMessageType) {
        PlayerConnection().use { player ->
            assertEquals(200, player.get(manifestPath).status)
            // Sends the request without reading a reply, since none is expected; the wait below
            // then lets the SDK's error callback run.
            player.send(manifestPath.substringBeforeLast("/") + "/seg0.ts")
            awaitMain { listener.errors.isNotEmpty() }
            assertTrue(player.closedUnansweredWithin(5000))
        }
        assertEquals(code.code(), listener.errors.single().code)
        assertEquals(type, listener.errors.single().type)
    }

    @Test
    fun vodServesTheManifestAndEverySegmentDecryptedWithTheContentKey() {
        val segments = writeStream(folder.root, "vod/abc/master.m3u8")
        init("session-plus-viv")
        val manifestPath = local("vod/abc/master.m3u8")
        PlayerConnection().use { player ->
            play(manifestPath, segments, player)
            // A second manifest request on the same connection still succeeds, and the token count
            // below shows no new token was fetched for it.
            assertEquals(200, player.get(manifestPath).status)
        }
        assertEquals(1, service.tokenRequests.get())
        awaitMain { segmentsServed() == 3 }
        assertEquals(listOf("init", "auth:VOD"), listener.events)
    }

    @Test
    fun liveDecryptsEverySegmentWithTheSdkKeyPair() {
        val segments = writeStream(folder.root, "live/abc/index.m3u8")
        init("session-based-only")
        // The service wraps each segment's AES key to this public key, so it must be set from the
        // SDK's own key pair before any segment is requested.
        service.sdkPublicKey = EvbevexSDK.component!!.rsaKeysProvider.get().keyPair.public
        PlayerConnection().use { play(local("live/abc/index.m3u8"), segments, it) }
        awaitMain { segmentsServed() == 3 }
        assertEquals(listOf("init", "auth:LIVE"), listener.events)
    }

    @Test
    fun dashServesTheMpdAndEveryRequestUnderItsFolderAsASegment() {
        val segments = writeStream(folder.root, "dash/abc/manifest.mpd")
        init("session-plus-viv")
        PlayerConnection().use { play(local("dash/abc/manifest.mpd", EvbevexSDK.EvbevexVideoType.EVBEVEX_VIDEO_TYPE_DASH), segments, it) }
        // Passing play already proves every .m4s request was served byte for byte; this also rules
        // out errors reported on the side.
        assertTrue(listener.errors.isEmpty())
    }

    @Test
    fun aManifestTheServiceDoesNotHaveReportsNotFound() {
        init("session-plus-viv")
        // Nothing is written under vod/none, so the service answers 404.
        PlayerConnection().use { it.send(local("vod/none/master.m3u8")) }
        awaitMain { listener.errors.isNotEmpty() }
        assertEquals(ErrorCode.NOT_FOUND.code(), listener.errors.single().code)
    }

    @Test
    fun aWrongApiKeyFailsTheTokenAsUnauthorized() {
        writeStream(folder.root, "vod/abc/master.m3u8")
        init("session-plus-viv", apiKey = "wrong")
        PlayerConnection().use { it.send(local("vod/abc/master.m3u8")) }
        awaitMain { listener.errors.isNotEmpty() }
        assertEquals(ErrorCode.UNAUTHORIZED.code(), listener.errors.single().code)
        // The service rejects a wrong X-Api-Key before it counts a token request, so the count
        // stays at 0.
        assertEquals(0, service.tokenRequests.get())
    }

    @Test
    fun anUnknownServiceTypeServesNoSegment() {
        writeStream(folder.root, "vod/abc/master.m3u8")
        init("no-such-type")
        assertSegmentRefused(local("vod/abc/master.m3u8"), ErrorCode.UNSUPPORTED_STATUS, EvbevexMessageType.Error)
    }

    @Test
    fun aSegmentThatDoesNotDecryptIsAWarningAndClosesTheConnection() {
        writeStream(folder.root, "live/abc/index.m3u8")
        init("session-based-only")
        // A fresh key pair the SDK does not hold, so it cannot unwrap the segment's AES key.
        service.sdkPublicKey = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().public
        assertSegmentRefused(local("live/abc/index.m3u8"), ErrorCode.SEGMENT_PROCESSING_FAILED, EvbevexMessageType.Warning)
    }
}
