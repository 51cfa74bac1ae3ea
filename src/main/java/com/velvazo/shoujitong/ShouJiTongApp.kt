/*
 * In onCreate, creates the shared SessionPrefs, then a ConnectionRepository built from it. Both
 * are lateinit properties.
 */
package com.velvazo.shoujitong

import android.app.Application

class ShouJiTongApp : Application() {
    lateinit var prefs: SessionPrefs
        private set
    lateinit var connection: ConnectionRepository
        private set

    override fun onCreate() {
        super.onCreate()
        prefs = SessionPrefs(this)
        connection = ConnectionRepository(this, prefs)
    }
}
