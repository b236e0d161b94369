/*
 * Lets a signed-in driver choose a new password and then sends them to the driver screen. The
 * layout's save button calls save(), which checks the entered password and its confirmation on the
 * device before reading the stored session token. It then sends the password with Api.setPassword
 * inside lifecycleScope. On success it clears the session's pwdPending flag and starts
 * DriverActivity as a fresh task. Errors are shown in tvError, and setLoading switches the spinner
 * and the button around the request.
 */
package com.alvalia.drive.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.alvalia.drive.R
import com.alvalia.drive.data.Api
import com.alvalia.drive.data.ApiException
import com.alvalia.drive.data.Session
import com.alvalia.drive.databinding.ActivitySetPasswordBinding
import com.alvalia.drive.util.LoginRules
import com.alvalia.drive.util.applySystemBarsPadding
import kotlinx.coroutines.launch

class SetPasswordActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySetPasswordBinding
    /**
     * Assigned in onCreate before the click listener exists, so save() always finds it
     * initialised.
     */
    lateinit var session: Session

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = Session(this)
        binding = ActivitySetPasswordBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.root.applySystemBarsPadding()

        binding.btnSave.setOnClickListener { save() }
    }

    private fun save() {
        val pwd = binding.etNew.text?.toString().orEmpty()
        val confirm = binding.etConfirm.text?.toString().orEmpty()

        // Length is checked before matching, so a short password reports the length error even
        // when the two fields also differ.
        if (!LoginRules.newPasswordOk(pwd)) {
            showError(getString(R.string.err_pwd_short))
            return
        }
        if (pwd != confirm) {
            showError(getString(R.string.err_pwd_mismatch))
            return
        }
        val token = session.token
        // Without a token no request can be made, so the user goes back to WelcomeActivity;
        // clearing the task stops Back from returning here.
        if (token.isNullOrEmpty()) {
            startActivity(Intent(this, WelcomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            return
        }

        // Disabling the button while the request runs prevents a second submission.
        setLoading(true)
        lifecycleScope.launch {
            try {
                Api.setPassword(token, pwd)
                // Clearing this flag stops WelcomeActivity from routing the driver back here on
                // the next launch.
                session.pwdPending = false
                startActivity(Intent(this@SetPasswordActivity, DriverActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            } catch (e: ApiException) {
                showError(e.message ?: getString(R.string.error_generic))
            } catch (e: Exception) {
                showError(getString(R.string.error_generic))
            } finally {
                // Runs after success as well, restoring the button and spinner even though
                // navigation has already started.
                setLoading(false)
            }
        }
    }

    fun showError(msg: String) {
        binding.tvError.text = msg
        binding.tvError.visibility = android.view.View.VISIBLE
    }

    fun setLoading(loading: Boolean) {
        binding.progress.visibility = if (loading) android.view.View.VISIBLE else android.view.View.INVISIBLE
        binding.btnSave.isEnabled = !loading
        // Only a new attempt hides the previous error; ending loading leaves any message shown.
        if (loading) binding.tvError.visibility = android.view.View.GONE
    }
}
