package app.view

import android.view.View
import android.view.ViewGroup
import L.h0_2
import L.i0_2
import X.b_2
import X.c_2

/**
 * Tag key under which a [View]'s listener holder is stored.
 */
private val listenerHolderTagId = c_2.pooling_container_listener_holder_tag

/**
 * Tag key under which a [View]'s pooling container flag is stored.
 */
private val isPoolingContainerTagId = c_2.is_pooling_container_tag

/**
 * Notifies the listener holder of every view collected from this [View].
 */
fun View.disposeViewTree() {
    i0_2.a(this)
            .forEach { view ->
                view.getOrCreateListenerHolder().a()
            }
}

/**
 * Notifies the listener holder of every view collected from this
 * [ViewGroup].
 */
fun ViewGroup.disposeChildren() {
    h0_2.a(this)
            .forEach { view ->
                view.getOrCreateListenerHolder().a()
            }
}

private fun View.getOrCreateListenerHolder(): b_2 {
    // The tag under this key must hold a b_2 or nothing; any other object makes the cast throw.
    var holder = getTag(listenerHolderTagId) as b_2?
    if (holder == null) {
        // Created on first access and stored in the tag, so later calls on the same view get the
        // same holder.
        holder = b_2()
        setTag(listenerHolderTagId, holder)
    }
    return holder
}

/**
 * Stores in this [View]'s tag whether it is a pooling container.
 *
 * @param inPoolingContainer Whether this [View] is a pooling container.
 */
fun View.setIsPoolingContainer(inPoolingContainer: Boolean) {
    setTag(isPoolingContainerTagId, inPoolingContainer)
}
