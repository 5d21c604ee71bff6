/*
 * Shows pages of the app's own sites in a WebView and hands any other URL to the system browser.
 * onCreate configures the view, bridges page JavaScript to UserRepository through an interface
 * named android, sets a stored cookie and reloads whenever app settings change. The nested client
 * tracks which store a page belongs to, routes Facebook OAuth through the native SDK and logs the
 * app out on logout requests. Fields such as the pending geolocation callback and the Facebook and
 * history-clear flags are set in one callback and consumed in another.
 */
package com.ellenia.direto.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import com.ellenia.direto.base.AppPreferences
import com.ellenia.direto.base.DeliveryApplication
import com.ellenia.direto.model.entity.User
import com.ellenia.direto.repositories.UserRepository
import com.ellenia.direto.utils.AppSettings
import com.ellenia.direto.utils.DialogBuilder
import com.ellenia.picanhaNaBrasa.R
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.gson.JsonObject
import helpers.ObservableUtils
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import timber.log.Timber

class WebviewActivity : ComponentActivity() {

    private lateinit var webView: WebView
    /**
     * The lazies defer the cast, the repository and the Facebook CallbackManager until first use;
     * one CallbackManager is shared by login registration and onActivityResult.
     */
    private val appLazy = lazy { application as DeliveryApplication }
    private val userRepositoryLazy = lazy { UserRepository() }
    private val callbackManagerLazy = lazy { CallbackManager.Factory.create() }
    /**
     * Set when back navigation jumps to the brand URL; onPageFinished then clears history once
     * that load ends, so back cannot return to the abandoned pages.
     */
    private var clearHistoryPending = false
    /**
     * Gates onActivityResult so that only the result following a Facebook OAuth redirect reaches
     * the CallbackManager.
     */
    private var awaitingFacebookResult = false
    /**
     * Kept between onGeolocationPermissionsShowPrompt and onRequestPermissionsResult, which
     * answers the WebView with them.
     */
    private var pendingGeolocationOrigin: String? = null
    private var geolocationCallback: GeolocationPermissions.Callback? = null
    private val app: DeliveryApplication get() = appLazy.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.generic_webview_fragment)
        webView = findViewById(R.id.webview)

        // With no url extra there is nothing to show, so the activity closes at once.
        val urlString = intent.getStringExtra("url")
        if (urlString == null) {
            finish()
            return
        }

        if (!isAppUrl(urlString)) {
            // Pages outside the app's own sites are opened in the browser
            runCatching {
                // runCatching swallows failures such as ActivityNotFoundException when no app
                // handles the URL; the activity finishes either way.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(urlString)))
            }
            finish()
            return
        }

        webView.loadUrl(urlString)
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(false)
        webView.settings.setGeolocationEnabled(true)
        webView.settings.databaseEnabled = true
        webView.settings.domStorageEnabled = true
        // The user agent is replaced outright, not appended to, with a fixed prefix plus the
        // installed versionName.
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName
        webView.settings.userAgentString = "Android-Web-View-$version"

        // Exposes WebAppInterface to page scripts as window.android; only its @JavascriptInterface
        // methods can be called.
        webView.addJavascriptInterface(WebAppInterface(), "android")

        val cookie = AppPreferences.getInstance().getString(
            "cookie",
            ""
        )
        // An empty stored value means no cookie was saved, so none is set.
        if (cookie.isNotEmpty()) {
            // Cookie name is "dd" followed by the brand encoded
            val cookieToStore = "dd${AppSettings.getInstance().brandEncoded}=$cookie"
            CookieManager.getInstance().setCookie(AppSettings.getInstance().getBrandUrl(), cookieToStore)
        }
        // Each settings emission while the activity is at least started reloads the current page.
        AppSettings.getInstance().settingsLiveData.observe(this) {
            getWebView().reload()
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Replaces the page's confirm() with a non-cancelable dialog; returning true tells the
            // WebView the answer will come through result.confirm or result.cancel.
            override fun onJsConfirm(
                view: WebView,
                url: String,
                message: String,
                result: JsResult
            ): Boolean {
                DialogBuilder(view.context, false).apply {
                    setMessage(message)
                    setPositiveButton(R.string.ok) { _, _ -> result.confirm() }
                    setNegativeButton(R.string.cancel) { _, _ -> result.cancel() }
                    setCancelable(false)
                }.show()
                return true
            }

            // Stores the origin and callback, then requests fine location with request code 500;
            // the answer arrives in onRequestPermissionsResult.
            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback
            ) {
                pendingGeolocationOrigin = origin
                geolocationCallback = callback
                ActivityCompat.requestPermissions(
                    this@WebviewActivity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    500
                )
            }
        }
        webView.webViewClient = DeliveryWebViewClient()
    }

    private fun getUserRepository(): UserRepository {
        return userRepositoryLazy.value
    }

    private fun isAppUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val host = uri.host ?: return false
        return listOf(
            AppPreferences.getInstance().getBaseUrl(),
            AppSettings.getInstance().getBrandUrl()
        ).any {
            val base = Uri.parse(it)
            base.host.equals(host, ignoreCase = true) && base.scheme.equals(uri.scheme, ignoreCase = true)
        }
    }

    private fun getWebView(): WebView {
        return webView
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults counts as denied, and the false retain argument means the WebView
        // does not remember the decision. The callback is cleared afterwards so a later result
        // cannot answer twice.
        if (requestCode == 500) {
            val granted = if (grantResults.isEmpty()) {
                false
            } else grantResults[0] == PackageManager.PERMISSION_GRANTED
            geolocationCallback?.invoke(pendingGeolocationOrigin, granted, false)
            geolocationCallback = null
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (awaitingFacebookResult) {
            awaitingFacebookResult = false
            callbackManagerLazy.value.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Back first walks WebView history. With none left, any page other than the brand URL loads
     * the brand URL and flags history for clearing. Only on the brand URL itself does back close
     * the activity.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            val currentUrl = webView.url
            if (currentUrl != AppSettings.getInstance().getBrandUrl()) {
                clearHistoryPending = true
                webView.loadUrl(AppSettings.getInstance().getBrandUrl())
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * Methods here are called on a WebView background thread, not the main thread.
     */
    private inner class WebAppInterface() {
        @JavascriptInterface
        fun login(email: String?, password: String?) {
            // A null email or password from the page ends the call without a login attempt; the
            // third argument reloads the page when the repository invokes it.
            if (email == null) {
                return
            }

            if (password == null) {
                return
            }

            getUserRepository().login(
                email,
                password,
                { getWebView().reload() }
            )
        }

        @JavascriptInterface
        fun loginFacebook(userId: String, email: String, token: String) {
            // If the Facebook id is not a valid Long, toLongOrNull returns null and the whole call
            // returns without logging in.
            val user = User(
                facebookId = userId.toLongOrNull() ?: return,
                email = email
            )
            getUserRepository().loginWithFacebook(user, token)
        }
    }

    private inner class DeliveryWebViewClient() : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)

            if (url == null) return

            val newUrl = url.split('?').firstOrNull() ?: return
            if (newUrl == AppSettings.getInstance().getBrandUrl()) {
                ObservableUtils.applySchedulers(
                    app.webservices().brandInfo(AppSettings.getInstance().brandEncoded, 0, 0)
                ).subscribe(
                    { },
                    { }
                )
                AppPreferences.getInstance().putString(
                    "store_encoded",
                    ""
                )
            } else {
                val brandUrl = AppSettings.getInstance().getBrandUrl()
                if (newUrl.startsWith(brandUrl)) {
                    val storeSlug = newUrl.removePrefix(brandUrl).split('/').firstOrNull {
                        it.isNotEmpty()
                    } ?: return
                    AppSettings.getInstance().updateStore(storeSlug)
                    // Store current store encoded on preferences
                    AppPreferences.getInstance().putString("last_store_encoded", storeSlug)
                    AppPreferences.getInstance().putString("store_encoded", storeSlug)
                    ObservableUtils.applySchedulers(
                        app.webservices().storeInfo(AppSettings.getInstance().brandEncoded, storeSlug)).subscribe(
                        { },
                        { }
                    )
                }
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            if (clearHistoryPending) {
                clearHistoryPending = false
                getWebView().clearHistory()
            }
        }

        /**
         * Returning true stops the WebView from loading non-app URLs itself: the sign-up close URL
         * steps back, Facebook OAuth URLs start the native login, and anything else opens
         * externally. App URLs return false and load normally.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            var accepted = false
            if (!isAppUrl(url)) {
                // Facebook sign up modal was closed: go back
                if (url.contains("facebook/a/modal/sign-up/close")) {
                    getWebView().goBack()
                } else if (url.contains("facebook.com") && url.contains("oauth")) {
                    // Set before the SDK login starts so onActivityResult forwards the result to
                    // the callback manager.
                    awaitingFacebookResult = true
                    val loginManager = LoginManager.getInstance()
                    loginManager.registerCallback(callbackManagerLazy.value, object : FacebookCallback<LoginResult> {
                        override fun onCancel() { }

                        override fun onError(error: FacebookException?) { }

                        // The token and a JSON state holding brand_encoded, plus store_encoded
                        // when set, are URL-encoded into the query of the base URL's
                        // /facebook/login path, and the WebView then loads it.
                        override fun onSuccess(result: LoginResult?) {
                            val token = result!!.accessToken.token
                            val state = JsonObject()
                            state.addProperty("brand_encoded", AppSettings.getInstance().brandEncoded)
                            AppSettings.getInstance().storeEncoded?.let { storeSlug ->
                                state.addProperty("store_encoded", storeSlug)
                            }
                            getWebView().loadUrl(
                                AppPreferences.getInstance().getBaseUrl() + "/facebook/login"
                                        + "?facebook_token=" +
                                        URLEncoder.encode(token, StandardCharsets.UTF_8.toString())
                                        + "&state=" +
                                        URLEncoder.encode(state.toString(), StandardCharsets.UTF_8.toString())
                            )
                        }
                    })
                    loginManager.logInWithReadPermissions(this@WebviewActivity, listOf("email"))
                } else {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
                accepted = true
            }
            return accepted
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Skipped while the activity is finishing; otherwise it logs, shows a generic error
            // toast and closes.
            if (!isFinishing) {
                Timber.d(Throwable(), "Webview received a SSL error")
                Toast.makeText(this@WebviewActivity, getString(R.string.generic_error), Toast.LENGTH_LONG).show()
                finish()
            }
        }

        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest?
        ): WebResourceResponse? {
            // Requests whose path ends with "/logout" also log the user out of the app
            val path = request?.url?.path
            if (path?.endsWith("/logout") == true) {
                getUserRepository().logout()
            }

            // Returning the default response lets the WebView load the request, logout included,
            // normally.
            return super.shouldInterceptRequest(view, request)
        }
    }
}
