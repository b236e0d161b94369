/*
 * Signs a driver in with a phone identifier and password, and lets them request a password reset
 * through WhatsApp. submit checks the fields locally, then calls Api.login in a coroutine tied to
 * the activity lifecycle. On success it stores the token and driver JSON in Session and opens
 * either the set-password screen or the driver screen as a new task. setLoading and showError
 * share tvError, so starting a new attempt hides the previous error. The reset dialog prefills the
 * phone typed on the login form and stays open until WhatsApp.chat reports success.
 */
package com.alvalia.drive.ui

import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.alvalia.drive.R
import com.alvalia.drive.data.Api
import com.alvalia.drive.data.ApiException
import com.alvalia.drive.data.Session
import com.alvalia.drive.databinding.ActivityLoginBinding
import com.alvalia.drive.databinding.DialogResetPasswordBinding
import com.alvalia.drive.util.LoginRules
import com.alvalia.drive.util.PasswordReset
import com.alvalia.drive.util.WhatsApp
import com.alvalia.drive.util.applySystemBarsPadding
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLoginBinding
    /**
     * Session is created in onCreate before any listener is attached, so submit and its coroutine
     * can always use it.
     */
    private lateinit var session: Session

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = Session(this)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.root.applySystemBarsPadding()

        binding.btnLogin.setOnClickListener { submit() }
        binding.btnBack.setOnClickListener { finish() }
        setupResetLink()
        // The keyboard's Done action submits the form and returns true to consume the action; any
        // other action returns false so default handling still runs.
        binding.etPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit()
                true
            } else {
                false
            }
        }
    }

    private fun submit() {
        // LoginRules.digits is applied first, so the empty check, phoneOk and the API all receive
        // the cleaned identifier.
        val identifier = LoginRules.digits(binding.etIdentifier.text?.toString().orEmpty())
        val password = binding.etPassword.text?.toString().orEmpty()
        // This check comes first, so a blank field shows err_fill_all rather than the phone error.
        if (identifier.isEmpty() || password.isEmpty()) {
            showError(getString(R.string.err_fill_all))
            return
        }
        if (!LoginRules.phoneOk(identifier)) {
            showError(getString(R.string.err_phone))
            return
        }
        setLoading(true)
        lifecycleScope.launch {
            try {
                // The device label sent with the login is the manufacturer and model joined by one
                // space.
                val data = Api.login(identifier, password, Build.MANUFACTURER + " " + Build.MODEL)
                // A missing must_set_password counts as false, but a missing token or driver makes
                // getString or getJSONObject throw, which ends in the generic error branch.
                val mustSet = data.optBoolean("must_set_password", false)
                session.saveDriver(
                    data.getString("token"),
                    data.getJSONObject("driver").toString(),
                    mustSet
                )
                session.role = Session.ROLE_DRIVER
                val next = if (mustSet) SetPasswordActivity::class.java else DriverActivity::class.java
                // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from the next
                // screen does not return to login.
                startActivity(Intent(this@LoginActivity, next).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                ))
            } catch (e: ApiException) {
                // The server's message is shown when the ApiException carries one; otherwise the
                // generic text is used.
                showError(e.message ?: getString(R.string.error_generic))
            } catch (_: Exception) {
                showError(getString(R.string.error_generic))
            } finally {
                // This runs on every outcome, so the button is re-enabled even after the next
                // screen has been started.
                setLoading(false)
            }
        }
    }

    private fun showError(msg: String) {
        binding.tvError.text = msg
        binding.tvError.visibility = View.VISIBLE
    }

    private fun setLoading(loading: Boolean) {
        // INVISIBLE keeps the progress view's space, so the layout does not shift while loading.
        binding.progress.visibility = if (loading) View.VISIBLE else View.INVISIBLE
        binding.btnLogin.isEnabled = !loading
        if (loading) binding.tvError.visibility = View.GONE
    }

    private fun setupResetLink() {
        val text = getString(R.string.login_reset_hint)
        val link = getString(R.string.login_reset_link)
        val span = SpannableString(text)
        // If the link text is not found, indexOf returns -1, and the hint is shown unstyled but
        // still clickable.
        val pos = text.indexOf(link)
        if (pos >= 0) {
            // All three spans cover the same range, for example pos 10 with a link of length 5
            // styles characters 10 to 14.
            span.setSpan(ForegroundColorSpan(getColor(R.color.sicos_navy)), pos, pos + link.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            span.setSpan(StyleSpan(Typeface.BOLD), pos, pos + link.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            span.setSpan(UnderlineSpan(), pos, pos + link.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        binding.tvReset.text = span
        // The click listener is on the whole TextView, not only on the styled part.
        binding.tvReset.setOnClickListener { showResetDialog() }
    }

    private fun showResetDialog() {
        val dialogBinding = DialogResetPasswordBinding.inflate(layoutInflater)
        val admin = "237600000000"
        // The raw number goes to WhatsApp.chat, while the formatted form is only used in the
        // visible texts.
        val adminDisplay = PasswordReset.display(admin)
        dialogBinding.tvIntro.text = getString(R.string.reset_intro, adminDisplay)

        // Préremplir le téléphone déjà saisi sur la page de connexion.
        val pre = LoginRules.digits(binding.etIdentifier.text?.toString().orEmpty())
        if (pre.isNotEmpty()) dialogBinding.etPhone.setText(pre)

        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.reset_title)
            .setView(dialogBinding.root)
            .setPositiveButton(R.string.reset_send, null) // géré plus bas (évite la fermeture auto)
            .setNegativeButton(R.string.reset_cancel, null)
            .create()
        dialog.window?.setSoftInputMode(
            android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
        dialog.show()

        // getButton is called after show(), and this listener replaces the default one, so an
        // invalid phone keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val phone = LoginRules.digits(dialogBinding.etPhone.text?.toString().orEmpty())
            if (!LoginRules.phoneOk(phone)) {
                dialogBinding.tvError.text = getString(R.string.err_phone)
                dialogBinding.tvError.visibility = View.VISIBLE
                return@setOnClickListener
            }
            // The message is three lines joined by newlines, with the cleaned phone placed in the
            // middle line.
            val msg = getString(R.string.reset_msg_head) + "\n" +
                getString(R.string.reset_msg_phone, phone) + "\n" +
                getString(R.string.reset_msg_tail)
            // When chat returns false, the dialog stays open and shows the admin number so the
            // user can reach it another way.
            if (WhatsApp.chat(this, admin, msg)) {
                dialog.dismiss()
            } else {
                dialogBinding.tvError.text = getString(R.string.reset_err_whatsapp, adminDisplay)
                dialogBinding.tvError.visibility = View.VISIBLE
            }
        }
    }
}
