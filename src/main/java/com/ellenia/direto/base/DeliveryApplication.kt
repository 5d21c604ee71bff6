/*
 * Application object that publishes itself as instance on start, initializes the Facebook SDK and
 * caches one Flutter engine under FlutterIntegrationActivity's id. Its settings are created lazily
 * on first use. webservices() builds a Retrofit client for whatever base URL the preferences hold
 * at that moment and reuses it until that URL changes.
 */
package com.ellenia.direto.base

import android.app.Application
import com.ellenia.direto.activities.FlutterIntegrationActivity
import com.ellenia.direto.utils.AppSettings
import com.ellenia.direto.webservices.Webservices
import com.facebook.FacebookSdk
import com.google.gson.JsonObject
import helpers.ObservableUtils
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import rx.Subscriber
import rx.Subscription

class DeliveryApplication : Application() {

    val settings by lazy { AppSettings() }
    private var webservices: Pair<String, Webservices>? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        @Suppress("DEPRECATION")
        FacebookSdk.sdkInitialize(this)
        FlutterEngineCache.getInstance().put(FlutterIntegrationActivity.CACHED_ENGINE_ID, FlutterEngine(this))
    }

    fun webservices(): Webservices {
        val baseUrl = AppPreferences.getInstance().getBaseUrl()
        // The cached client is reused only while the URL matches. For example, if base_url changes
        // from A to B, the next call builds and caches a client for B.
        webservices?.let { if (it.first == baseUrl) return it.second }
        return Retrofit.Builder()
            .baseUrl("$baseUrl/")
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(Webservices::class.java)
            .also { webservices = baseUrl to it }
    }

    fun registerPushToken(token: String, subscriber: Subscriber<JsonObject>): Subscription {
        // Sends the stored session token as the Authorization header; it is null when logged out.
        return ObservableUtils.applySchedulers(webservices().registerPushToken(token, AppSettings.current().token))
            .subscribe(subscriber)
    }

    companion object {
        lateinit var instance: DeliveryApplication
            private set
    }
}
