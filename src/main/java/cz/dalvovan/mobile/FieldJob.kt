/*
 * Models a field job read from a JSON row and answers date questions about it. Dates are ISO
 * strings compared as text, and completion times are read in the Prague business zone.
 */
package cz.dalvovan.mobile

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

data class FieldJob(
    val id: String, val title: String, val description: String, val date: String,
    val endDate: String, val completed: Boolean, val completedAt: String, val revision: String
) {
    val deadline: String get() = endDate.ifBlank { date }
    /**
     * Late means not completed with a deadline (end date, else start date) before today;
     * yyyy-MM-dd strings sort correctly as text.
     */
    fun isLate(today: String) = !completed && deadline.isNotBlank() && deadline < today
    /**
     * Due once started; a completed job stays due only on its completion day, and an unparseable
     * completedAt counts as another day.
     */
    fun isDue(today: String) = date.isNotBlank() && date <= today &&
        (!completed || runCatching { Instant.parse(completedAt).atZone(BusinessZone).toLocalDate().toString() == today }.getOrDefault(false))
    private fun shortDate(value: String) = runCatching { LocalDate.parse(value).format(DateTimeFormatter.ofPattern("d. M.")) }.getOrDefault("")
    val dateLabel get() = if (endDate.isBlank() || endDate == date) shortDate(date) else "${shortDate(date)} – ${shortDate(endDate)}"

    companion object {
        val BusinessZone = ZoneId.of("Europe/Prague")
        fun today(): String = LocalDate.now(BusinessZone).toString()
        fun parse(row: JSONObject) = FieldJob(
            row.getString("id"), row.optString("title"), row.optString("note"), row.optString("date"),
            row.optString("endDate"), row.optString("status") == "done",
            if (row.isNull("completedAt")) "" else row.optString("completedAt"), row.optString("revision")
        )
    }
}
