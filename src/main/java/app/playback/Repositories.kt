/*
 * Defines the four repositories the component creates, one per kind of service result. Each
 * abstract class only fixes the type that its BaseRepository state flow carries. Each Impl adds
 * nothing beyond passing the API and playback state on. The partner token and manifest
 * repositories both carry ManifestDataResponse.
 */
package app.playback

import api.EvbevexApi
import response.ContentKeyResponse
import response.ManifestDataResponse
import response.SegmentDataResponse
import sdk.callback.MediaViewModel

/** Partner tokens: a success carries the manifest request the token was fetched for. */
abstract class ContentRepository(api: EvbevexApi, playbackState: MediaViewModel) :
    BaseRepository<ManifestDataResponse>(api, playbackState) {
    /**
     * One generator per repository; each nextId call yields a fresh random UUID string.
     */
    val idGenerator = IdGenerator()
}

class ContentRepositoryImpl(api: EvbevexApi, playbackState: MediaViewModel) : ContentRepository(api, playbackState)

/** Fetched manifests. */
abstract class ManifestRepository(api: EvbevexApi, playbackState: MediaViewModel) :
    BaseRepository<ManifestDataResponse>(api, playbackState)

class ManifestRepositoryImpl(api: EvbevexApi, playbackState: MediaViewModel) : ManifestRepository(api, playbackState)

/** Downloaded segments. */
abstract class SessionRepository(api: EvbevexApi, playbackState: MediaViewModel) :
    BaseRepository<SegmentDataResponse>(api, playbackState)

class SessionRepositoryImpl(api: EvbevexApi, playbackState: MediaViewModel) : SessionRepository(api, playbackState)

/** Content keys. */
abstract class DownloadRepository(api: EvbevexApi, playbackState: MediaViewModel) :
    BaseRepository<ContentKeyResponse>(api, playbackState)

class DownloadRepositoryImpl(api: EvbevexApi, playbackState: MediaViewModel) : DownloadRepository(api, playbackState)
