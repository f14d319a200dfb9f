/*
 * Diary entry passed to and from the repository; id 0 means unsaved, and images holds file names
 * in stored order.
 */
package com.ralvavia.tsuzuri.data

data class DiaryEntry(
    val id: Long = 0,
    val date: String,
    val time: String,
    val title: String,
    val body: String,
    val categoryId: Long?,
    val weather: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val images: List<String> = emptyList(),
    val uuid: String = ""
)
