/*
 * Keeps the login session in the private sjt_session shared preferences. The server URL and pair
 * code fall back to build-time defaults when unset and are trimmed on save. saveLogin writes all
 * three values in one apply. clearLogin turns off only the signed-in flag, so the last server and
 * code stay filled in for the next login.
 */
package com.velvazo.shoujitong

import android.content.Context

class SessionPrefs(context: Context) {
    private val sp = context.applicationContext
        .getSharedPreferences("sjt_session", Context.MODE_PRIVATE)

    var serverUrl: String
        get() = sp.getString(KEY_SERVER, BuildConfig.DEFAULT_SERVER) ?: BuildConfig.DEFAULT_SERVER
        set(value) = sp.edit().putString(KEY_SERVER, value.trim()).apply()

    var pairCode: String
        get() = sp.getString(KEY_PAIR, BuildConfig.DEFAULT_PAIR) ?: BuildConfig.DEFAULT_PAIR
        set(value) = sp.edit().putString(KEY_PAIR, value.trim()).apply()

    var signedIn: Boolean
        get() = sp.getBoolean(KEY_SIGNED_IN, false)
        set(value) = sp.edit().putBoolean(KEY_SIGNED_IN, value).apply()

    fun saveLogin(serverUrl: String, pairCode: String) {
        sp.edit()
            .putString(KEY_SERVER, serverUrl.trim())
            .putString(KEY_PAIR, pairCode.trim())
            .putBoolean(KEY_SIGNED_IN, true)
            .apply()
    }

    fun clearLogin() {
        sp.edit().putBoolean(KEY_SIGNED_IN, false).apply()
    }

    companion object {
        private const val KEY_SERVER = "server_url"
        private const val KEY_PAIR = "pair_code"
        private const val KEY_SIGNED_IN = "signed_in"
    }
}
