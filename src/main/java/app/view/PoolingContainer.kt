package app.view

import android.view.View
import android.view.ViewGroup
import androidx.core.view.allViews
import androidx.core.view.descendants
import androidx.customview.poolingcontainer.PoolingContainerListener
import androidx.customview.poolingcontainer.R

/**
 * Tag key under which a [View]'s listener holder is stored.
 */
private val listenerHolderTagId = R.id.pooling_container_listener_holder_tag

/**
 * Tag key under which a [View]'s pooling container flag is stored.
 */
private val isPoolingContainerTagId = R.id.is_pooling_container_tag

/**
 * Notifies the listener holder of every view collected from this [View].
 */
fun View.disposeViewTree() {
    allViews
            .forEach { view ->
                view.getOrCreateListenerHolder().onRelease()
            }
}

/**
 * Notifies the listener holder of every view collected from this
 * [ViewGroup].
 */
fun ViewGroup.disposeChildren() {
    descendants
            .forEach { view ->
                view.getOrCreateListenerHolder().onRelease()
            }
}

private fun View.getOrCreateListenerHolder(): PoolingContainerListenerHolder {
    // The tag under this key must hold a PoolingContainerListenerHolder or nothing; any other
    // object makes the cast throw.
    var holder = getTag(listenerHolderTagId) as PoolingContainerListenerHolder?
    if (holder == null) {
        // Created on first access and stored in the tag, so later calls on the same view get the
        // same holder.
        holder = PoolingContainerListenerHolder()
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

/**
 * Holds the pooling container listeners of a view and notifies them all on release.
 * The library's class of the same name is internal, so a minimal one lives in this package.
 */
private class PoolingContainerListenerHolder {
    private val listeners = ArrayList<PoolingContainerListener>()

    fun onRelease() {
        // Iterated from the end, the way the library does it.
        for (i in listeners.lastIndex downTo 0) {
            listeners[i].onRelease()
        }
    }
}
