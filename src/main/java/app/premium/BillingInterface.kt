package app.premium

/**
 * 課金処理をホストするアクティビティが実装するインターフェース。
 * BillingManager からの結果通知と、購入画面（PaywallFragment）からの要求の両方を受け持つ。
 */
interface BillingInterface {

    /** 購入によってプレミアムになったとき（画面を作り直して状態を反映する） */
    fun onPremiumUpdated()

    /** 価格の読み込み結果。未取得の価格は null、割引率 0 は表示する割引なし */
    fun onPricesLoaded(inapp: String?, inappMax: String?, monthly: String?, yearly: String?, discountPercent: Int)

    /** 購入の復元後、プレミアムでなかったとき */
    fun onNotPremium()

    /** 購入の復元後、プレミアムだったとき */
    fun onPremium()

    /** 価格の読み込みを要求する */
    fun startBilling()

    /** 月額サブスクリプションの購入を開始する */
    fun connectBilling()

    /** 年額サブスクリプションの購入を開始する */
    fun endBilling()

    /** 買い切り商品の購入を開始する */
    fun restorePurchases()
}
