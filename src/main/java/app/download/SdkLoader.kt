/*
 * Connects the injected repositories to four collectors that run on the IO dispatcher for the life
 * of the loader. Playback requests enter through playVideo, which starts a manifest fetch. The
 * results feed back into storeFile, which registers a server context for the request's directory
 * and writes the manifest as the HTTP response. All status text and errors go out through the
 * optional callback, so it must be set before any events are reported.
 */
package app.download

import android.net.Uri
import android.util.Log
import app.di.AppComponentImpl
import app.playback.ContentFetch
import app.playback.ContentRepository
import app.playback.ContentRepositoryImpl
import app.playback.DownloadRepository
import app.playback.DownloadRepositoryImpl
import app.playback.ManifestRepository
import app.playback.ManifestRepositoryImpl
import app.playback.SessionRepository
import app.playback.SessionRepositoryImpl
import com.evbevex.sdk.EvbevexSDK
import com.evbevex.sdk.utils.EvbevexError
import com.evbevex.sdk.utils.EvbevexMessageType
import decrypt.ContentDecryptor
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.catch
import error.ErrorCode
import model.MessageKey
import response.ManifestDataResponse
import sdk.callback.MediaViewModel
import server.HttpExchange
import server.LocalServer
import server.ServerContext

class SdkLoader() {
    @Inject
    lateinit var playbackState: MediaViewModel

    @Inject
    lateinit var manifestRepo: ManifestRepository

    @Inject
    lateinit var sessionRepo: SessionRepository

    @Inject
    lateinit var downloadRepo: DownloadRepository

    @Inject
    lateinit var decryptor: ContentDecryptor

    @Inject
    lateinit var contentRepo: ContentRepository

    /**
     * While null, sendMessage drops messages and reportError only writes to the log.
     */
    var callback: SdkCallback?=null
    /**
     * storeFile registers a server context only while this is non-null; the manifest response is
     * still sent either way.
     */
    var server: LocalServer? = null

    /**
     * Injection must run first: the launches below read lateinit fields at once, and an unset
     * field throws UninitializedPropertyAccessException.
     */
    init {
        (EvbevexSDK.getDaggerComponent() as AppComponentImpl).initialize(this)
        // Any upstream failure becomes a MANIFEST_ERROR report, and the catch operator then
        // completes the flow, so collection stops after the first error.
        CoroutineScope(Dispatchers.IO).launch {
            (contentRepo as ContentRepositoryImpl).flow
                .catch { reportError(ErrorCode.MANIFEST_ERROR, EvbevexMessageType.Error) }
                .collect(KeyRepository(this@SdkLoader))
        }
        CoroutineScope(Dispatchers.IO).launch {
            (manifestRepo as ManifestRepositoryImpl).flow
                .catch(FlowErrorNotifier(this@SdkLoader))
                .collect(DownloadCollector(this@SdkLoader))
        }
        CoroutineScope(Dispatchers.IO).launch {
            (sessionRepo as SessionRepositoryImpl).flow
                .catch(ProcessingErrorLogger(this@SdkLoader))
                .collect(SegmentWriter(this@SdkLoader))
        }
        CoroutineScope(Dispatchers.IO).launch {
            (downloadRepo as DownloadRepositoryImpl).flow
                .catch(FlowErrorLogger(this@SdkLoader))
                .collect(DownloadProgressCollector(this@SdkLoader))
        }
    }

    fun playVideo(
        exchange: HttpExchange,
        manifestUrl: String,
        contentId: String,
        videoType: EvbevexSDK.EvbevexVideoType,
    ) {
        sendMessage(mapOf(MessageKey.PATH to exchange.uri().path), EvbevexMessageType.Info)
        // Returns before the fetch finishes; results arrive later through the repository flows.
        CoroutineScope(Dispatchers.IO).launch {
            val repo = manifestRepo as ManifestRepositoryImpl
            // The fetch runs on the repository's own dispatcher.
            withContext(repo.dispatcher) { ContentFetch(repo, manifestUrl, contentId, exchange, videoType).fetch() }
        }
    }

    /**
     * A null error still logs, as the text "null", because message() is skipped and toString is
     * called on null.
     */
    fun reportError(error: ErrorCode?,type: EvbevexMessageType){
        Log.e(SdkLoader::class.java.name, error?.message().toString())
        callback?.notifyError(EvbevexError(error, type))
        return
    }
    fun storeFile(data: ManifestDataResponse, contentKey: ByteArray?) {
        // For "/video/hls/master.m3u8" the directory is "/video/hls"; for "/master.m3u8" the last
        // '/' is at index 0, so the empty result becomes "/".
        val requestPath = data.httpExchange.uri().path
        // Directory part of the request path; falls back to the root when nothing precedes the last '/'
        val directory = requestPath.subSequence(0, requestPath.indexOfLast { it == '/' }).ifEmpty { "/" }

        server?. let {
        val task = EvbevexSourceTask(data.videoType, this@SdkLoader, Uri.parse(data.manifestUrl), data.contentId, contentKey)
            val core = it.core
            // Locking on core keeps this add from interleaving with other code that also
            // synchronizes on the same core while using its contexts.
            synchronized(core) {
                val context = ServerContext(core.protocol, directory.toString() , task, core)
                core.contexts.add(context)
                core.logger.config("context created: " + directory)
            }
        }
        val httpExchange = data.httpExchange
        // This is sent before any body is written, so it appears even when manifestFile is null or
        // the write fails.
        sendMessage(mapOf(MessageKey.MANIFEST_SUCCESS to "Manifest success"), EvbevexMessageType.Success)
        // With no manifest text, no headers or body are sent on this exchange.
        data.manifestFile?.let { manifestFile ->
            try {
                // The header length is the byte count of the encoded text the body carries.
                val manifestBytes = manifestFile.toByteArray()
                httpExchange.sendResponseHeaders(manifestBytes.size)
                httpExchange.responseBody.use { it.write(manifestBytes) }
            } catch (ex: Exception) {
                val errMsg = "send message error " + ex.message
                Log.e(SdkLoader::class.java.name, errMsg)
                sendMessage(mapOf(MessageKey.SEND_ERROR to errMsg), EvbevexMessageType.Warning)
            }
        }
    }

    fun sendMessage(fields: Map<MessageKey, Any?>, evbevexMessageType: EvbevexMessageType) {
                // Each entry becomes "key: value", for example "path: /a", and entries are joined
                // by a newline plus indentation.
                val msg  = fields.entries.joinToString(" \n      ") { entry -> "${entry.key.value}: ${entry.value}" }
                callback?.notifyMessage(msg,  evbevexMessageType)
        }
}
