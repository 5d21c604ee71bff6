/*
 * Robolectric tests that run the app's screens against a local WebserviceServer with one brand,
 * one store (centro, id 7) and one account (id 1). Each test points base_url at that server and
 * plants a Timber debug tree, so log lines can be checked. await polls a condition while idling
 * the main looper, because requests run on IO threads and their results are posted to the main
 * thread.
 */
package com.ellenia.direto

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.callbacks.PushTokenRefreshListener
import com.ellenia.direto.activities.*
import com.ellenia.direto.base.AppPreferences
import com.ellenia.direto.fragments.*
import com.ellenia.direto.presenters.ProfilePresenter
import com.ellenia.direto.repositories.UserRepository
import com.ellenia.direto.utils.AppSettings
import com.ellenia.direto.utils.LoginActivityDelegate.Companion.REQUEST_CREDENTIAL
import com.ellenia.picanhaNaBrasa.R
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.messaging.FirebaseMessaging
import io.flutter.embedding.engine.FlutterEngineCache
import java.lang.reflect.Proxy
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import server.WebserviceServer
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class DeliveryAppTest {

    private val server = WebserviceServer("picanha-na-brasa", mapOf("centro" to 7L))
    /**
     * Read again on each use, so every test works with the objects of its own application
     * instance.
     */
    private val settings get() = AppSettings.current()
    private val preferences get() = AppPreferences.getInstance()

    @Before
    fun setUp() {
        // Account 1 with password secret1 is the one that login() and the credential tests sign in
        // with.
        server.accounts.add(WebserviceServer.Account(1, "ana@example.com", "secret1"))
        // Any client built after this talks to the local server, because a stored base_url wins
        // over the resource.
        preferences.putString("base_url", server.url)
        Timber.plant(Timber.DebugTree())
    }

    @After
    fun tearDown() {
        Timber.uprootAll()
        server.stop()
    }

    /**
     * Matches log messages by prefix, for example "Login failed" from UserRepository.
     */
    private fun logged(message: String) = ShadowLog.getLogs().any { it.msg.startsWith(message) }

    /**
     * Tries up to 500 times, 10 ms apart, for about five seconds in all. Each round idles the main
     * looper so posted Rx results and LiveData values run, and the final assertTrue fails the test
     * if the condition never held.
     */
    private fun await(done: () -> Boolean) {
        repeat(500) {
            if (done()) return
            Thread.sleep(10)
            shadowOf(getMainLooper()).idle()
        }
        assertTrue(done())
    }

    /**
     * Logs in as account 1 and waits until updateSession has stored its token.
     */
    private fun login() {
        UserRepository().login("ana@example.com", "secret1", {})
        await { settings.token != null }
    }

    /**
     * The first activity saves its base_url extra, which is still in preferences after a second
     * activity starts without extras. The first activity shows no action bar and hosts exactly one
     * MainAddressFragment.
     */
    @Test
    fun mainScreenTakesBaseUrlAndShowsAddress() {
        val activity = buildActivity(MainActivity::class.java, Intent().putExtra("base_url", "http://127.0.0.1:9")).setup().get()
        assertNull(activity.supportActionBar)
        assertTrue(activity.supportFragmentManager.fragments.single() is MainAddressFragment)
        buildActivity(MainActivity::class.java).setup()
        assertEquals("http://127.0.0.1:9", preferences.getBaseUrl())
    }

    @Test
    fun flutterScreenRunsOnCachedEngine() {
        val activity = buildActivity(FlutterIntegrationActivity::class.java).setup().get()
        assertTrue(activity.flutterEngine === FlutterEngineCache.getInstance().get(FlutterIntegrationActivity.CACHED_ENGINE_ID))
        activity.finish()
        assertEquals(R.anim.bottom_down, shadowOf(activity).pendingTransitionExitAnimationResourceId)
    }

    private fun openWebview(url: String?) = buildActivity(WebviewActivity::class.java, Intent().putExtra("url", url)).setup().get()

    /**
     * Calls the login method of the page's "android" JavaScript interface through reflection, as
     * page script would. setAccessible lets the call go through even if that class is not public.
     */
    private fun webviewLogin(password: String): WebView {
        val webView = openWebview(settings.getBrandUrl()).findViewById<WebView>(R.id.webview)
        val android = shadowOf(webView).getJavascriptInterface("android")
        android.javaClass.getMethod("login", String::class.java, String::class.java).apply { isAccessible = true }
            .invoke(android, "ana@example.com", password)
        return webView
    }

    /**
     * With "abc" stored as the cookie, the brand page loads with a fixed user agent and gets a
     * cookie carrying that value. After the page's login succeeds, the page reloads and user id 1
     * is stored.
     */
    @Test
    fun webStoreOpensAppUrlAndLogsInFromPage() {
        preferences.putString("cookie", "abc")
        val webView = webviewLogin("secret1")
        assertEquals(settings.getBrandUrl(), shadowOf(webView).lastLoadedUrl)
        assertEquals("Android-Web-View-1.0", webView.settings.userAgentString)
        assertEquals("ddpicanha-na-brasa=abc", CookieManager.getInstance().getCookie(settings.getBrandUrl()))
        await { shadowOf(webView).reloadInvocations > 0 }
        assertEquals(1L, settings.userId)
    }

    /**
     * A null url finishes at once, and a URL outside the brand goes to a VIEW intent before
     * finishing. A wrong page login fails on the server and leaves no token. A URL that only
     * contains the server URL further along is still intercepted, so the call returns true.
     */
    @Test
    fun webStoreSendsOtherUrlsAwayAndRefusesWrongLogin() {
        assertTrue(openWebview(null).isFinishing)
        val external = openWebview("https://example.org/menu")
        assertEquals(Intent.ACTION_VIEW, shadowOf(external).nextStartedActivity.action)
        assertTrue(external.isFinishing)

        webviewLogin("wrong").let { assertTrue(shadowOf(it).webViewClient.shouldOverrideUrlLoading(it, "http://a.org/" + server.url)) }
        await { logged("Login failed") }
        assertNull(settings.token)
    }

    /**
     * Starting a store page under the brand records "centro" both in AppSettings and under
     * store_encoded. A brand page with only a query resets that key to "". A logged-in request to
     * /account/logout seen by shouldInterceptRequest ends the session.
     */
    @Test
    fun webStoreTracksStorePagesAndLogsOut() {
        val webView = openWebview(settings.getBrandUrl()).findViewById<WebView>(R.id.webview)
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, settings.getBrandUrl() + "/centro/menu", null)
        assertEquals("centro", settings.storeEncoded)
        assertEquals("centro", preferences.getString("store_encoded", ""))
        client.onPageStarted(webView, settings.getBrandUrl() + "?from=menu", null)
        assertEquals("", preferences.getString("store_encoded", "-"))

        login()
        // WebResourceRequest is an interface, so it is built as a dynamic proxy whose every method
        // returns the logout Uri.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ ->
            Uri.parse(server.url + "/account/logout")
        }
        client.shouldInterceptRequest(webView, request as WebResourceRequest)
        assertNull(settings.token)
    }

    /**
     * Returns a credential for account 1 through onActivityResult with the delegate's request
     * code, as the credential picker would.
     */
    private fun openStore(password: String): StoreActivity {
        val activity = buildActivity(StoreActivity::class.java).setup().get()
        val credential = Credential.Builder("ana@example.com").setPassword(password).build()
        shadowOf(activity).callOnActivityResult(REQUEST_CREDENTIAL, RESULT_OK, Intent().putExtra(Credential.EXTRA_KEY, credential))
        return activity
    }

    /**
     * Right after the credential arrives, the parent shows AuthenticationFragment and loading is
     * on. The login that follows must empty the parent's children and turn loading off.
     */
    @Test
    fun storeScreenLogsInWithPickedCredential() {
        val activity = openStore("secret1")
        val parent = activity.supportFragmentManager.fragments.filterIsInstance<StoreParentFragment>().single()
        assertTrue(parent.childFragmentManager.fragments.single() is AuthenticationFragment)
        assertTrue(activity.getIsLoading())
        await { parent.childFragmentManager.fragments.isEmpty() }
        assertFalse(activity.getIsLoading())
    }

    /**
     * A wrong password logs "Login failed" and stops loading. A second startLogin must also end
     * with loading off and no token. Disabling auto sign-in after a real login must end the
     * session.
     */
    @Test
    fun storeScreenEndsFailedSignInsAndDisablesAutoSignIn() {
        val activity = openStore("wrong")
        await { logged("Login failed") && !activity.getIsLoading() }
        activity.startLogin()
        await { !activity.getIsLoading() }
        assertNull(settings.token)

        login()
        activity.disableAutoSignIn()
        await { settings.token == null }
    }

    /**
     * The first two submits fail local checks: "short" has 5 characters against a minimum of 6,
     * and the repeat differs. The third reaches the server, whose 400 message appears in
     * error_message. The fourth closes the dialog and changes the stored password.
     */
    @Test
    fun changePasswordChecksFieldsAndChangesItOnServer() {
        login()
        val dialog = ProfilePresenter(buildActivity(MainActivity::class.java).setup().get()).showChangePasswordDialog()
        val message = dialog.findViewById<TextView>(R.id.error_message)!!
        // Fills the current, new and confirm fields in that order, then taps OK.
        fun submit(vararg texts: String) {
            listOf(R.id.current_password_text, R.id.new_password_text, R.id.confirm_password_text).forEachIndexed { i, id ->
                dialog.findViewById<TextView>(id)!!.text = texts[i]
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        fun error(id: Int) = dialog.findViewById<TextInputLayout>(id)!!.error.toString()

        submit("short", "secret2", "secret2")
        assertEquals(dialog.context.getString(R.string.short_password), error(R.id.current_password_text_input))
        submit("secret1", "secret2", "secret3")
        assertEquals(dialog.context.getString(R.string.invalid_repeat_password), error(R.id.confirm_password_text_input))
        submit("secret9", "secret2", "secret2")
        await { message.visibility == View.VISIBLE }
        assertEquals("Wrong current password", message.text.toString())

        submit("secret1", "secret2", "secret2")
        await { !dialog.isShowing }
        assertEquals("secret2", server.accounts.single().password)
    }

    /**
     * With centro selected, the token is registered once and topic store-7 is subscribed. A repeat
     * run with the same token leaves nothing pending. After a reset, token "expired" gets an
     * unknown-session answer; once the session is blanked, the token is registered a second time.
     * A failed token task leaves the earlier token in pushToken.
     */
    @Test
    fun pushTokenIsRegisteredOnceAndRetriedAfterFailure() {
        settings.updateStore("centro")
        val presenter = buildActivity(StoreActivity::class.java).setup().get().supportFragmentManager.fragments.filterIsInstance<StoreParentFragment>().single().getPresenter()
        await { presenter.registeredTokenHash != null }
        val task = FirebaseMessaging.getInstance().token as Task<Any?>
        assertEquals(listOf(task.result), server.pushTokens)
        assertTrue("store-7" in FirebaseMessaging.getInstance().subscribedTopics)
        // Same token again: pendingSubscription must already be null, so no new request is in
        // flight.
        PushTokenRefreshListener(presenter, 7).onComplete(task)
        assertNull(presenter.pendingSubscription)

        presenter.reset()
        preferences.putString("token", "expired")
        PushTokenRefreshListener(presenter, 7).onComplete(task)
        await { presenter.pendingSubscription == null }
        preferences.putString("token", "")
        PushTokenRefreshListener(presenter, 7).onComplete(task)
        await { server.pushTokens.size == 2 }

        // Tasks.forException gives a token task that has failed.
        PushTokenRefreshListener(presenter, 7).onComplete(Tasks.forException(Exception()))
        assertEquals(task.result, preferences.getString("pushToken", ""))
    }
}
