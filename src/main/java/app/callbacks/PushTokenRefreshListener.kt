/*
 * Handles the result of fetching a push token, saves any non-empty token to preferences, then
 * registers the stored token with the backend and subscribes this store's messaging topic.
 * Registration is skipped when the presenter's registeredTokenHash already matches, or when the
 * same token's registration is still pending. The presenter holds this state across calls.
 */
package app.callbacks

import com.ellenia.direto.base.AppPreferences
import com.ellenia.direto.base.DeliveryApplication
import com.ellenia.direto.presenters.RefreshPushTokenSubscriber
import com.ellenia.direto.presenters.StoreParentPresenter
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging

class PushTokenRefreshListener(private val presenter: StoreParentPresenter, private val storeId: Long) : OnCompleteListener<Any?> {

    override fun onComplete(task: Task<Any?>) {

        // Any exception while reading or casting the task result ends the call, so nothing is
        // saved or registered.
        val refreshedToken = try {
            task.result as String
        } catch (e: Exception) {
            return
        }
        if (refreshedToken.isNotEmpty())
            presenter.appPreferences.putString("pushToken", refreshedToken)

        // Reading back from preferences lets an empty fetched token fall back to the one stored
        // earlier.
        val token = presenter.appPreferences.getString("pushToken", "")
        val tokenHash = token.hashCode()

        if (token.isNotEmpty() && presenter.registeredTokenHash != tokenHash) {

            // A pending registration counts only while its subscription is still active, so one
            // that has been unsubscribed can be retried.
            val isDuplicateRegistration = (presenter.pendingTokenHash == tokenHash && presenter.pendingSubscription?.isUnsubscribed == false)
            if (isDuplicateRegistration)
                return // registration was already subscribed and still did not complete

            // subscribe to the store's topic
            FirebaseMessaging.getInstance().subscribeToTopic("store-$storeId")
            // These are recorded before a later call can arrive, so it can detect this
            // registration as a duplicate.
            presenter.pendingTokenHash = tokenHash
            presenter.pendingSubscription = DeliveryApplication.instance.registerPushToken(token, RefreshPushTokenSubscriber(presenter, token, storeId))
        }
    }
}
