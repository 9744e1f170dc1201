/*
 * Shows the playlist from an activity-scoped view model as a reorderable list. Dragging swaps
 * entries, swiping removes one with a snackbar undo, and a long press opens either a duration
 * picker or a removal prompt. Each edit changes the view model's wallpaper list in place, because
 * the adapter holds that same list reference. It then bumps a dirty counter and refreshes the
 * adapter. The empty-list hint is recomputed whenever the list or the counter is notified. In
 * time-of-day playlists, durations are minutes that fill a 1440-minute day, and changing one entry
 * shifts the opposite change onto a neighbour.
 */
package io.wallpaperengine.weclient.ui.playlist

import android.app.Activity
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.math.MathUtils
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import io.wallpaperengine.weclient.R
import io.wallpaperengine.weclient.ui.PlaylistViewModel
import io.wallpaperengine.weclient.ui.notifyObserver
import io.wallpaperengine.weutil.PlaylistInfoSparse
import io.wallpaperengine.wrapper.SceneLib
import java.util.Collections

class PlaylistFragment : Fragment(), PlaylistRecyclerViewAdapter.PlaylistItemClickListener {
    private lateinit var playlistViewModel: PlaylistViewModel
    private lateinit var wallpaperAdapter: PlaylistRecyclerViewAdapter
    private var sceneLib: SceneLib = SceneLib()
    private var recyclerView: RecyclerView? = null
    private lateinit var emptyInfoView: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Scoped to the activity, so other fragments of the same activity see the same playlist
        // and dirty counter.
        playlistViewModel = activityViewModels<PlaylistViewModel>().value

        val v = inflater.inflate(R.layout.fragment_playlist, container, false)
        this.recyclerView = v.findViewById(R.id.rvWallpapers)
        this.emptyInfoView = v.findViewById(R.id.tvEmpty)
        this.emptyInfoView.visibility =
            if (playlistViewModel.wallpapers.value!!.isEmpty()) View.VISIBLE else View.GONE

        // The list is passed by reference; the in-place edits made below are what the adapter
        // renders. The context is cast to Activity, so this fragment must be hosted directly by
        // one.
        this.wallpaperAdapter = PlaylistRecyclerViewAdapter(
            requireContext() as Activity, sceneLib, simpleItemTouchCallback, playlistViewModel.wallpapers.value as MutableList<PlaylistInfoSparse>
        )
        this.wallpaperAdapter.setLongClickListener(this)

        this.recyclerView!!.adapter = wallpaperAdapter

        // Fired by notifyObserver, which is called after undo and on resume, and triggers a full
        // rebind.
        playlistViewModel.wallpapers.observe(viewLifecycleOwner) {
            this.wallpaperAdapter.notifyDataSetChanged()
            this.emptyInfoView.visibility =
                if (playlistViewModel.wallpapers.value!!.isEmpty()) View.VISIBLE else View.GONE
        }
        // Swipe removals only call notifyItemRemoved and never notify the wallpaper list, so the
        // empty hint is refreshed from the dirty counter instead.
        playlistViewModel.dirtyState.observe(viewLifecycleOwner) {
            this.emptyInfoView.visibility =
                if (playlistViewModel.wallpapers.value!!.isEmpty()) View.VISIBLE else View.GONE
        }

