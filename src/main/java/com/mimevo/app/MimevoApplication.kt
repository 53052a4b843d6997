/*
 * Application subclass whose onCreate passes itself to RetrofitClient.initialize once, at process
 * start.
 */
package com.mimevo.app

import android.app.Application
import com.mimevo.app.network.RetrofitClient

class MimevoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        RetrofitClient.initialize(this)
    }
}
