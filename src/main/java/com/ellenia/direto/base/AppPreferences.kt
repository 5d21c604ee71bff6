/*
 * Reads and writes string settings in a private SharedPreferences file. The base URL is the stored
 * base_url if there is one, otherwise the base_url string resource.
 */
package com.ellenia.direto.base

import android.content.Context
import com.ellenia.picanhaNaBrasa.R

class AppPreferences private constructor(private val context: Context) {

    private val preferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

    fun getString(key: String, defaultValue: String): String {
        return preferences.getString(key, defaultValue) ?: defaultValue
    }

    fun putString(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun getBaseUrl(): String {
        return getString("base_url", context.getString(R.string.base_url))
    }

    companion object {
        /**
         * Each call builds a new wrapper over DeliveryApplication.instance, so the application's
         * onCreate must have run first.
         */
        fun getInstance() = AppPreferences(DeliveryApplication.instance)
    }
}
