package app.alrofen.challenge

/**
 * Model of a challenge step (name, icon, seconds, order)
 */
class Step {
    /** Step ID */
    var id: Long = 0

    /** ID of the owning challenge */
    var challengeId: Long = 0

    /** Step name */
    var name: String? = null

    /** Icon (emoji) */
    var icon: String? = null

    /** Duration (seconds) */
    var seconds: Int = 0

    /** Order within the challenge */
    var order: Int = 0
}
