/*
 * Hosts a StoreParentFragment and carries out the login contract by forwarding login, credential
 * and activity-result calls to a LoginActivityDelegate created in onCreate. The loading flag and
 * the Google-dialog flag are Icepick @State fields, marked for instance-state saving. When a
 * credential arrives or a refresh is requested, the store fragment's presenter is reset and then
 * reloaded. The delegate is created after WebserviceHelper handles the intent, and it is destroyed
 * before the superclass teardown.
 */
package com.ellenia.direto.activities

import android.content.Intent
import android.os.Bundle
import com.ellenia.direto.base.DeliveryActivity
import com.ellenia.direto.fragments.AuthenticationFragment
import com.ellenia.direto.fragments.StoreParentFragment
import com.ellenia.direto.helpers.WebserviceHelper
import com.ellenia.direto.interfaces.CredentialListener
import com.ellenia.direto.interfaces.LoginActivityInterface
import com.ellenia.direto.utils.LoginActivityDelegate
import com.ellenia.picanhaNaBrasa.R
import com.google.android.gms.auth.api.credentials.Credential
import icepick.State

class StoreActivity : DeliveryActivity(), LoginActivityInterface {

    /**
     * Set in onCreate; any method that uses it before then throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var mLoginActivityDelegate: LoginActivityDelegate

    @JvmField @State var mIsLoading: Boolean = false
    @JvmField @State var alreadyShowedGoogleLoginDialog: Boolean = false

    override fun getIsLoading(): Boolean {
        return this.mIsLoading
    }

    /**
     * Records the flag, then looks for the StoreParentFragment among top-level fragments and an
     * AuthenticationFragment among its children to show or hide loading; if either is absent, only
     * the flag changes.
     */
    override fun setIsLoading(isLoading: Boolean) {
        this.mIsLoading = isLoading
        val parent = supportFragmentManager.fragments.firstOrNull{
            it is StoreParentFragment
        } ?: return
        val auth = parent.childFragmentManager.fragments.firstOrNull{
            it is AuthenticationFragment
        } as? AuthenticationFragment

        if (isLoading) {
            auth?.showLoading()
        } else {
            auth?.hideLoading()
        }
    }

    override fun setAlreadyShowedGoogleLoginDialog(alreadyShowedGoogleLoginDialog: Boolean) {
        this.alreadyShowedGoogleLoginDialog = alreadyShowedGoogleLoginDialog
    }

    override fun getFragmentClassName(): String {
        return StoreParentFragment::class.java.name
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WebserviceHelper.handleIntent(intent)
        mLoginActivityDelegate = LoginActivityDelegate(this)
    }

    override fun onDestroy() {
        mLoginActivityDelegate.onDestroy()
        super.onDestroy()
    }

    override fun getAlreadyShowedGoogleLoginDialog(): Boolean {
        return this.alreadyShowedGoogleLoginDialog
    }

    override fun startLogin() {
        this.mLoginActivityDelegate.startLogin()
    }

    override fun addCredentialListener(listener: CredentialListener?) {
        this.mLoginActivityDelegate.addCredentialListener(listener)
    }

    /**
     * The superclass gets the result first, and the delegate gets it after so the login flow
     * receives it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        this.mLoginActivityDelegate.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * first{} throws NoSuchElementException when no StoreParentFragment is attached; the presenter
     * is reset and reloaded before the delegate handles the credential.
     */
    override fun onCredentialRetrieved(credential: Credential?) {
        val fragment = supportFragmentManager.fragments.first {
            it is StoreParentFragment
        } as StoreParentFragment
        fragment.getPresenter().run {
            reset()
            reload()
        }
        mLoginActivityDelegate.onCredentialRetrieved(credential)
    }

    /**
     * The lambda passed to the delegate notifies the store presenter once auto sign-in is
     * disabled, and it also needs a StoreParentFragment to be attached.
     */
    override fun disableAutoSignIn() {
        this.mLoginActivityDelegate.disableAutoSignIn {
            val fragment = supportFragmentManager.fragments.first {
                it is StoreParentFragment
            } as StoreParentFragment
            fragment.getPresenter().onAutoSignInDisabled()
        }
    }

    override fun refreshStoreParent() {
        val fragment = supportFragmentManager.fragments.first {
            it is StoreParentFragment
        } as StoreParentFragment
        fragment.getPresenter().run {
            reset()
            reload()
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, R.anim.bottom_down)
    }
}
