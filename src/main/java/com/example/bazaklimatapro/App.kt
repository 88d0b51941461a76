/*
 * Initializes CallManager with the application context at process start, then calls
 * FcmRegistrar.registerToken with a null second argument.
 */
package com.example.bazaklimatapro

import android.app.Application
import com.example.bazaklimatapro.call.CallManager

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        CallManager.init(this)
        // Регистрация FCM токена при старте приложения
        FcmRegistrar.registerToken(this, null)
    }
}
