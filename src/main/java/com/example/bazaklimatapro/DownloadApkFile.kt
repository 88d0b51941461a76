package com.example.bazaklimatapro

import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads the update and hands it to the installer only when it is signed like this app;
 * otherwise the file is deleted and the user is told.
 */
internal suspend fun downloadApkFile(apkUrl: URL, apkFile: File, activity: MainActivity) {
    try {
        apkUrl.openStream().use { input ->
            apkFile.outputStream().use { output -> input.copyTo(output) }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        withContext(Dispatchers.Main) {
            Toast.makeText(activity, "Не удалось загрузить обновление", Toast.LENGTH_LONG).show()
        }
        return
    }
    withContext(Dispatchers.Main) {
        if (activity.isSignatureValid(apkFile)) {
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.provider", apkFile)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            activity.startActivity(intent)
        } else {
            apkFile.delete()
            Toast.makeText(activity, "Не удалось проверить подпись обновления", Toast.LENGTH_LONG).show()
        }
    }
}
