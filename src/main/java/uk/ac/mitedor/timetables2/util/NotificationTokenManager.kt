package uk.ac.mitedor.timetables2.util

import android.accounts.AccountManager
import android.content.Context
import android.content.SharedPreferences

import java.util.UUID

/**
 * Keeps what the notification server knows this device by, in the "push" preferences: the push
 * token, the token it replaced, a device UUID and the user name.
 */
class NotificationTokenManager private constructor(ctx: Context) {
    companion object {
        private lateinit var instance: NotificationTokenManager

        /**
         * Get the token manager, creating it if necessary.
         *
         * @param ctx the Android context
         * @return the one instance of this class
         */
        fun getInstance(ctx: Context): NotificationTokenManager {
            if (!this::instance.isInitialized)
                instance = NotificationTokenManager(ctx.applicationContext)

            return instance
        }
    }

    private val am: AccountManager = AccountManager.get(ctx)
    private val prefs: SharedPreferences = ctx.getSharedPreferences("push", Context.MODE_PRIVATE)

    /**
     * The signed-in account's name, else the "user" an earlier version of the app stored (the
     * onboarding greets such a user as returning); "" if neither.
     */
    fun getUsername(): String {
        val accounts = am.getAccountsByType("uk.ac.mitedor")
        if (accounts.isNotEmpty()) {
            return accounts.first().name
        }
        return prefs.getString("user", "") ?: ""
    }

    /**
     * A random id made on first use and kept from then on, so the server can tell this device
     * from the user's others.
     */
    fun getUUID(): String {
        val saved = prefs.getString("uuid", null)
        if (saved != null)
            return saved
        val uuid = UUID.randomUUID().toString()
        prefs.edit().putString("uuid", uuid).apply()
        return uuid
    }

    /**
     * The current push token, or null if none has been saved.
     */
    fun getSavedToken(): String? = prefs.getString("token", null)

    /**
     * The token the current one replaced, or null if there was none.
     */
    fun getPreviousToken(): String? = prefs.getString("previousToken", null)

    /**
     * Saves a new current token. A different token moves the old one to previousToken; saving
     * the same token again changes nothing.
     */
    fun saveToken(token: String) {
        val old = getSavedToken()
        if (old == token)
            return
        val editor = prefs.edit()
        if (old != null)
            editor.putString("previousToken", old)
        editor.putString("token", token)
        editor.apply()
    }
}
