package uk.ac.mitedor.timetables2.data

/**
 * One notification from the alerts service. dateTime is "yyyy-MM-ddTHH:mm:ss.SSS" in local time;
 * an id of -1 marks the placeholder shown when there are none.
 */
data class NotificationItem(
    val id: Int,
    val title: String,
    val description: String,
    val dateTime: String
)
