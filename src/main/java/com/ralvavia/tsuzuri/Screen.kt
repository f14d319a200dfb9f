/*
 * Sealed set of navigation destinations: Edit carries a nullable id and a date, and Detail
 * requires an id.
 */
package com.ralvavia.tsuzuri

/** ナビゲーション状態。 */
sealed interface Screen {
    data object Home : Screen
    data object Search : Screen
    data class Edit(val id: Long?, val date: String) : Screen
    data class Detail(val id: Long) : Screen
    data object Categories : Screen
    data object Settings : Screen
    data object Sync : Screen
}
