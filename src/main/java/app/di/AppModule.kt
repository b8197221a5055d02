package app.di

import android.app.Application
import api.EvbevexApi
import decrypt.RsaKeys
import java.security.KeyPairGenerator
import javax.crypto.Cipher
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import sdk.callback.MediaViewModel

/**
 * Makes what the component provides. Every API call carries its own full URL, so the base URL
 * is never used.
 */
class AppModule(val application: Application) {
    fun provideEvbevexApi(): EvbevexApi = Retrofit.Builder()
        .baseUrl("http://localhost/")
        .addConverterFactory(ScalarsConverterFactory.create())
        .build()
        .create(EvbevexApi::class.java)

    fun provideRsaKeys(): RsaKeys {
        val generator = KeyPairGenerator.getInstance("RSA")
        // Generating a 2048-bit pair is slow, and the singleton limits it to once per component.
        generator.initialize(2048)
        // A single cipher instance serves every unwrap with this pair.
        return RsaKeys(generator.generateKeyPair(), Cipher.getInstance("RSA/ECB/OAEPPadding"))
    }

    fun provideMediaViewModel(): MediaViewModel = MediaViewModel()
}
