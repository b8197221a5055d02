/*
 * Collects segment results, decrypts each successful segment according to the callback's playback
 * mode, and answers that segment's HTTP exchange with the decrypted bytes. Failure results and
 * unsupported modes are reported through the owner. When decryption yields null, the response body
 * is closed with no data. On success a metrics message with the segment name, size, timings and
 * chunk counts is sent before the bytes are written. Errors while writing become a warning message
 * instead of being rethrown.
 */
package app.download

import android.util.Log
import com.evbevex.sdk.utils.EvbevexMessageType
import kotlinx.coroutines.flow.FlowCollector
import error.ErrorCode
import model.MessageKey
import response.Resource
import response.SegmentDataResponse
import sdk.callback.SegmentStatus

class SegmentWriter(private val owner: SdkLoader) : FlowCollector<Resource<SegmentDataResponse>> {
    override suspend fun emit(value: Resource<SegmentDataResponse>) {
        when (value) {
            is Resource.Failure -> owner.reportError(
                value.error,
                EvbevexMessageType.Warning
            )

            is Resource.Loading -> Unit
            is Resource.Success -> {
                val data = value.data
                val segmentData = data.segmentData
                val httpExchange = data.httpExchange
                val loader = owner
                // A null callback gives a null mode, which maps to -1 and so falls into the
                // unsupported-status branch.
                val state = loader.callback?.getPlaybackMode()
                // Mode maps to 1 for VOD, 2 for live and 3 for event. These numbers only select
                // the decryption branch below.
                val hlsDownloadStatus = when (state) {
                    SegmentStatus.HLS_DOWNLOAD_STATUS_VOD -> 1
                    SegmentStatus.HLS_DOWNLOAD_STATUS_LIVE -> 2
                    SegmentStatus.HLS_DOWNLOAD_STATUS_EVENT -> 3
                    else -> -1
                }
                val decryptedSegment =
                    when (hlsDownloadStatus) {
                        // VOD segments need the content key carried in the response. Without a
                        // key, a MISSING_KEY warning is reported and null is returned.
                        1 -> {
                            try {
                                val key = data.contentKey
                                if (key == null) {
                                    Log.e(SdkLoader::class.java.name, "Error with key")
                                    loader.reportError(
                                        ErrorCode.MISSING_KEY,
                                        EvbevexMessageType.Warning
                                    )
                                    null
                                } else {
                                    // If decryptor is unset, the !! throws, and the catch below
                                    // turns that, like any decryption exception, into a
                                    // SEGMENT_PROCESSING_FAILED warning.
                                    loader.decryptor!!.decryptKeyedSegments(
                                        segmentData.segmentBytes,
                                        key
                                    )
                                }
                            } catch (e: Exception) {
                                Log.e(SdkLoader::class.java.name, "Error processing segment ${e.message}")
                                loader.reportError(
                                    ErrorCode.SEGMENT_PROCESSING_FAILED,
                                    EvbevexMessageType.Warning
                                )
                                null
                            }
                        }

                        // Live and event segments are decrypted without a content key.
                        2, 3 -> {
                            try {
                                loader.decryptor!!.decryptSegments(segmentData.segmentBytes)
                            } catch (e: Exception) {
                                Log.e(SdkLoader::class.java.name, "Error processing segment ${e.message}")
                                loader.reportError(
                                    ErrorCode.SEGMENT_PROCESSING_FAILED,
                                    EvbevexMessageType.Warning
                                )
                                null
                            }
                        }

                        else -> {
                            // Reported at error level, unlike the warning-level failures in the
                            // branches above.
                            loader.reportError(
                                ErrorCode.UNSUPPORTED_STATUS,
                                EvbevexMessageType.Error
                            )
                            null
                        }
                    }
                // A null result means the failure was already reported, so the exchange is closed
                // unanswered.
                if (decryptedSegment != null) {
                    loader.sendMessage(
                        mapOf(
                            MessageKey.SEGMENT_NAME to segmentData.name,
                            MessageKey.SEGMENT_SIZE to "${segmentData.segmentBytes.size} bytes",
                            MessageKey.SERVICE_TIME to "${segmentData.totalServiceTime} ms",
                            MessageKey.WAIT_TIME to "${System.currentTimeMillis() - segmentData.initRequestTime - segmentData.totalServiceTime} ms",
                            MessageKey.TOTAL_TIME to "${System.currentTimeMillis() - segmentData.initRequestTime} ms",
                            MessageKey.TOTAL_CHUNKS to decryptedSegment.totalChunks,
                            MessageKey.ENCRYPTED_CHUNKS to decryptedSegment.encryptedChunks,
                            MessageKey.UNENCRYPTED_CHUNKS to decryptedSegment.unencryptedChunks
                        ),
                        EvbevexMessageType.Success
                    )
                    val buffer = decryptedSegment.buffer
                    try {
                        // Headers declare the buffer length before the body is written, and use
                        // closes the body stream even if the write throws.
                        httpExchange.sendResponseHeaders(buffer.size)
                        httpExchange.responseBody.use {
                            it.write(buffer)
                        }
                    } catch (e: Exception) {
                        val error =
                            if (e.message == "Broken pipe") "retry segment for timeout" else e.message.toString()
                        Log.e(SdkLoader::class.java.name, error)
                        loader.sendMessage(mapOf(MessageKey.ERROR_MESSAGE to error), EvbevexMessageType.Warning)
                    }
                } else {
                    // The body is closed without calling sendResponseHeaders here.
                    httpExchange.responseBody.close()
                }
            }
        }
    }
}
