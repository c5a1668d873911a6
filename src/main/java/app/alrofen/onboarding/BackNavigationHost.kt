package app.alrofen.onboarding

/**
 * オンボーディング画面の終了をホストのアクティビティに伝えるインターフェース
 */
interface BackNavigationHost {
    /** 最後の画面でオンボーディングを完了したときに呼ばれる */
    fun onOnboardingFinished()

    /** 最初の画面でオンボーディングをスキップしたときに呼ばれる */
    fun onOnboardingSkipped()
}
