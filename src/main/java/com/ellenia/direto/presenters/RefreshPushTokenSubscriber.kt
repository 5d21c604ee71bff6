/*
 * Tracks one push token registration for a store. Success records the token's hash as registered;
 * completion or error clears the presenter's pending hash and subscription.
 */
package com.ellenia.direto.presenters

import com.google.gson.JsonObject
import rx.Subscriber
import timber.log.Timber

class RefreshPushTokenSubscriber(private val presenter: StoreParentPresenter, private val token: String, private val storeId: Long) : Subscriber<JsonObject>() {

    override fun onNext(result: JsonObject) {
        presenter.registeredTokenHash = token.hashCode()
    }

    override fun onCompleted() {
        clearPending()
    }

    override fun onError(e: Throwable) {
        Timber.w(e, "Push token registration for store %d failed", storeId)
        clearPending()
    }

    private fun clearPending() {
        presenter.pendingTokenHash = null
        presenter.pendingSubscription = null
    }
}
