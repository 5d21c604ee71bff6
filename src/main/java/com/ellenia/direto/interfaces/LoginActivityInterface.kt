/*
 * Contract a login activity offers to its fragments and to LoginActivityDelegate: loading and
 * dialog-shown flags, starting login, credential callbacks, disabling auto sign-in and refreshing
 * the store parent.
 */
package com.ellenia.direto.interfaces

import com.google.android.gms.auth.api.credentials.Credential

interface LoginActivityInterface {
    fun getIsLoading(): Boolean
    fun setIsLoading(isLoading: Boolean)
    fun getAlreadyShowedGoogleLoginDialog(): Boolean
    fun setAlreadyShowedGoogleLoginDialog(alreadyShowedGoogleLoginDialog: Boolean)
    fun startLogin()
    fun addCredentialListener(listener: CredentialListener?)
    fun onCredentialRetrieved(credential: Credential?)
    fun disableAutoSignIn()
    fun refreshStoreParent()
}
