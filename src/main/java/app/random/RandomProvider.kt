/*
 * Supplies RandomBase with the calling thread's ThreadLocalRandom instead of a shared generator.
 */
package app.random

import app.alrofen.random.RandomBase
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class RandomProvider : RandomBase() {
    override fun createRandom(): Random {
        return ThreadLocalRandom.current()
    }
}
