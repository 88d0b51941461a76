/*
 * Background job that refreshes a cached loyalty point balance from the logged-in web portal.
 * doWork reads the session cookies saved under auth_prefs and fetches the loyalty page. It clears
 * the cache when there are no cookies or when the page carries the not-authorized marker. It first
 * tries a partner JSON endpoint, using a partner id found in that page, and falls back to scraping
 * the balance out of the HTML. saveBonus and clearBonus write bkpro_prefs, which
 * BonusWidgetProvider reads, and then ask the widget to redraw.
 */
package com.example.bazaklimatapro

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class BonusSyncWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    /**
     * Runs on Dispatchers.IO because both network helpers block the thread. Every path except a
     * thrown exception reports success, so WorkManager retries only on errors such as network IO
     * failures or a malformed JSON body.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            val prefs = applicationContext.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
            val cookies = prefs.getString("cookies", null)

            if (cookies.isNullOrBlank()) {
                // нет авторизации -> очищаем, но не падаем
                clearBonus()
                return@withContext Result.success()
            }

            val html = fetchLoyaltyHtml(cookies)
                ?: return@withContext Result.success() // нет ответа -> не трогаем кэш

            // Сайт считает, что не авторизован — очищаем баллы в кэше
            if (html.contains("not-authorized-message")) {
                clearBonus()
                return@withContext Result.success()
            }

            // --- Пытаемся получить баллы JSON-эндпоинтом (если он есть) ---
            val partnerId = extractPartnerId(html)
            // A page without a partner_N.png QR path skips the JSON call and goes straight to HTML
            // parsing.
            if (partnerId != null) {
                // Null here covers a non-2xx status, a body that is not an object, error=true, or
                // none of the known keys; all of these fall through to the HTML parser.
                val balanceFromJson = tryFetchPartnerJsonBalance(cookies, partnerId)
                if (balanceFromJson != null) {
                    saveBonus(balanceFromJson)
                    return@withContext Result.success()
                }
            }

            // --- Fallback: парсим HTML (если эндпоинт недоступен) ---
            val parsedFromHtml = tryParseBalanceFromHtml(html)
            // When neither source yields a number, the previously cached points stay as they were.
            if (parsedFromHtml != null) {
                saveBonus(parsedFromHtml)
            }

            // Если не смогли распарсить, просто выходим без изменений кэша
            Result.success()
        } catch (e: Exception) {
            // Only Exception is caught; Result.retry lets WorkManager reschedule the run with its
            // backoff.
            e.printStackTrace()
            // периодически пробуем ещё раз
            Result.retry()
        }
    }

    /**
     * Stores the points together with the current time, which the widget shows; apply writes
     * asynchronously.
     */
    private fun saveBonus(points: Int) {
        applicationContext.getSharedPreferences("bkpro_prefs", Context.MODE_PRIVATE)
            .edit()
            .putInt("bk_bonus_points", points)
            .putLong("bk_bonus_last_update", System.currentTimeMillis())
            .apply()

        // просим перерисовать виджет
        try { BonusWidgetProvider.requestUpdate(applicationContext) } catch (_: Throwable) {}
    }

    /**
     * Removes only the points key, so the widget reads its -1 default and shows the sign-in group;
     * the update time is still stamped.
     */
    private fun clearBonus() {
        applicationContext.getSharedPreferences("bkpro_prefs", Context.MODE_PRIVATE)
            .edit()
            .remove("bk_bonus_points")
            .putLong("bk_bonus_last_update", System.currentTimeMillis())
            .apply()
        // A widget refresh failure is swallowed, so it cannot turn a completed cache write into a
        // retry.
        try { BonusWidgetProvider.requestUpdate(applicationContext) } catch (_: Throwable) {}
    }

    /**
     * Returns the page body only for a 2xx status after following redirects, and null for any
     * other code. Connection or read failures within the 7 s timeouts throw up to doWork.
     */
    private fun fetchLoyaltyHtml(cookies: String): String? {
        val conn = (URL("https://portal.example/catalog/pro/personal/loyalty/").openConnection() as HttpURLConnection)
        return try {
            conn.requestMethod = "GET"
            conn.setRequestProperty("Cookie", cookies)
            conn.setRequestProperty("Accept", "text/html,application/xhtml+xml")
            conn.setRequestProperty("User-Agent", "BKPro/Android Widget")
            conn.instanceFollowRedirects = true
            conn.connectTimeout = 7000
            conn.readTimeout = 7000

            val code = conn.responseCode
            if (code == 401 || code == 403) return null
            if (code !in 200..299) return null

            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // The finally block closes the connection on every return path, including the early
            // null returns.
            try { conn.disconnect() } catch (_: Throwable) {}
        }
    }

    /**
     * Example: a page containing /upload/qr/partners/partner_4.png yields 4. Only the first match
     * is used, and digits too large for Int give null.
     */
    private fun extractPartnerId(html: String): Int? {
        // пример: /upload/qr/partners/partner_4.png
        val m = Regex("""/upload/qr/partners/partner_(\d+)\.png""").find(html)
        return m?.groupValues?.getOrNull(1)?.toIntOrNull()
    }

    private fun tryParseBalanceFromHtml(html: String): Int? {
        val m1 = Regex("""id=\"partner-balance\">([^<]*)""").find(html)
        val m2 = Regex("""id=\"balance-val\">([^<]*)""").find(html)

        // The partner-balance element wins over balance-val when both exist. The capture stops at
        // the first '<', so a value wrapped in a nested tag yields an empty string and then null.
        val raw = m1?.groupValues?.getOrNull(1) ?: m2?.groupValues?.getOrNull(1) ?: return null
        return parseNumberToInt(raw)
    }

    private fun tryFetchPartnerJsonBalance(cookies: String, partnerId: Int): Int? {
        // Ответы могут отличаться. Мы поддерживаем несколько форм:
        // { "error": false, "balance": 123 }
        // { "points": 123 }
        // { "bonus": 123 }
        val url = URL("https://portal.example/catalog/pro/personal/loyalty/partner_info.php?id=$partnerId")
        val conn = (url.openConnection() as HttpURLConnection)
        return try {
            conn.requestMethod = "GET"
            conn.setRequestProperty("Cookie", cookies)
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "BKPro/Android Widget")
            conn.instanceFollowRedirects = true
            conn.connectTimeout = 7000
            conn.readTimeout = 7000

            val code = conn.responseCode
            if (code == 401 || code == 403) return null
            if (code !in 200..299) return null

            val body = conn.inputStream.bufferedReader().use { it.readText() }
            // A body that is not a JSON object, such as an HTML page served with 200, is rejected
            // here before JSONObject can throw.
            if (!body.trim().startsWith("{")) return null

            val json = JSONObject(body)

            // если сервер явно сказал error=true — считаем что данных нет
            if (json.optBoolean("error", false)) return null

            // 1) balance
            if (json.has("balance")) {
                // Keys are checked in the order balance, points, bonus. The first key present
                // decides the result, even if its value fails to parse and returns null.
                return parseNumberToInt(json.opt("balance")?.toString() ?: "")
            }

            // 2) points
            if (json.has("points")) {
                return parseNumberToInt(json.opt("points")?.toString() ?: "")
            }

            // 3) bonus
            if (json.has("bonus")) {
                return parseNumberToInt(json.opt("bonus")?.toString() ?: "")
            }

            null
        } finally {
            try { conn.disconnect() } catch (_: Throwable) {}
        }
    }

    /**
     * Turns a display string into whole points. Example: "1 234,6 pts" loses the space, becomes
     * "1234.6" after the comma swap and letter strip, and rounds to 1235.
     */
    private fun parseNumberToInt(raw: String): Int? {
        val cleaned = raw
            .replace("\u00A0", "")
            .replace(" ", "")
            .replace("\n", "")
            .replace(',', '.')
            .replace(Regex("""[^0-9.]"""), "")
        // A string that ends up with more than one dot gives null here; for example, "1.234,5"
        // becomes "1.234.5".
        val d = cleaned.toDoubleOrNull() ?: return null
        // Ties go to the even integer, so 2.5 becomes 2 and 3.5 becomes 4. toInt clamps values
        // beyond the Int range to Int.MAX_VALUE.
        val i = kotlin.math.round(d).toInt()
        return if (i >= 0) i else null
    }
}
