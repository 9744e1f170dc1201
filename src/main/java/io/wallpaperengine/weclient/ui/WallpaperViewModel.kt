/*
 * Holds wallpaper screen state in LiveData: the full list, the selected subset, the most recently
 * changed entry, the filter text and the sort choice. The extension below re-emits a held value
 * unchanged.
 */
package io.wallpaperengine.weclient.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.wallpaperengine.weutil.WallpaperInfoSparse

class WallpaperViewModel : ViewModel() {

    val wallpapers = MutableLiveData<List<WallpaperInfoSparse>>()
    val selectedWallpapers = MutableLiveData<List<WallpaperInfoSparse>>()
    val lastChangedWallpaper = MutableLiveData<WallpaperInfoSparse>()
    val filterText = MutableLiveData<String>()
    val filterSortMethod = MutableLiveData<SortMethod>()
}

// Re-assigns the current value so observers are notified again.
fun <T> MutableLiveData<T>.notifyObserver() {
    // LiveData's setValue must run on the main thread, and it notifies active observers even when
    // the value is the same.
    this.value = this.value
}
