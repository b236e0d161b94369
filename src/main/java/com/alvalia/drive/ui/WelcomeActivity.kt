/*
 * Runs the startup routing: a saved session skips the chooser and closes this screen, and
 * otherwise two buttons let the user pick a client or driver path.
 */
package com.alvalia.drive.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.alvalia.drive.data.Session
import com.alvalia.drive.databinding.ActivityWelcomeBinding
import com.alvalia.drive.util.applySystemBarsPadding

/**
 * Layar pertama Drive: pilihan masuk sebagai pelanggan atau pengemudi.
 * Siapa pun yang sudah pernah masuk langsung diteruskan sesuai sesinya.
 */
class WelcomeActivity : AppCompatActivity() {

    private lateinit var binding: ActivityWelcomeBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val session = Session(this)

        // Terusan sesi: pengemudi yang sudah login lanjut ke halamannya.
        val resume: Class<*>? = when {
            // Order matters: the pending-password check must come before the plain driver check,
            // or such a driver would reach DriverActivity.
            session.isDriverLoggedIn && session.pwdPending -> SetPasswordActivity::class.java
            session.isDriverLoggedIn -> DriverActivity::class.java
            // Checked only when no driver is logged in, so a driver session takes precedence over
            // a stored client role.
            session.role == Session.ROLE_CLIENT -> ClientActivity::class.java
            else -> null
        }
        if (resume != null) {
            startActivity(Intent(this, resume))
            // Finishing removes the chooser from the back stack, and returning skips inflating the
            // layout, so binding stays unset on this path.
            finish()
            return
        }

        binding = ActivityWelcomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.root.applySystemBarsPadding()

        binding.btnClient.setOnClickListener {
            // Saving the role makes the next launch resume at ClientActivity through the check
            // above.
            session.role = Session.ROLE_CLIENT
            startActivity(Intent(this, ClientActivity::class.java))
            finish()
        }
        binding.btnDriver.setOnClickListener {
            // This screen is not finished, so Back from login returns to the chooser.
            startActivity(Intent(this, LoginActivity::class.java))
        }
    }
}
