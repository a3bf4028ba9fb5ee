package uk.ac.mitedor.timetables2.authenticator

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * A service to interface with the authentication system.
 */
class TimetableAuthenticatorService : Service() {
    /**
     * Each bind builds a new authenticator, and AccountManager talks to its binder.
     */
    override fun onBind(intent: Intent): IBinder = TimetableAuthenticator(this).iBinder
}
