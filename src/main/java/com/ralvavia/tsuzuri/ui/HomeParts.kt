/*
 * Draws the home screen's top area: a month title whose arrows pass the neighbouring YearMonth to
 * onChangeMonth, a whole-month switch, weekday labels and a Sunday-first grid of the month's days.
 * The caller owns all state. displayMonth, selectedDate, monthMode and marked come in, and each
 * change goes out through a callback, so nothing on screen moves until the caller recomposes with
 * new values. EntryListHeading and EmptyEntries choose their text from the same monthMode flag, so
 * the list heading and the empty message follow the switch. marked holds day-of-month numbers of
 * displayMonth.
 */
package com.ralvavia.tsuzuri.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.YearMonth

/**
 * The order must stay Sunday first, because the lead calculation below puts Sunday in column 0.
 */
private val WEEKDAYS = listOf("日", "月", "火", "水", "木", "金", "土")

/**
 * 月の見出し（前後の月へ）、月全体の切り替え、月のカレンダー。
 * 記事のある日には点を付け、選んだ日を塗る。日をタップすると onSelectDate。
 */
@Composable
fun HomeHeader(
    displayMonth: YearMonth,
    selectedDate: LocalDate,
    onChangeMonth: (YearMonth) -> Unit,
    monthMode: Boolean,
    onMonthMode: (Boolean) -> Unit,
    onSelectDate: (LocalDate) -> Unit,
    marked: Set<Int>,
) {
    Column(Modifier.padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // minusMonths rolls the year over, so January 2024 gives December 2023, and plusMonths
            // does the same at December.
            IconButton(onClick = { onChangeMonth(displayMonth.minusMonths(1)) }) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "前の月")
            }
            // weight(1f) gives the title all the width between the two arrow buttons, so the
            // centred text sits in the middle of the row.
            Text(
                "${displayMonth.year}年${displayMonth.monthValue}月",
                style = MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = { onChangeMonth(displayMonth.plusMonths(1)) }) {
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "次の月")
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("月全体", style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.width(8.dp))
            // The switch only shows monthMode and reports a new value. It stays put unless the
            // parent passes the changed flag back in.
            Switch(checked = monthMode, onCheckedChange = onMonthMode)
        }
        Row {
            WEEKDAYS.forEach {
                Text(
                    it, modifier = Modifier.weight(1f), textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // 日曜始まり：1日の前を空ける（DayOfWeek は月=1…日=7）
        val lead = displayMonth.atDay(1).dayOfWeek.value % 7
        // The week count is the ceiling of (lead + days) / 7. For June 2024, which starts on a
        // Saturday, lead is 6 and days is 30, so (6 + 30 + 6) / 7 gives 6 rows.
        val days = displayMonth.lengthOfMonth()
        for (week in 0 until (lead + days + 6) / 7) {
            Row {
                for (col in 0 until 7) {
                    // Cells before the 1st give zero or negative numbers and cells after the last
                    // day give numbers above days. With lead 6, week 0 column 0 gives -5 and
                    // column 6 gives 1.
                    val day = week * 7 + col - lead + 1
                    if (day in 1..days) {
                        // Selection compares full dates, so a selectedDate in another month
                        // highlights no cell here. marked compares only the day number, so it must
                        // describe displayMonth.
                        DayCell(day, displayMonth.atDay(day) == selectedDate, day in marked,
                            Modifier.weight(1f)) { onSelectDate(displayMonth.atDay(day)) }
                    } else {
                        // Blank cells use the same weight as day cells so the seven columns stay
                        // aligned with the weekday labels.
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

/**
 * Places a 40dp circle in a 44dp-high cell. Clipping comes before background and selectable, so
 * both the fill and the touch feedback are circular. A selected day gets a primary fill with
 * onPrimary text.
 */
@Composable
private fun DayCell(day: Int, selected: Boolean, marked: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    Box(modifier.height(44.dp), contentAlignment = Alignment.Center) {
        Column(
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(if (selected) scheme.primary else Color.Transparent)
                .selectable(selected = selected, onClick = onClick),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text("$day", color = if (selected) scheme.onPrimary else scheme.onSurface)
            // The dot flips to onPrimary on a selected day so it stays visible on the primary
            // fill.
            if (marked) {
                // The dot has no text of its own, so the semantics description is what lets a
                // screen reader report the day's entry.
                Box(
                    Modifier
                        .size(5.dp)
                        .clip(CircleShape)
                        .background(if (selected) scheme.onPrimary else scheme.primary)
                        .semantics { contentDescription = "日記あり" },
                )
            }
        }
    }
}

/** 一覧の見出し：選んだ日、または月全体。 */
@Composable
fun EntryListHeading(monthMode: Boolean, selectedDate: LocalDate, displayMonth: YearMonth) {
    // In month mode the heading uses displayMonth, not the month of selectedDate, so it follows
    // the calendar page being shown.
    Text(
        if (monthMode) "${displayMonth.year}年${displayMonth.monthValue}月の日記"
        else "${jpLabel(selectedDate)}の日記",
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
    )
}

/** 記事が無いときの案内。 */
@Composable
fun EmptyEntries(monthMode: Boolean) {
    Text(
        if (monthMode) "この月の日記はまだありません" else "この日の日記はまだありません",
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
    )
}
