package io.wallpaperengine.weclient.ui.playlist

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.res.ColorStateList
import android.icu.text.DateFormatSymbols
import android.icu.text.SimpleDateFormat
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import io.wallpaperengine.weclient.R
import io.wallpaperengine.weclient.WEWallpaperService
import io.wallpaperengine.weutil.AsyncPreviewLoader
import io.wallpaperengine.weutil.PlaylistInfoSparse
import io.wallpaperengine.weutil.Util
import io.wallpaperengine.weutil.WallpaperInfoSparse
import io.wallpaperengine.weutil.WallpaperItemClickListener
import io.wallpaperengine.wrapper.SceneLib

import java.util.Calendar
import kotlin.math.min

class PlaylistRecyclerViewAdapter(private val context: Activity, private val sceneLib: SceneLib, private val simpleTouchCallback: ItemTouchHelper.SimpleCallback, data: MutableList<PlaylistInfoSparse>) : RecyclerView.Adapter<PlaylistRecyclerViewAdapter.ViewHolder> () {
    private var wallpaperSourceList: MutableList<PlaylistInfoSparse> = data
    private var mInflater: LayoutInflater = LayoutInflater.from(context)
    private val loader = AsyncPreviewLoader()
    private lateinit var itemTouchHelper: ItemTouchHelper

    var playlistLongClickListener: PlaylistItemClickListener? = null
    private var isMultiSelectActive = false
    private var clickListener: WallpaperItemClickListener? = null
    var canNavigate = true
    private var handler: Handler? = null
    private lateinit var recyclerView: RecyclerView

    private var showTimeInfo = false
    private var showDayInfo = false
    /**
     * Minutes since midnight for 23:59, the latest time a time-of-day item may start or end.
     */
    private val timePlaylistEndTime = 60 * 24 - 1 // Maximum runtime is 23:59

    private val is24Hr = DateFormat.is24HourFormat(context)

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        this.recyclerView = recyclerView
        // The handler and label mode are set up here because they need the attached RecyclerView
        // and current settings before the first bind.
        this.handler = Handler(Looper.getMainLooper())
        this.onResumed()

        // Add drag and drop support
        val itemTouchHelperCallback = PlaylistItemTouchHelperCallback()
        itemTouchHelper = ItemTouchHelper(itemTouchHelperCallback)
        itemTouchHelper.attachToRecyclerView(recyclerView)

