/*
 * Builds the change-password dialog and gives access to the current web service client.
 */
package com.ellenia.direto.presenters

import android.content.Context
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import app.callbacks.ChangePasswordListener
import com.ellenia.direto.base.DeliveryApplication
import com.ellenia.direto.webservices.Webservices
import com.ellenia.picanhaNaBrasa.R

class ProfilePresenter(val context: Context) {

    /**
     * Fetched on each access, so a base URL changed in the meantime takes effect.
     */
    val api: Webservices
        get() = DeliveryApplication.instance.webservices()

    fun showChangePasswordDialog(): AlertDialog {
        val view = LayoutInflater.from(context).inflate(R.layout.change_password_dialog, null)
        val dialog = AlertDialog.Builder(context)
            .setView(view)
            .setPositiveButton(R.string.ok, null)
            .setNegativeButton(R.string.cancel, null)
            .show()
        // The listener is set after show() because getButton returns null before the dialog is
        // shown. It replaces the default click handler, so a tap does not close the dialog; only a
        // successful change dismisses it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            ChangePasswordListener(this, view, dialog).call(null)
        }
        return dialog
    }
}
