/*
 * Opens and closes user sessions. A successful email or Facebook login response is saved through
 * AppSettings.updateSession before onSuccess runs. logout saves a null session, which blanks the
 * stored token, user id and cookie.
 */
package com.ellenia.direto.repositories

import com.ellenia.direto.base.DeliveryApplication
import com.ellenia.direto.model.entity.User
import com.ellenia.direto.utils.AppSettings
import com.google.gson.JsonObject
import helpers.ObservableUtils
import rx.Observable
import timber.log.Timber

class UserRepository {

    fun login(email: String, password: String, onSuccess: () -> Unit, onError: () -> Unit = {}) {
        openSession(DeliveryApplication.instance.webservices().login(email, password), onSuccess, onError)
    }

    fun loginWithFacebook(user: User, token: String) {
        openSession(DeliveryApplication.instance.webservices().loginWithFacebook(user.facebookId, user.email, token), {}, {})
    }

    fun logout() {
        AppSettings.getInstance().updateSession(null)
    }

    /**
     * Results arrive on the main thread. A failure is logged as "Login failed" and only calls
     * onError, leaving any earlier session stored.
     */
    private fun openSession(call: Observable<JsonObject>, onSuccess: () -> Unit, onError: () -> Unit) {
        ObservableUtils.applySchedulers(call).subscribe({ session ->
            AppSettings.getInstance().updateSession(session)
            onSuccess()
        }, {
            Timber.w(it, "Login failed")
            onError()
        })
    }
}
