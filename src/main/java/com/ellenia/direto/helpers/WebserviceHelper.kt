/*
 * Saves a base_url intent extra to preferences, so later webservices() calls use that server; a
 * null intent or missing extra changes nothing.
 */
package com.ellenia.direto.helpers

import android.content.Intent
import com.ellenia.direto.base.AppPreferences

object WebserviceHelper {
    fun handleIntent(intent: Intent?) {
        intent?.getStringExtra("base_url")?.let {
            AppPreferences.getInstance().putString("base_url", it)
        }
    }
}
