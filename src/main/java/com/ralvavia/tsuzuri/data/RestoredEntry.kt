/*
 * Backup entry that restore matches by uuid and links to a category through categoryUuid.
 */
package com.ralvavia.tsuzuri.data

data class RestoredEntry(val uuid: String, val date: String, val time: String, val title: String, val body: String,
                         val categoryUuid: String?, val weather: String, val createdAt: Long, val images: List<String>)
