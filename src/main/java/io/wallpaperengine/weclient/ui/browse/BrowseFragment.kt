package io.wallpaperengine.weclient.ui.browse

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.wallpaperengine.weclient.R
import io.wallpaperengine.weclient.ui.SortMethod
import io.wallpaperengine.weclient.ui.WallpaperViewModel
import io.wallpaperengine.weutil.Util
import io.wallpaperengine.weutil.WallpaperInfoSparse
import io.wallpaperengine.weutil.WallpaperItemClickListener
import io.wallpaperengine.wrapper.SceneLib

/**
 * Fragment that displays all the wallpapers inside the library
 */
class BrowseFragment: Fragment(), WallpaperItemClickListener {

    private var sceneLib: SceneLib = SceneLib()
    private var recyclerView: RecyclerView? = null
    lateinit var wallpaperViewModel: WallpaperViewModel
    private lateinit var wallpaperAdapter: BrowseRecyclerViewAdapter
    private val sortedWallpaperList: ArrayList<WallpaperInfoSparse> = ArrayList(0)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // get wallpaper view model
        wallpaperViewModel = activityViewModels<WallpaperViewModel>().value

        // create the view
        val root = inflater.inflate(R.layout.fragment_browse, container, false)

        // set the recycler view
        recyclerView = root.findViewById(R.id.rvWallpapers)
        val tvEmpty = root.findViewById<TextView>(R.id.tvEmpty)


        // check if the provided wallpaper list is empty
        if (wallpaperViewModel.wallpapers.value!!.isEmpty()) {
            // The observer below also sets this visibility, so the text can be hidden again once
            // wallpapers arrive.
            tvEmpty.visibility = View.VISIBLE
        }

        // determine if the device is being rotated
        val defaultDisplay = requireActivity().windowManager.defaultDisplay
        val defaultDisplayRotation = defaultDisplay.rotation
        val isDeviceRotationLS = Util.isRotationLandscape(defaultDisplayRotation)

        // Landscape shows four columns and portrait shows two. The count is chosen only when the
        // view is created, which happens again after a rotation recreates it.
        if (isDeviceRotationLS) {
            recyclerView!!.layoutManager = GridLayoutManager(context, 4)
        } else {
            recyclerView!!.layoutManager = GridLayoutManager(context, 2)
        }

        // get initial values
        sortedWallpaperList.addAll(wallpaperViewModel.wallpapers.value!!)
        // The list must be sorted before the adapter is built so the first layout already uses the
        // chosen order.
        sortWallpapers()

        // set adapter
        wallpaperAdapter =
            BrowseRecyclerViewAdapter(context as Activity, sceneLib, sortedWallpaperList)
        // This fragment is passed as the click listener. Clicks are forwarded to the hosting
        // context, which must implement WallpaperItemClickListener or the cast throws.
        wallpaperAdapter.setClickListener(this)
        recyclerView!!.adapter = wallpaperAdapter

        // create the listener for the live data
        wallpaperViewModel.wallpapers.observe(viewLifecycleOwner, Observer<List<WallpaperInfoSparse>> {
            // rebuild the list from the view model, keeping the current filter text
            rebuildFilteredList()
            // show/hide empty text
            tvEmpty.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
        })

        wallpaperViewModel.lastChangedWallpaper.observe(viewLifecycleOwner, Observer<WallpaperInfoSparse?> {
            // attempt to find the current index of the new selected wallpaper
            // stop processing if the filtered list does not contain the current wallpaper
            val filteredPosition = sortedWallpaperList.indexOf(it)
            // indexOf relies on WallpaperInfoSparse equality, so a wallpaper hidden by the current
            // filter yields -1 and no row is refreshed.
            if (filteredPosition < 0)
                return@Observer

            // there was only one change, notify the changed item
            wallpaperAdapter.notifyItemChanged(filteredPosition)
        })

