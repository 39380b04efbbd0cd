/*
 * load always returns a new, empty Settings; nothing is read or stored.
 */
package com.fenrenex.roqia.service

import com.fenrenex.roqia.model.Settings

class SettingsService {
    fun load() = Settings()
}
