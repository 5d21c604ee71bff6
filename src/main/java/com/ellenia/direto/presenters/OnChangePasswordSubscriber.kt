/*
 * Handles the change-password request result: success dismisses the dialog, and failure shows a
 * message in the dialog's error_message view.
 */
package com.ellenia.direto.presenters

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ellenia.picanhaNaBrasa.R
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import retrofit2.HttpException
import rx.Subscriber

class OnChangePasswordSubscriber(private val presenter: ProfilePresenter, private val view: View, private val alertDialog: AlertDialog) : Subscriber<JsonObject>() {

    override fun onNext(result: JsonObject) {
        alertDialog.dismiss()
    }

    override fun onCompleted() { }

    override fun onError(e: Throwable) {
        // Reads the JSON message field from an HTTP error body, for example {"message":"Wrong
        // current password"}. Any other error type or body shape throws inside runCatching, so the
        // generic error string is shown instead.
        val message = runCatching {
            JsonParser.parseString((e as HttpException).response()!!.errorBody()!!.string()).asJsonObject.get("message").asString
        }.getOrNull() ?: presenter.context.getString(R.string.generic_error)
        view.findViewById<TextView>(R.id.error_message).apply {
            text = message
            visibility = View.VISIBLE
        }
    }
}