        // Start workers to async load wallpapers
        this.loader.start(context, sceneLib)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.loader.stop()
        super.onDetachedFromRecyclerView(recyclerView)
    }

    fun onResumed() {
        // Playlist mode is reread on resume because the setting can change while the screen is
        // away; any value other than the two modes hides the subtext.
        val playlistMode = Util.readGeneralSettingsString(context, "playlist_mode", "")
        this.showTimeInfo = playlistMode == "timeOfDay"
        this.showDayInfo = playlistMode == "dayOfWeek"
    }

    inner class PlaylistItemTouchHelperCallback : ItemTouchHelper.Callback() {
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
            val swipeFlags = ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT or ItemTouchHelper.START or ItemTouchHelper.END

            return makeMovementFlags(dragFlags, swipeFlags)
        }

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            return simpleTouchCallback.onMove(recyclerView, viewHolder, target)
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            this@PlaylistRecyclerViewAdapter.simpleTouchCallback.onSwiped(viewHolder, direction)
        }

        override fun onMoved(
            recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
            fromPos: Int, target: RecyclerView.ViewHolder, toPos: Int, x: Int, y: Int
        ) {
            simpleTouchCallback.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y)
        }

        /**
         * Long press is kept for the item's own long-click listener; drags start from the handle
         * instead.
         */
        override fun isLongPressDragEnabled(): Boolean {
            return false
        }
    }

    interface PlaylistItemClickListener {
        fun onPlaylistItemLongClick(position: Int, isTimeOfDay: Boolean)
    }

    // stores and recycles views as they are scrolled off screen
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {
        var wallpaperView: View
        var wallpaperImg: ImageView
        var handleView: ImageView
        var title: TextView
        var itemSubInfo: TextView

        init {
            this.wallpaperView = itemView
            this.wallpaperImg = itemView.findViewById(R.id.ibWallpaper)
            this.handleView = itemView.findViewById(R.id.handle)
            this.title = itemView.findViewById(R.id.tvTitle)
            this.itemSubInfo = itemView.findViewById(R.id.tvTime)

            // Make item listen for clicks
            wallpaperView.isLongClickable = true
            wallpaperView.setOnClickListener(this)
            wallpaperView.setOnLongClickListener(this)

            // Make handle listen for DnD
            handleView.setOnTouchListener { _, _ ->
                itemTouchHelper.startDrag(this)
                false
            }
        }

        override fun onClick(v: View) {
            // bindingAdapterPosition is NO_POSITION while the item is being removed or re-laid
            // out, and such a tap is dropped.
            if (bindingAdapterPosition == RecyclerView.NO_POSITION) return
            if (isMultiSelectActive) {
                if (clickListener != null) {
                    val wallpaper = getItem(bindingAdapterPosition).wallpaper!!

                    clickListener!!.onWallpaperClick(wallpaper)
                }
            } else {
                onItemClick(v, bindingAdapterPosition)
            }
        }

        override fun onLongClick(v: View): Boolean {
            this@PlaylistRecyclerViewAdapter.onItemLongClick(bindingAdapterPosition)
            return true
        }
    }

    fun setLongClickListener(clickListener: PlaylistItemClickListener?) {
        this.playlistLongClickListener = clickListener
    }

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.content_playlist_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * Updates the label of the given item based on it's context.
     *
     * @param position The position of the item whose label should be updated.
     * @param holder The ViewHolder representing the item whose label should be updated.
     */
    private fun updateItemLabel(position: Int, holder: ViewHolder?) {
        // The given view holder is not visible at the moment. Skip label.
        if (holder == null) {
            return
        }

        val item = getItem(position)

        if (this.showTimeInfo) {
            holder.itemSubInfo.visibility = View.VISIBLE

            var startTime = 0
            // Start time is the sum of all earlier durations in minutes, e.g. durations 60, 90
            // give the third item a start of 150 (2:30). This is O(position) per label, so
            // relabelling a whole list is quadratic.
            for (i in 0 until position) {
                startTime += wallpaperSourceList[i].duration
            }

            val endTime: Int

            // Items whose cumulative start passes the last minute of the day are pinned to 23:59,
            // so overflowing playlists show zero-length ranges instead of times past midnight.
            startTime = min(startTime, this.timePlaylistEndTime)

            // Make sure that last item ends exactly at midnight
            val lastIndex = wallpaperSourceList.size - 1
            // Only the last item is stretched to 23:59, so the playlist always covers the rest of
            // the day regardless of its own duration.
            if (position != lastIndex) {
                endTime = min(this.timePlaylistEndTime, startTime + item.duration)
            } else {
                endTime = this.timePlaylistEndTime
            }

            var startTimeDisplay = Util.createDurationSummary(startTime)
            var endTimeDisplay = Util.createDurationSummary(endTime)

            // The summary is produced as "H:mm" and then reparsed into a 12-hour pattern, e.g.
            // "13:05" becomes "1:05 PM" and "0:30" becomes "12:30 AM"; this relies on
            // createDurationSummary emitting that 24-hour shape.
            if (!this.is24Hr) {
                // Convert time format
                val twentyFourHour = SimpleDateFormat("H:mm")
                val twelveHour = SimpleDateFormat("h:mm a")

                startTimeDisplay = twelveHour.format(twentyFourHour.parse(startTimeDisplay))!!
                endTimeDisplay = twelveHour.format(twentyFourHour.parse(endTimeDisplay))!!
            }

            holder.itemSubInfo.text = String.format(context.getString(R.string.playlist_time_info), startTimeDisplay, endTimeDisplay)
            holder.itemSubInfo.invalidate()
            holder.itemSubInfo.requestLayout()
        } else if (this.showDayInfo) {
            holder.itemSubInfo.visibility = View.VISIBLE

            val range = Util.computeDayOfWeekInterval(position, wallpaperSourceList.size)

            // Get first day of week
            val weekDayOffset = Calendar.getInstance().firstDayOfWeek - 1

            // The ICU weekdays array has an unused slot at index 0 followed by Sunday..Saturday;
            // copying keeps the shared symbols array untouched when it is modified below.
            val dayNames = DateFormatSymbols.getInstance().weekdays.toMutableList() // Start of the week (use toMutableList() to copy collection)
            dayNames.removeAt(0) // Remove empty item at index 0
            // Doubling the list to 14 names lets an index run past Saturday without wrapping,
            // although the modulo below already keeps indices in 0..6.
            dayNames.addAll(dayNames.toMutableList()) // Loop start of the week

            // Set item label subtext
            if (range.duration > 1) {
                // Take offset into account
                val endDay = range.start + range.duration - 1

                // Adding 7 before the modulo keeps the index non-negative; e.g. offset 1, start 5,
                // duration 3 gives endDay 7, so the range shows names at 6 and 1, Saturday to
                // Monday.
                holder.itemSubInfo.text = String.format(context.getString(R.string.playlist_time_info), dayNames[(weekDayOffset + 7 + range.start) % 7], dayNames[(weekDayOffset + 7 + endDay) % 7])
            } else {
                holder.itemSubInfo.text = dayNames[(weekDayOffset + 7 + range.start) % 7]
            }

            holder.itemSubInfo.invalidate()
            holder.itemSubInfo.requestLayout()
        } else {
            // Hide the subtext
            holder.itemSubInfo.visibility = View.GONE
        }
    }

    /**
     * Updates the item label of the two given items
     *
     * @param firstPos The position of the first item to update.
     * @param secondPos The position of the second item to update.
     */
    fun updateItemLabels(firstPos: Int, secondPos: Int) {
        // Only do stuff in time based playlist mode
        if (!this.showTimeInfo && !this.showDayInfo) {
            return
        }

        // Update TextViews of items which action was affected
        var holder = recyclerView.findViewHolderForAdapterPosition(firstPos)
        // This cast is not nullable, so both positions must currently have a visible holder or the
        // cast throws.
        this.updateItemLabel(firstPos,  holder as ViewHolder)

        holder = recyclerView.findViewHolderForAdapterPosition(secondPos)
        this.updateItemLabel(secondPos, holder as ViewHolder)
    }

    /**
     * Wrapper around updateItemLabel to update the TextViews of items depending on their position in the list.
     *
     * @param pos Position of the item to update. Items with a higher position will be updated, too.
     */
    fun updateItemLabelFrom(pos: Int) {
        // Only do stuff in time based playlist mode
        if (!this.showTimeInfo && !this.showDayInfo) {
            return
        }

        var startPos = pos

        // The previous item is relabelled too, because its end time depends on whether it is now
        // the last item in the list.
        if (startPos > 0) {
            startPos -= 1
        }

        // Day ranges are computed from the list size, so any insert or removal can shift every
        // item's range.
        if (this.showDayInfo) {
            // Update whole list
            startPos = 0
        }

        // Update affected TextViews
        for (i in startPos until wallpaperSourceList.size) {
            val holder = recyclerView.findViewHolderForAdapterPosition(i)

            // Off-screen positions yield a null holder; the nullable cast lets updateItemLabel
            // skip them and they get labelled when bound.
            this.updateItemLabel(i, holder as ViewHolder?)
        }
    }

    companion object {
        const val MULTISELECT_IMAGE_SCALE = 0.8f
    }

    // binds the data to the TextView in each row
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        var previewRequested = false

        // A preview is only requested for fully downloaded wallpapers with a file; otherwise the
        // image is cleared so a recycled holder never keeps another item's picture.
        if (item.wallpaper!!.filePath.isNotEmpty() && item.wallpaper!!.progress >= 100) {
            val loadCmd = AsyncPreviewLoader.ImageLoadingCommand()
            loadCmd.callback = { bitmap, fallback ->
                // Update ImageView on UI thread
                context.runOnUiThread {
                    holder.wallpaperImg.setImageBitmap(bitmap)

                    // Fallback images are shown without the fade-in; real previews fade from
                    // transparent to opaque over 500 ms.
                    if (!fallback) {
                        val anim = ObjectAnimator.ofInt(holder.wallpaperImg, "imageAlpha", 0, 255)
                        anim.duration = 500
                        anim.start()
                    }
                }
            }
            loadCmd.view = holder.wallpaperView
            loadCmd.wallpaper = item.wallpaper!!
            previewRequested = this.loader.requestPreviewImage(loadCmd)
        }

        if (!previewRequested) {
            holder.wallpaperImg.setImageBitmap(null)
        }

        holder.title.text = item.wallpaper!!.title
        this.updateItemLabel(position, holder)

        this.updateViewHolderHighlight(holder, item.wallpaper!!)
    }

    private fun updateViewHolderHighlight(holder: ViewHolder, info: WallpaperInfoSparse) {
        val wpService = WEWallpaperService.getInstance()
        val theme = this.context.theme

        val tv = TypedValue()

        // Set highlighting
        if (wpService != null && wpService.currentWallpaperFile == info.filePath) { // Is the wallpaper the active one?
            // Set text color (white)
            holder.title.setTextColor(context.resources.getColor(R.color.white, theme))
            holder.itemSubInfo.setTextColor(context.resources.getColor(R.color.white, theme))

            // The handleView drag handle will use the white color instead of the blue
            holder.handleView.imageTintList = ColorStateList.valueOf(this.context.resources.getColor(R.color.white, theme))

            // Set highlighted background color
            theme.resolveAttribute(R.attr.colorScrollBackgroundHighlighted, tv, true)
        } else {
            // Set the text color back to the default
            theme.resolveAttribute(android.R.attr.textColorSecondary, tv, true)

            holder.title.setTextColor(context.resources.getColor(tv.resourceId, theme))
            holder.itemSubInfo.setTextColor(context.resources.getColor(tv.resourceId, theme))

            // Set the color back to blue
            holder.handleView.imageTintList = ColorStateList.valueOf(this.context.getColor(R.color.wp_blue))

            theme.resolveAttribute(R.attr.colorScrollBackground, tv, true)
        }

        // Update color
        if (tv.resourceId != 0) {
            holder.itemView.setBackgroundResource(tv.resourceId)
        } else {
            holder.itemView.setBackgroundColor(tv.data)
        }
    }

    // total number of rows
    override fun getItemCount(): Int {
        return wallpaperSourceList.size
    }

    // convenience method for getting data at click position
    private fun getItem(position: Int): PlaylistInfoSparse {
        return wallpaperSourceList[position]
    }

    /**
     * Opens the detailed wallpaper view.
     *
     * @param view The view of the item that was clicked.
     * @param position The position of the item in the list.
     */
    fun onItemClick(view: View?, position: Int) {
        if (this.canNavigate) {
            val item = this.getItem(position)

            if (item.wallpaper!!.progress >= 100) {
                val openSuccessful = Util.openWallpaperPreview(
                    context,  // Reference to the hosting activity
                    item.wallpaper!!,
                    view!!.findViewById(R.id.ibWallpaper)
                )

                // Disable navigation when view was opened successfully
                if (openSuccessful) {
                    // Navigation stays disabled after opening a preview to block double opens; the
                    // host must set canNavigate back to true.
                    this.canNavigate = false
                }
            }
        }
    }

    fun onItemLongClick(position: Int): Boolean {
        // The flag sent is only the time-of-day mode, so day-of-week playlists report false.
        this.playlistLongClickListener?.onPlaylistItemLongClick(position, this.showTimeInfo)

        return true
    }
}
