/*
 * Fragment whose view is a progress bar, hidden at first; showLoading and hideLoading toggle it.
 * Once its view exists, it registers with the hosting activity as a credential listener and asks
 * the activity to start the login flow.
 */
package com.ellenia.direto.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.ellenia.direto.interfaces.CredentialListener
import com.ellenia.direto.interfaces.LoginActivityInterface
import com.google.android.gms.auth.api.credentials.Credential

class AuthenticationFragment : Fragment(), CredentialListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ProgressBar(inflater.context).apply { visibility = View.GONE }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The host must implement LoginActivityInterface, otherwise this cast throws
        // ClassCastException.
        val loginActivity = activity as LoginActivityInterface
        loginActivity.addCredentialListener(this)
        loginActivity.startLogin()
    }

    fun showLoading() {
        view?.visibility = View.VISIBLE
    }

    fun hideLoading() {
        view?.visibility = View.GONE
    }

    // Logged in with a Google credential: the store parent shows the logged-in store
    override fun onCredentialLogin(credential: Credential) {
        (activity as? LoginActivityInterface)?.refreshStoreParent()
    }
}
