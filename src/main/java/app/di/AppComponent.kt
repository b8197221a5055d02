package app.di

import app.download.SdkLoader
import decrypt.ContentDecryptor

/**
 * Fills the injected fields of the classes that ask for them on construction.
 */
interface AppComponent {
    /**
     * Fills every field a new loader needs.
     */
    fun initialize(loader: SdkLoader)

    /**
     * Gives the decryptor its keys.
     */
    fun injectController(decryptor: ContentDecryptor)
}
