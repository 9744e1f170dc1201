/*
 * Hands out the activity's default ViewModel factory, reading it on each invoke rather than at
 * construction.
 */
package io.wallpaperengine.weclient

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class BrowseActivityViewModelFactory(private val activity: ComponentActivity) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
