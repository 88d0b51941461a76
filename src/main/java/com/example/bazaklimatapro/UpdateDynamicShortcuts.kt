/*
 * Replaces the app's whole set of dynamic shortcuts with the four given ones, in the order prices,
 * install, loyalty, manager. Any dynamic shortcut not passed in is removed, and the call needs API
 * 25 or newer.
 */
package com.example.bazaklimatapro

import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.os.Build
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.N_MR1)
internal fun updateDynamicShortcuts(
    sm: ShortcutManager,
    pricesShortcut: ShortcutInfo,
    installShortcut: ShortcutInfo,
    loyaltyShortcut: ShortcutInfo,
    managerShortcut: ShortcutInfo
) {
    val dynamic = listOf(
        pricesShortcut,
        installShortcut,
        loyaltyShortcut,
        managerShortcut
    )
    sm.setDynamicShortcuts(dynamic)
}