        // The filter is rebuilt from the full view model list every time, never from the already
        // filtered list, so widening the filter brings back hidden wallpapers.
        wallpaperViewModel.filterText.observe(viewLifecycleOwner, Observer<String?> {
            rebuildFilteredList()
        })

        wallpaperViewModel.filterSortMethod.observe(viewLifecycleOwner, Observer<SortMethod?> {
            // sort the wallpapers
            sortWallpapers()
            // notify entire data set changed
            wallpaperAdapter.notifyDataSetChanged()
        })

        wallpaperViewModel.selectedWallpapers.observe(viewLifecycleOwner, Observer<List<WallpaperInfoSparse>?> {
            // update the selection status of a list of wallpapers
            wallpaperAdapter.onMultiSelectChanged(it as MutableList<WallpaperInfoSparse>?)
        })

        return root
    }

    /**
     * Fills sortedWallpaperList with the view model's wallpapers that match the filter text, sorts
     * it and notifies the adapter.
     */
    private fun rebuildFilteredList() {
        // get the filter text
        val filterText: String = wallpaperViewModel.filterText.value.orEmpty().trim().lowercase()

        // clear the sorted list
        sortedWallpaperList.clear()

        // filter out the wallpapers
        if (filterText.isEmpty()) {
            // add all
            sortedWallpaperList.addAll(wallpaperViewModel.wallpapers.value!!)
        } else {
            // Matching is a case-insensitive substring test on the title against the trimmed
            // filter text, so "  Sky " matches "Blue sky".
            wallpaperViewModel.wallpapers.value!!.forEach { wallpaper ->
                if (wallpaper.title.lowercase().contains(filterText))
                    sortedWallpaperList.add(wallpaper)
            }
        }

        // sort the wallpapers
        sortWallpapers()

        // notify entire data set changed
        wallpaperAdapter.notifyDataSetChanged()
    }

    /**
     * Sorts sortedWallpaperList in place, so the adapter, which holds this same list, sees the new
     * order after a notify call. A null sort method is treated as NEWEST.
     */
    private fun sortWallpapers() {
        // get desired sorting method
        val sortMethod: SortMethod = wallpaperViewModel.filterSortMethod.value ?: SortMethod.NEWEST

        when (sortMethod) {
            // sort by newest date first
            SortMethod.NEWEST -> {
                // Kotlin's sortBy and sortByDescending are stable, so equal dates keep their
                // previous relative order.
                if (sortedWallpaperList.size > 1) sortedWallpaperList.sortByDescending { it.lastModifiedDate }
            }
            // sort by oldest date first
            SortMethod.OLDEST -> {
                if (sortedWallpaperList.size > 1) sortedWallpaperList.sortBy { it.lastModifiedDate }
            }
            // sort by title ascending
            SortMethod.ALPHAASC -> {
                // Titles compare by String.compareTo, which is case-sensitive, so uppercase titles
                // sort before lowercase ones.
                if (sortedWallpaperList.size > 1) sortedWallpaperList.sortBy { it.title }
            }
            // sort by title descending
            SortMethod.ALPHADESC -> {
                if (sortedWallpaperList.size > 1) sortedWallpaperList.sortByDescending { it.title }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // set the adapter can navigate to true
        wallpaperAdapter.canNavigate = true
    }

    /**
     * recyclerView is still held here after the view is destroyed, so the adapter is detached to
     * drop the recycler view's reference to it.
     */
    override fun onDestroy() {
        super.onDestroy()

        // detach the adapter from the recycler view
        recyclerView?.adapter = null
    }

    override fun onWallpaperClick(wallpaper: WallpaperInfoSparse): Boolean {
        return (context as WallpaperItemClickListener).onWallpaperClick(wallpaper)
    }

    override fun onWallpaperLongClick(wallpaper: WallpaperInfoSparse): Boolean {
        return (context as WallpaperItemClickListener).onWallpaperLongClick(wallpaper)
    }
}
