/*
 * Checks the three password fields of a change-password dialog and, only when all pass, sends the
 * change request through the presenter's API. Each call first clears error messages left by an
 * earlier attempt, then runs the checks in a fixed order. The presenter supplies the string
 * resources and the API, while the view and dialog go to OnChangePasswordSubscriber, which handles
 * the request's outcome.
 */
package app.callbacks

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ellenia.direto.presenters.OnChangePasswordSubscriber
import com.ellenia.direto.presenters.ProfilePresenter
import com.ellenia.direto.utils.AppSettings
import com.ellenia.direto.utils.ValidationUtil
import com.ellenia.direto.widgets.GenericMaskedInput
import com.ellenia.picanhaNaBrasa.R
import com.google.android.material.textfield.TextInputLayout
import helpers.ObservableUtils
import rx.functions.Action1

class ChangePasswordListener(private val presenter: ProfilePresenter, private val view: View, private val alertDialog: AlertDialog) : Action1<Unit?> {

    override fun call(void: Unit?) {
        // Without a stored token the call returns at once, so no fields are cleared or validated.
        val auth = AppSettings.current().token ?: return
        // Earlier messages are cleared first so that only the failure from this attempt stays
        // visible.
        view.findViewById<TextView>(R.id.error_message).visibility = View.GONE
        view.findViewById<TextInputLayout>(R.id.current_password_text_input).error = null
        view.findViewById<TextInputLayout>(R.id.new_password_text_input).error = null
        view.findViewById<TextInputLayout>(R.id.confirm_password_text_input).error = null
        val currentPassword = view.findViewById<GenericMaskedInput>(R.id.current_password_text).text.toString()
        val newPassword = view.findViewById<GenericMaskedInput>(R.id.new_password_text).text.toString()
        val confirmPassword = view.findViewById<GenericMaskedInput>(R.id.confirm_password_text).text.toString()

        // The checks stop at the first failure, so only one field shows an error at a time; for
        // example, a too-short current password hides a mismatched confirmation until it is
        // corrected.
        if (!ValidationUtil.isValidPassword(currentPassword)) {
            view.findViewById<TextInputLayout>(R.id.current_password_text_input).error = presenter.context.getString(R.string.short_password)
        } else if (!ValidationUtil.isValidPassword(newPassword)) {
            view.findViewById<TextInputLayout>(R.id.new_password_text_input).error = presenter.context.getString(R.string.short_password)
        } else if (newPassword != confirmPassword) {
            view.findViewById<TextInputLayout>(R.id.confirm_password_text_input).error = presenter.context.getString(R.string.invalid_repeat_password)
        } else {
            // The confirmation is sent as well, though by this branch it always equals
            // newPassword.
            val fields = mapOf(
                    "current_password" to currentPassword,
                    "new_password" to newPassword,
                    "re_new_password" to confirmPassword)
            // The user id is read from the settings again here, while the token comes from the
            // check at the start of the call.
            ObservableUtils.applySchedulers(presenter.api.changePassword(AppSettings.current().userId, auth, fields))
                    .subscribe(OnChangePasswordSubscriber(presenter, view, alertDialog))
        }
    }
}
