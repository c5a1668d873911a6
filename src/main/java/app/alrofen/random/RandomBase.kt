package app.alrofen.random

import kotlin.random.Random

/**
 * java.util.Random を元にした kotlin.random.Random の基底クラス。
 * サブクラスが createRandom で返す生成器に、すべての乱数生成を委ねる。
 */
abstract class RandomBase : Random() {

    /** 乱数を生成する java.util.Random を返す */
    abstract fun createRandom(): java.util.Random

    override fun nextBits(bitCount: Int): Int {
        // The upper bitCount bits of a full random int; 0 when bitCount is 0.
        return createRandom().nextInt().ushr(32 - bitCount) and (-bitCount).shr(31)
    }

    override fun nextInt(): Int = createRandom().nextInt()

    override fun nextInt(until: Int): Int = createRandom().nextInt(until)

    override fun nextLong(): Long = createRandom().nextLong()

    override fun nextBoolean(): Boolean = createRandom().nextBoolean()

    override fun nextDouble(): Double = createRandom().nextDouble()

    override fun nextFloat(): Float = createRandom().nextFloat()

    override fun nextBytes(array: ByteArray): ByteArray {
        createRandom().nextBytes(array)
        return array
    }
}
