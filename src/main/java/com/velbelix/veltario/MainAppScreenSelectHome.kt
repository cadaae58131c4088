/*
 * Switches the main screen's selected tab to Home.
 */
package com.velbelix.veltario

import androidx.compose.runtime.MutableState

internal fun mainAppScreenSelectHome(selectedTab: MutableState<MainTab>) {
    selectedTab.value = MainTab.Home
}
