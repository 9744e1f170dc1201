package io.wallpaperengine.weclient.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.wallpaperengine.weutil.WallpaperInfoSparse

class WallpaperViewModel : ViewModel() {

    val wallpapers = MutableLiveData<List<WallpaperInfoSparse>>()
    /**
     * Stays null until something assigns it; an empty list and null are distinct states.
     */
    val selectedWallpapers = MutableLiveData<List<WallpaperInfoSparse>>()
    val lastChangedWallpaper = MutableLiveData<WallpaperInfoSparse>()
    val filterText = MutableLiveData<String>()
    val filterSortMethod = MutableLiveData<SortMethod>()
}
