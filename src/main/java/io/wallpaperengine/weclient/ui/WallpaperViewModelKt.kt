@file:JvmName("WallpaperViewModelKt")

package io.wallpaperengine.weclient.ui

import androidx.lifecycle.MutableLiveData

// Re-assigns the current value so observers are notified again.
fun <T> MutableLiveData<T>.notifyObserver() {
    // setValue must run on the main thread, and it notifies even when the value is unchanged, so
    // observers rerun with the same data.
    this.value = this.value
}
