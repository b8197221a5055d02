package app.download

import server.HttpExchange
import android.net.Uri
import app.playback.ContentDownload
import app.playback.SessionRepositoryImpl
import com.evbevex.sdk.utils.EvbevexMessageType
import kotlinx.coroutines.withContext
import model.MessageKey
import response.SegmentData

class UploadManifestJob(private val uri: Uri, private val exchange: HttpExchange, private val loader: SdkLoader, private val contentId: String, private val contentKey: ByteArray?) {
    suspend fun run() {
        // Rebuilds a full address from the source's scheme and authority plus the incoming request
        // path.
        val fullPath = uri.scheme + "://" + uri.encodedAuthority + (exchange.uri().path)
        // A missing last segment becomes an empty name, so the local value is never null here.
        val fileName: String? = Uri.parse(fullPath).lastPathSegment ?: ""
        loader.sendMessage(mapOf(MessageKey.FILE_NAME to fileName), EvbevexMessageType.Info)
        // The segment starts with an end marker of -1 and an empty payload.
        val segment = SegmentData(fileName ?: "", System.currentTimeMillis(), -1L, ByteArray(0))
        val repository = loader.sessionRepo as SessionRepositoryImpl
        // The download step runs on the session repository's dispatcher, using the constructor's
        // content id, not the file name taken from the path.
        withContext(repository.dispatcher) {
            ContentDownload(
                repository,
                fullPath,
                contentId,
                segment,
                System.currentTimeMillis(),
                exchange,
                contentKey
            ).fetch()
        }
    }
}
