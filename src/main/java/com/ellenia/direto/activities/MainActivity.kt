/*
 * Entry activity on DeliveryActivity that hosts a MainAddressFragment with an empty arguments
 * bundle, applies the MainActivity style and passes its launch intent to WebserviceHelper on
 * creation.
 */
package com.ellenia.direto.activities

import android.content.res.Resources
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.ellenia.direto.base.DeliveryActivity
import com.ellenia.direto.fragments.MainAddressFragment
import com.ellenia.direto.helpers.WebserviceHelper
import com.ellenia.picanhaNaBrasa.R

class MainActivity : DeliveryActivity() {

    override fun applyTheme() {
        setTheme(R.style.MainActivity)
    }

    /**
     * Layers the MainActivity style over the superclass theme on each call, with force set to true
     * so its attributes win.
     */
    override fun getTheme(): Resources.Theme {
        val theme = super.getTheme()
        theme.applyStyle(R.style.MainActivity, true)
        return theme
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WebserviceHelper.handleIntent(intent)
    }

    override fun createFragment(): Fragment {
        setTheme(R.style.MainActivity)

        val fragment = Fragment.instantiate(this, MainAddressFragment::class.java.name)
        fragment.arguments = Bundle()
        return fragment
    }
}
