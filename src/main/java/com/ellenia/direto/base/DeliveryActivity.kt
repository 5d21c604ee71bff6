/*
 * Base activity that calls its theme hook before the platform onCreate, while no views are
 * inflated yet. It then shows one fragment, instantiated from an overridable class name, as the
 * whole content.
 */
package com.ellenia.direto.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

abstract class DeliveryActivity : AppCompatActivity() {

    open fun applyTheme() { }

    open fun getFragmentClassName(): String = Fragment::class.java.name

    open fun createFragment(): Fragment = Fragment.instantiate(this, getFragmentClassName())

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        super.onCreate(savedInstanceState)
        // Only on a fresh start, because after recreation the fragment manager has already
        // restored the earlier fragment.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, createFragment()).commitNow()
        }
    }
}
