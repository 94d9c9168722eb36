package com.drabebex.peekabootraining

/**
 * Shared between the screens: MainActivity sets the picked level, SettingsFragment reads it.
 */
object Global {
    // The level as "1", "2" or "3" punches per combo.
    var punchNumber = ""
}
