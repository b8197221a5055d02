package com.evbevex.sdk

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ContentService
import java.net.URI
import java.nio.file.Files

/**
 * The host's part of a VOD playback, run with `mvn -B test -Dtest=PlaybackExample`: it writes a
 * small HLS stream, serves it with the content service's stand-in, and plays it as a player would
 * through the SDK's local proxy, printing what the SDK tells the app and each segment it serves.
 */
@RunWith(RobolectricTestRunner::class)
class PlaybackExample {
    @Test
    fun playVodStream() {
        // The stream is written under a temporary directory that the finally block deletes.
        val root = Files.createTempDirectory("evbevex-example").toFile()
        // writeStream returns each segment's bytes by file name, so every served segment can be
        // checked against its source.
        val segments = writeStream(root, "vod/abc/master.m3u8")
        val service = ContentService(root, "example-key").start()
        val listener = RecordingListener { println("listener: $it") }
        try {
            EvbevexSDK.init(RuntimeEnvironment.getApplication(), "http://localhost", "", "example-key", "session-plus-viv", listener)
            val local = EvbevexSDK.getManifestUrl("example-user", "http://localhost/vod/abc/master.m3u8",
                EvbevexSDK.EvbevexVideoType.EVBEVEX_VIDEO_TYPE_HLS)
            println("local manifest URL: $local")
            // The player sends only the path of the local URL, so only the local proxy is asked.
            PlayerConnection().use { player ->
                val manifest = player.get(URI(local).path).body.toString(Charsets.UTF_8)
                println("manifest:\n$manifest")
                // Lines that are neither blank nor tags are segment names, relative to the
                // manifest's directory.
                for (name in manifest.lines().filter { it.isNotBlank() && !it.startsWith("#") }) {
                    val body = player.get("/vod/abc/$name").body
                    println("segment $name: ${body.size} bytes, equal to its source: ${body.contentEquals(segments[name])}")
                }
            }
            // Messages reach the listener through the main looper, so the test waits until every
            // segment has reported one.
            awaitMain { listener.messages.count { "segment: " in it.second } == segments.size }
        } finally {
            EvbevexSDK.tearDown()
            service.stop()
            // Runs what teardown posted to the main looper before the directory goes.
            shadowOf(Looper.getMainLooper()).idle()
            root.deleteRecursively()
        }
    }
}
