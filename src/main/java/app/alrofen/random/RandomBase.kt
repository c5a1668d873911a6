package app.alrofen.random

import kotlin.random.Random

/**
 * A kotlin.random.Random over java.util.Random.
 * All numbers come from the generator that the subclass returns from createRandom.
 */
abstract class RandomBase : Random() {

    /** Returns the java.util.Random that makes the numbers. */
    abstract fun createRandom(): java.util.Random

    override fun nextBits(bitCount: Int): Int {
        // The upper bitCount bits of a full random int; 0 when bitCount is 0.
        return createRandom().nextInt().ushr(32 - bitCount) and (-bitCount).shr(31)
    }
}
