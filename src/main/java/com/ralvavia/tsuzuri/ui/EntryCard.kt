package com.ralvavia.tsuzuri.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.ralvavia.tsuzuri.data.Category
import com.ralvavia.tsuzuri.data.DiaryEntry
import com.ralvavia.tsuzuri.data.DiaryRepository
import java.time.LocalDate

/**
 * 一覧の記事カード（ホームと検索で共用）。showDate が false なら時刻だけを出す（一日分の一覧）。
 * タップで onClick(entry.id)。
 */
@Composable
fun DiaryEntryItem(
    entry: DiaryEntry,
    repo: DiaryRepository,
    onClick: (Long) -> Unit,
    catMap: Map<Long, Category>,
    showDate: Boolean = true,
) {
    Card(
        onClick = { onClick(entry.id) },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 5.dp),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    if (showDate) "${jpLabel(LocalDate.parse(entry.date))}  ${entry.time}" else entry.time,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    entry.title, style = MaterialTheme.typography.titleMedium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                if (entry.body.isNotBlank()) {
                    Text(
                        entry.body.replace('\n', ' '), style = MaterialTheme.typography.bodyMedium,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                }
                entry.categoryId?.let { catMap[it] }?.let {
                    Spacer(Modifier.height(4.dp))
                    CategoryBadge(it)
                }
            }
            entry.images.firstOrNull()?.let { name ->
                Spacer(Modifier.width(10.dp))
                AsyncImage(
                    model = repo.imageFile(name),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)),
                )
            }
        }
    }
}

/** カテゴリ名をその色の小さなラベルで出す。 */
@Composable
fun CategoryBadge(category: Category) {
    Surface(shape = RoundedCornerShape(50), color = Color(category.color)) {
        Text(
            category.name,
            style = MaterialTheme.typography.labelSmall,
            color = Color.White,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        )
    }
}
