/*
 * Session and store settings, shared as DeliveryApplication.settings. brandEncoded and the
 * starting store are read once; token and userId read preferences on every access, so writes by
 * updateSession show at once.
 */
package com.ellenia.direto.utils

import androidx.lifecycle.MutableLiveData
import com.ellenia.direto.base.AppPreferences
import com.ellenia.direto.base.DeliveryApplication
import com.ellenia.picanhaNaBrasa.R
import com.google.gson.JsonObject

class AppSettings {

    val brandEncoded: String = DeliveryApplication.instance.getString(R.string.brand_encoded)

    /**
     * Read once at construction from last_store_encoded, where an empty value becomes null.
     * updateStore changes only this field and writes nothing to preferences.
     */
    var storeEncoded: String? = AppPreferences.getInstance().getString("last_store_encoded", "").ifEmpty { null }
        private set

    val token: String?
        get() = AppPreferences.getInstance().getString("token", "").ifEmpty { null }

    /**
     * A missing or non-numeric user_id gives 0.
     */
    val userId: Long
        get() = AppPreferences.getInstance().getString("user_id", "").toLongOrNull() ?: 0

    // Changes when the session changes (login, logout); store changes leave it alone
    val settingsLiveData = MutableLiveData<AppSettings>()

    fun getBrandUrl(): String {
        return AppPreferences.getInstance().getBaseUrl() + "/" + brandEncoded
    }

    fun updateStore(storeEncoded: String) {
        this.storeEncoded = storeEncoded
    }

    fun updateSession(session: JsonObject?) {
        // Each key missing from the session, or all keys for a null session, is stored as "",
        // which token then reads as null. A login response with user_id 1 stores "1".
        for (key in listOf("token", "user_id", "cookie")) {
            AppPreferences.getInstance().putString(key, session?.get(key)?.asString ?: "")
        }
        // postValue delivers later on the main thread, so observers do not see the change within
        // this call.
        settingsLiveData.postValue(this)
    }

    companion object {
        fun getInstance() = DeliveryApplication.instance.settings

        fun current() = getInstance()
    }
}
