/*
 * Sets ui.tab to Settings, then calls onLoadConfig.
 */
package com.ralvalor.sdwan.ui

internal class OpenSettingsTab(
    private val ui: RalvalorUi,
    private val onLoadConfig: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        ui.tab = RalvalorTab.Settings
        onLoadConfig()
    }
}
