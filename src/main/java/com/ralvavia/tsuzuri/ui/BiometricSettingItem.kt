/*
 * Builds one list row for the biometric setting by handing its inputs to the headline,
 * supporting-text and switch composables. hasPin and bioEnabled are MutableState objects held by
 * the caller, so writes to them recompose whichever slots read them.
 */
package com.ralvavia.tsuzuri.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import com.ralvavia.tsuzuri.TsuzuriApp

@Composable
fun LazyItemScope.BiometricSettingItem(
    bioAvailable: Boolean,
    bioReason: String,
    hasPin: MutableState<Boolean>,
    activity: FragmentActivity?,
    app: TsuzuriApp,
    context: Context,
    bioEnabled: MutableState<Boolean>
) {
    ListItem(
        headlineContent = { BiometricHeadline() },
        supportingContent = { BiometricSupporting(bioAvailable, bioReason, hasPin) },
        trailingContent = { BiometricSwitch(bioAvailable, activity, app, context, hasPin, bioEnabled) }
    )
}
