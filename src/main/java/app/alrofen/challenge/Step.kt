package app.alrofen.challenge

/**
 * 課題のステップ（名前・アイコン・秒数・並び順）を表すモデル
 */
class Step {
    /** ステップの ID */
    var id: Long = 0

    /** 所属する課題の ID */
    var challengeId: Long = 0

    /** ステップ名 */
    var name: String? = null

    /** アイコン（絵文字） */
    var icon: String? = null

    /** 所要時間（秒） */
    var seconds: Int = 0

    /** 課題内での並び順 */
    var order: Int = 0
}
