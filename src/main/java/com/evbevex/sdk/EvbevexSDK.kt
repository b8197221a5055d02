/*
 * Starts and stops a local HTTP proxy for media playback and rewrites remote manifest URLs to
 * point at it. init builds the Dagger component, assembles an SdkInstance from its providers,
 * starts a server on loopback port 9765 and stores that server on the loader. getManifestUrl
 * registers a per-path context on that server and returns the local URL. tearDown resets the view
 * model, stops the server and drops the component. init must finish before either of the other two
 * methods is called.
 */
package com.evbevex.sdk

import android.app.Application
import android.net.Uri
import android.util.Log
import api.EvbevexApi
import app.di.AppComponent
import app.di.AppComponentImpl
import app.di.AppModule
import app.download.VideoCacheCallback
import app.download.SdkLoader
import com.evbevex.sdk.utils.EvbevexError
import com.evbevex.sdk.utils.EvbevexMessageType
import dagger.internal.Preconditions
import decrypt.RsaKeys
import error.ErrorCode
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import model.MessageKey
import provider.ServerFactory
import provider.ServerFactoryAction
import response.Resource
import response.SessionData
import sdk.callback.ListenerAdapter
import sdk.callback.MediaViewModel
import sdk.callback.SdkInstance
import server.ServerContext
import server.ServerCore
import java.io.IOException
import java.net.InetSocketAddress
import java.security.AccessController
import java.util.concurrent.Executors

object EvbevexSDK {
    /**
     * Set by init and cleared by tearDown; while it is null, getDaggerComponent fails with
     * IllegalStateException.
     */
    @JvmField
    var component: AppComponentImpl? = null

    /**
     * Assigned only at the very end of init, so tearDown and getManifestUrl throw if they read it
     * before init has completed.
     */
    lateinit var sdkInstance: SdkInstance

    internal fun getDaggerComponent(): AppComponent =
        component ?: error("No Dagger component initialized")

    fun init(
        application: Application,
        baseUrl: String,
        cdnUrl: String,
        apiKey: String,
        serviceType: String,
        listener: EvbevexSDKListener,
    ) {
        val appModule = Preconditions.checkNotNull(AppModule(application))
        Preconditions.checkBuilderRequirement(appModule, AppModule::class.java)
        component = AppComponentImpl(appModule)
        val instance = SdkInstance()
        val daggerComponent = getDaggerComponent() as AppComponentImpl

        instance.loader = daggerComponent.sdkLoaderProvider.get()
        // resolved only for the side effects of their providers
        val dispatcher: CoroutineDispatcher = Preconditions.checkNotNullFromProvides(Dispatchers.IO)
        val api: EvbevexApi = daggerComponent.evbevexApiProvider.get()
        val rsaKeys: RsaKeys = daggerComponent.rsaKeysProvider.get()
        val mediaViewModel: MediaViewModel = daggerComponent.mediaViewModelProvider.get()
        MutableStateFlow(Resource.Loading<Any>())
        instance.viewModel = daggerComponent.mediaViewModelProvider.get()
        instance.listener = listener
        val loader = instance.loader
        // The loader reports through this adapter, which wraps the caller's listener; the server
        // start error in the catch below also goes through it.
        val callback = ListenerAdapter(instance, listener, baseUrl)
        try {
            loader.callback = callback
            val address = InetSocketAddress("127.0.0.1", 9765)
            val factory = synchronized(ServerFactory.lock) {
                // An existing factory is reused; otherwise one is created inside a privileged
                // action, with both steps done under ServerFactory.lock.
                ServerFactory.instance ?: AccessController.doPrivileged(ServerFactoryAction())
            }
            val server = factory.createServer(address)
            // When createServer returns null, the loader keeps a null server, and getManifestUrl
            // then returns rewritten URLs without registering any context.
            if (server != null) {
                val executor = Executors.newCachedThreadPool()
                val core = server.core
                if (core.started) {
                    // This IllegalStateException is not caught by the IOException handler, so init
                    // exits before the session, the success callback and sdkInstance are set.
                    throw IllegalStateException("server already started")
                }
                core.executor = executor
                server.start()
            }
            loader.server = server
            loader.sendMessage(mapOf(MessageKey.BUILD_TYPE to "RELEASE"), EvbevexMessageType.Standard)
        } catch (e: IOException) {
            Log.e(SdkLoader::class.java.name, "Error initializing the SDK: " + e.message)
            // After an IOException, init still sets the session, calls onSDKInitSuccess and
            // publishes the instance.
            callback.notifyError(EvbevexError(ErrorCode.SERVER_INIT_FAILED, EvbevexMessageType.Error))
        }
        instance.viewModel.session = SessionData(baseUrl, cdnUrl, apiKey, serviceType)
        instance.listener?.onSDKInitSuccess()
        // Published only after onSDKInitSuccess returns, so the listener must not call
        // getManifestUrl or tearDown from inside that callback.
        sdkInstance = instance
    }

    /**
     * Release resource
     */
    fun tearDown() {
        val instance = sdkInstance
        val viewModel = instance.viewModel
        viewModel.partnerId = null
        viewModel.sessionToken = ""
        viewModel.mode = 4
        viewModel.session = null
        val loader = instance.loader
        val server = loader.server
        if (server != null) {
            // stop the local server without delay
            val core = server.core
            core.terminating = true
            try {
                core.serverChannel.close()
            } catch (e: IOException) {
            }
            core.selector.wakeup()
            val latest = System.currentTimeMillis() + 0
            while (System.currentTimeMillis() < latest) {
                Thread.`yield`()
                try {
                    Thread.sleep(200L)
                } catch (e: InterruptedException) {
                }
                if (core.finished) {
                    break
                }
            }
            // finished is forced to true whatever the wait loop observed, and the selector is
            // woken again so that it sees the flag.
            core.finished = true
            core.selector.wakeup()
            // Connections are closed while the set's lock is held; the two clears below run after
            // the lock is released.
            synchronized(core.allConnections) {
                for (connection in core.allConnections) {
                    connection.close()
                }
            }
            core.allConnections.clear()
            core.idleConnections.clear()
            core.timer.cancel()
            if (ServerCore.timer1Enabled) {
                core.timer1.cancel()
            }
        }
        loader.callback = null
        instance.listener = null
        // The component is dropped last, so any ContentDecryptor built after this throws until
        // init runs again.
        component = null
    }

    /**
     * Local Proxy manifest URL
     */
    fun getManifestUrl(
        userId: String,
        url: String,
        videoType: EvbevexVideoType
    ): String {
        val loader = sdkInstance.loader
        val authority = Uri.parse(url).encodedAuthority
        // Every occurrence of the authority text (host and port) is replaced, wherever it appears.
        val proxiedUrl = if (authority != null) url.replace(authority, "127.0.0.1:9765") else url
        // Only the scheme changes; "https" in the path or query stays.
        val localUrl = proxiedUrl.replaceFirst(Regex("^https:"), "http:")
        val server = loader.server
        if (server != null) {
            val path = Uri.parse(url).path
            val handler = VideoCacheCallback(url, loader, videoType, userId)
            val core = server.core
            synchronized(core) {
                if (path == null) {
                    throw NullPointerException("null handler, or path parameter")
                }
                val context = ServerContext(core.protocol, path, handler, core)
                // Each call adds a new context, even when the path is already registered; nothing
                // in this object removes contexts.
                core.contexts.add(context)
                core.logger.config("context created: $path")
            }
        }
        return localUrl
    }

    enum class EvbevexVideoType {
        EVBEVEX_VIDEO_TYPE_DASH,
        EVBEVEX_VIDEO_TYPE_HLS
    }
}
