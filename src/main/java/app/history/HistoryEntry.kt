package app.history

/**
 * Data for one row of the history table (history).
 * Each property maps to a DatabaseHelper column _id, history_date, history_reason, history_reason_amount,
 * history_challenge_id, history_challenge_name, history_challenge_icon, history_seconds,
 * history_points, history_archived.
 */
class HistoryEntry {
    var id: Long = 0
    // "yyyyMMddHHmm"
    var date: String? = null
    // 0 seed row, 1 completed challenge, 2 reward
    var reason: Int = 0
    var reasonAmount: Int = 0
    var challengeId: Long = 0
    var challengeName: String? = null
    var challengeIcon: String? = null
    var seconds: Int = 0
    var points: Int = 0
    var archived: Int = 0
}
