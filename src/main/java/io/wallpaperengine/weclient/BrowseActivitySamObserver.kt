/*
 * Adapts a Kotlin function to a LiveData Observer, forwarding each changed value to it.
 */
package io.wallpaperengine.weclient

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

@Suppress("DEPRECATION")
private class BrowseActivitySamObserver<T : Any?>(private val function: (T) -> Unit) : Observer<T>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function

    override fun onChanged(value: T) {
        function.invoke(value)
    }

    /**
     * Equality and hashing follow the wrapped function, so a new wrapper around the same function
     * matches an earlier one, for example when removing an observer.
     */
    override fun equals(other: Any?): Boolean {
        if ((other !is Observer<*>) || (other !is FunctionAdapter)) return false
        return function == other.functionDelegate
    }

    override fun hashCode(): Int = function.hashCode()
}
