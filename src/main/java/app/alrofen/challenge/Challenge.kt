package app.alrofen.challenge

/**
 * Model of a challenge (name, icon, reminder days and time)
 */
data class Challenge(
    /** Challenge ID */
    var id: Long = 0,
    /** Challenge name */
    var name: String? = null,
    /** Icon (emoji) */
    var icon: String? = null,
    /** Reminder days */
    var reminderDays: String? = null,
    /** Reminder time */
    var reminderTime: String? = null
)