        return v
    }

    override fun onResume() {
        super.onResume()
        // Returning to this screen re-enables item navigation in the adapter and forces a full
        // list refresh.
        wallpaperAdapter.canNavigate = true
        wallpaperAdapter.onResumed()
        playlistViewModel.wallpapers.notifyObserver()
    }

    /**
     * Vertical drags reorder entries, and a horizontal swipe in either direction removes one.
     */
    private val simpleItemTouchCallback: ItemTouchHelper.SimpleCallback =
        object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN,
            ItemTouchHelper.START or ItemTouchHelper.END
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                val adapter = recyclerView.adapter
                val from = viewHolder.bindingAdapterPosition
                val to = target.bindingAdapterPosition
                // Only animates the move; the backing list is swapped in onMoved, which
                // ItemTouchHelper calls after this returns true.
                adapter?.notifyItemMoved(from, to)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val position = viewHolder.bindingAdapterPosition
                removeWallpaperFromPlaylist(position)
            }

            override fun onMoved(
                recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                fromPos: Int, target: RecyclerView.ViewHolder,
                toPos: Int, x: Int, y: Int
            ) {
                // Keeps the shared list in the same order as the moved rows, then relabels just
                // the two affected positions.
                Collections.swap(playlistViewModel.wallpapers.value!!, fromPos, toPos)
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y)
                incrementSaveState()
                wallpaperAdapter.updateItemLabels(fromPos, toPos)
            }
        }

    private fun incrementSaveState() {
        // A counter rather than a flag, so each edit produces a new value; the !! assumes the view
        // model initialised it.
        playlistViewModel.dirtyState.value = playlistViewModel.dirtyState.value!! + 1
        playlistViewModel.dirtyState.notifyObserver()
    }

    private fun removeWallpaperFromPlaylist(position: Int) {
        val playlist = playlistViewModel.wallpapers.value as MutableList<PlaylistInfoSparse>
        // Keep the removed entry so it can be restored by undo.
        val removedEntry = playlist[position]
        // Removing the entry from the playlist.
        playlist.removeAt(position)

        // Mark the playlist as modified.
        incrementSaveState()

        // Notify the list view of the removal.
        recyclerView!!.adapter!!.notifyItemRemoved(position)
        // Every row after the removed one shifted up by one, so their labels are recomputed from
        // that index.
        wallpaperAdapter.updateItemLabelFrom(position)
        // Undo button
        Snackbar.make(this.view!!, getString(R.string.playlist_notification_removed), Snackbar.LENGTH_LONG)
            .setAction(getString(R.string.playlist_notification_undo)) {
                // Restore the entry and refresh the list.
                (playlistViewModel.wallpapers.value as MutableList<PlaylistInfoSparse>).add(position, removedEntry)
                // Reinserts at the original index and uses a full refresh, which also hides the
                // empty hint again.
                playlistViewModel.wallpapers.notifyObserver()
            }.show()
    }

    override fun onPlaylistItemLongClick(position: Int, isTimeOfDay: Boolean) {
        val playlist = playlistViewModel.wallpapers.value!!
        // Ignores positions that no longer exist in the list.
        if (position < 0 || position >= playlist.size)
            return

        val currentEntry = playlist[position]
        if (isTimeOfDay) {
            val isLast = position == playlist.size-1
            var currentDuration = currentEntry.duration
            if (isLast) {
                // The last entry's length is whatever is left of the day, e.g. earlier entries of
                // 600 and 500 give 1440 - 1100 = 340.
                currentDuration = 1440 - playlist.slice(0 until position).sumOf { it.duration }
            }
            // If the earlier entries already exceed 1440, this shows 0 instead of a negative time.
            currentDuration = MathUtils.clamp(currentDuration, 0, 1440)
            // The duration is shown as hours and minutes in 24-hour form, e.g. 340 shows as 5:40.
            // A pick of 0:00 is raised to 1 minute.
            val timePickerDialog = TimePickerDialog(requireContext(), { view, hourOfDay, minute ->
                val duration = MathUtils.clamp(60 * hourOfDay + minute, 1, 1440)
                currentEntry.duration = duration
                // Change to compensate in a neighbouring entry.
                val timeAdjustment = duration - currentDuration


                // The neighbour absorbs the difference. For example, moving from 340 to 6:00 (360)
                // gives an adjustment of 20, so the neighbour loses 20 minutes, but never drops
                // below zero.
                if (isLast) {
                    // The last entry takes its time from the previous entry.
                    if (playlist.size > 1) {
                        // With a single entry there is no neighbour, and only that entry's
                        // duration changes.
                        val neighbour = playlist[position - 1]
                        neighbour.duration = neighbour.duration - timeAdjustment
                        // Ensuring duration isn't negative.
                        neighbour.duration = Math.max(0, neighbour.duration)
                    }
                } else {
                    // Adjusting the next entry's duration (normal scenario)
                    if (position + 1 < playlist.size) {
                        val neighbour = playlist[position + 1]
                        neighbour.duration = neighbour.duration - timeAdjustment
                        neighbour.duration = Math.max(0, neighbour.duration)
                    }
                }

                incrementSaveState()
                wallpaperAdapter.notifyDataSetChanged()
            }, currentDuration / 60, currentDuration % 60, true)
            // Lets the user drop the entry directly from the duration picker.
            timePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.dialog_prompt_btn_remove)) { _, _ ->
                removeWallpaperFromPlaylist(position)
            }
            timePickerDialog.setTitle(getString(R.string.playlist_duration_title))
            timePickerDialog.show()
        } else {
            // Entries that are not time-of-day have no duration to edit, so a long press only asks
            // whether to remove the wallpaper.
            AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.dialog_playlist_remove_wallpaper_title))
                .setMessage(String.format(
                    getString(R.string.dialog_playlist_remove_wallpaper_message),
                    currentEntry.wallpaper?.title
                ))
                .setPositiveButton(getString(R.string.dialog_prompt_btn_yes)) { dialog, _ ->
                    removeWallpaperFromPlaylist(position)
                    dialog.dismiss()
                }
                .setNegativeButton(getString(R.string.dialog_prompt_btn_no)) { dialog, _ ->
                    dialog.dismiss()
                }
                .create()
                .show()
        }
    }
}
