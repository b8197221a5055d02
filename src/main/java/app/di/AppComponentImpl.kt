/*
 * Builds each shared object lazily through Dagger's DoubleCheck, so all four repositories receive
 * the same API instance and the same MediaViewModel, whichever is asked for first. initialize
 * fills a loader's fields from those singletons and gives it a fresh ContentDecryptor.
 * injectController builds a new CryptoKeys around the single RSA pair and sets it as both the
 * decryptor's cryptoKeys and its session.
 */
package app.di

import app.download.SdkLoader
import app.playback.ContentRepositoryImpl
import app.playback.DownloadRepositoryImpl
import app.playback.ManifestRepositoryImpl
import app.playback.SessionRepositoryImpl
import dagger.internal.DoubleCheck
import dagger.internal.Provider
import decrypt.ContentDecryptor
import decrypt.CryptoKeys

/**
 * The SDK's component, written by hand: one API, key pair, playback state and set of repositories
 * per component, and a new loader for each get.
 */
class AppComponentImpl(private val appModule: AppModule) : AppComponent {
    val evbevexApiProvider = singleton { appModule.provideEvbevexApi() }

    val rsaKeysProvider = singleton { appModule.provideRsaKeys() }

    val mediaViewModelProvider = singleton { appModule.provideMediaViewModel() }

    private val contentRepositoryProvider = singleton { ContentRepositoryImpl(evbevexApiProvider.get(), mediaViewModelProvider.get()) }

    private val manifestRepositoryProvider = singleton { ManifestRepositoryImpl(evbevexApiProvider.get(), mediaViewModelProvider.get()) }

    private val sessionRepositoryProvider = singleton { SessionRepositoryImpl(evbevexApiProvider.get(), mediaViewModelProvider.get()) }

    private val downloadRepositoryProvider = singleton { DownloadRepositoryImpl(evbevexApiProvider.get(), mediaViewModelProvider.get()) }

    val sdkLoaderProvider: Provider<SdkLoader> = Provider { SdkLoader() }

    override fun initialize(loader: SdkLoader) {
        loader.playbackState = mediaViewModelProvider.get()
        loader.manifestRepo = manifestRepositoryProvider.get()
        loader.sessionRepo = sessionRepositoryProvider.get()
        loader.downloadRepo = downloadRepositoryProvider.get()
        loader.decryptor = ContentDecryptor()
        loader.contentRepo = contentRepositoryProvider.get()
    }

    override fun injectController(decryptor: ContentDecryptor) {
        // A new CryptoKeys per call, so each decryptor gets its own AES holder and SHA-256 digest
        // while sharing the component's one RSA pair.
        val keys = CryptoKeys(rsaKeysProvider.get())
        decryptor.cryptoKeys = keys
        decryptor.session = keys
    }

    /**
     * DoubleCheck caches the first result under double-checked locking, so concurrent first gets
     * still create a single instance.
     */
    private fun <T> singleton(create: () -> T): Provider<T> = DoubleCheck.provider<T>(Provider { create() })
}
