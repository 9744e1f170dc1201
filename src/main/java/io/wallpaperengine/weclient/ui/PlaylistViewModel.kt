/*
 * Holds playlist screen state in LiveData for observers: the list of sparse playlist entries and
 * an integer dirty marker.
 */
package io.wallpaperengine.weclient.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.wallpaperengine.weutil.PlaylistInfoSparse

class PlaylistViewModel : ViewModel() {

    val wallpapers = MutableLiveData<List<PlaylistInfoSparse>>()
    val dirtyState = MutableLiveData<Int>()

}
