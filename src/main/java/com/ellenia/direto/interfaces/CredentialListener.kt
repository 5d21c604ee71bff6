/*
 * Callback told when a login with a retrieved credential has succeeded.
 */
package com.ellenia.direto.interfaces

import com.google.android.gms.auth.api.credentials.Credential

interface CredentialListener {
    fun onCredentialLogin(credential: Credential)
}
