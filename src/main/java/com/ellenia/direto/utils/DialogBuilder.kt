/*
 * AlertDialog.Builder whose cancelable flag is fixed when it is constructed.
 */
package com.ellenia.direto.utils

import android.content.Context
import androidx.appcompat.app.AlertDialog

class DialogBuilder(context: Context, cancelable: Boolean) : AlertDialog.Builder(context) {
    init {
        setCancelable(cancelable)
    }
}
