/*
 * Runs credential login for an activity that implements LoginActivityInterface. startLogin asks
 * the Play services Credentials client for a saved password and opens its resolution dialog at
 * most once. A credential from either path reaches onCredentialRetrieved, which logs in through
 * UserRepository and tells the registered listeners on success. The host must forward
 * onActivityResult, and onDestroy drops the listeners.
 */
package com.ellenia.direto.utils

import android.app.Activity
import android.content.Intent
import com.ellenia.direto.interfaces.CredentialListener
import com.ellenia.direto.interfaces.LoginActivityInterface
import com.ellenia.direto.repositories.UserRepository
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialRequest
import com.google.android.gms.auth.api.credentials.Credentials
import com.google.android.gms.common.api.ResolvableApiException

class LoginActivityDelegate(private val loginActivity: LoginActivityInterface) {

    /**
     * The cast runs on each use; the implementer must also be an Activity.
     */
    private val activity get() = loginActivity as Activity
    private val credentialListeners = mutableListOf<CredentialListener>()

    fun startLogin() {
        loginActivity.setIsLoading(true)
        val request = CredentialRequest.Builder().setPasswordLoginSupported(true).build()
        Credentials.getClient(activity).request(request).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                loginActivity.onCredentialRetrieved(task.result.credential)
                return@addOnCompleteListener
            }
            // Loading stops before any dialog opens; a credential picked in that dialog comes back
            // through onActivityResult.
            loginActivity.setIsLoading(false)
            val exception = task.exception
            // Only the first resolvable failure opens the picker. Later failures, and failures
            // that cannot be resolved, only stop loading.
            if (exception is ResolvableApiException && !loginActivity.getAlreadyShowedGoogleLoginDialog()) {
                loginActivity.setAlreadyShowedGoogleLoginDialog(true)
                exception.startResolutionForResult(activity, REQUEST_CREDENTIAL)
            }
        }
    }

    fun addCredentialListener(listener: CredentialListener?) {
        listener?.let { credentialListeners.add(it) }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CREDENTIAL && resultCode == Activity.RESULT_OK) {
            // Other request codes and results that are not OK are ignored.
            loginActivity.onCredentialRetrieved(data?.getParcelableExtra(Credential.EXTRA_KEY))
        }
    }

    fun onCredentialRetrieved(credential: Credential?) {
        // A null credential, or one without a password, ends here without touching the loading
        // flag.
        val password = credential?.password ?: return
        loginActivity.setIsLoading(true)
        UserRepository().login(credential.id, password, {
            loginActivity.setIsLoading(false)
            // toList copies the listeners first, so a callback that adds a listener cannot break
            // the iteration.
            credentialListeners.toList().forEach { it.onCredentialLogin(credential) }
        }, {
            loginActivity.setIsLoading(false)
        })
    }

    fun disableAutoSignIn(onDisabled: () -> Unit) {
        // onDisabled runs whether disabling succeeded or failed.
        Credentials.getClient(activity).disableAutoSignIn().addOnCompleteListener { onDisabled() }
    }

    fun onDestroy() {
        credentialListeners.clear()
    }

    companion object {
        const val REQUEST_CREDENTIAL = 1
    }
}
