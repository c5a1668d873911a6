package app.alrofen.challenge

/**
 * 課題（名前・アイコン・リマインダーの曜日と時刻）を表すモデル
 */
data class Challenge(
    /** 課題の ID */
    var id: Long = 0,
    /** 課題名 */
    var name: String? = null,
    /** アイコン（絵文字） */
    var icon: String? = null,
    /** リマインダーの曜日 */
    var reminderDays: String? = null,
    /** リマインダーの時刻 */
    var reminderTime: String? = null
)
