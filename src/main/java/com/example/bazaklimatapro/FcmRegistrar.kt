package com.example.bazaklimatapro

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

object FcmRegistrar {
    private val client = OkHttpClient()

    fun registerToken(context: Context, token: String?) {
        if (token == null) {
            // Without Google Play or an initialized FirebaseApp this throws; app start must go on.
            try {
                FirebaseMessaging.getInstance().token.addOnSuccessListener { registerToken(context, it) }
            } catch (e: Throwable) {
            }
            return
        }
        // The token is only sent for a signed-in user; without saved cookies nothing is sent yet.
        val prefs = context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
        val cookies = prefs.getString("cookies", null)
        if (cookies.isNullOrBlank()) return

        Thread {
            try {
                val body = FormBody.Builder()
                    .add("token", token)
                    .add("platform", "android")
                    .build()
                val request = Request.Builder()
                    .url("https://service.example/catalog/pro/app/push_token.php")
                    .header("Cookie", cookies)
                    .post(body)
                    .build()
                client.newCall(request).execute().close()
            } catch (e: Throwable) {
            }
        }.start()
    }
}
