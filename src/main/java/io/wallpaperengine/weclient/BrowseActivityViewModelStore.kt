/*
 * Returns the activity's ViewModelStore on each invoke, for deferred ViewModel lookup.
 */
package io.wallpaperengine.weclient

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class BrowseActivityViewModelStore(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
