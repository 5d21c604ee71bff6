/*
 * Drives the store parent screen. reload shows authentication when no session token is stored. If
 * a store is selected, it fetches the store info and passes the store id, together with the
 * Firebase token task, to PushTokenRefreshListener. The three token fields record what was
 * registered and what is in flight; RefreshPushTokenSubscriber clears the pending ones.
 */
package com.ellenia.direto.presenters

import app.callbacks.PushTokenRefreshListener
import com.ellenia.direto.base.AppPreferences
import com.ellenia.direto.base.DeliveryApplication
import com.ellenia.direto.fragments.StoreParentFragment
import com.ellenia.direto.repositories.UserRepository
import com.ellenia.direto.utils.AppSettings
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import helpers.ObservableUtils
import rx.Subscription
import timber.log.Timber

class StoreParentPresenter(private val fragment: StoreParentFragment) {

    val appPreferences: AppPreferences = AppPreferences.getInstance()
    var registeredTokenHash: Int? = null
    var pendingTokenHash: Int? = null
    var pendingSubscription: Subscription? = null

    /**
     * Cancels any in-flight registration and clears all three token fields.
     */
    fun reset() {
        pendingSubscription?.unsubscribe()
        pendingSubscription = null
        pendingTokenHash = null
        registeredTokenHash = null
    }

    fun reload() {
        fragment.showAuthentication(AppSettings.current().token == null)
        // With no selected store, no store info is fetched and no push token is handled.
        val storeEncoded = AppSettings.current().storeEncoded ?: return
        ObservableUtils.applySchedulers(
            DeliveryApplication.instance.webservices().storeInfo(AppSettings.current().brandEncoded, storeEncoded)
        ).subscribe({ store ->
            @Suppress("UNCHECKED_CAST")
            (FirebaseMessaging.getInstance().token as Task<Any?>)
                .addOnCompleteListener(PushTokenRefreshListener(this, store.get("id").asLong))
        }, {
            // A failed store fetch is only logged, and the authentication state set above stays as
            // it is.
            Timber.w(it, "Store info failed")
        })
    }

    fun onAutoSignInDisabled() {
        // Blanks the stored session, so the reload that follows shows authentication again.
        UserRepository().logout()
        reload()
    }
}
