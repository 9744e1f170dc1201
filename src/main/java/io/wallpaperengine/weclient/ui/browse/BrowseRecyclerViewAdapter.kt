/*
 * Shows a list of wallpapers, one row each, with download progress, a pending label or a preview
 * bitmap that loads in the background. The preview loader runs only while the adapter is attached
 * to a RecyclerView. Multi-select is driven by the list passed to onMultiSelectChanged: a non-null
 * list turns it on and a null list turns it off. On each switch, every tracked holder animates its
 * image scale and check overlay. While the mode is on, holders add and remove items in that shared
 * list directly as they are checked. mBoundViewHolders holds the holders that were created or
 * bound and not yet recycled, so a mode switch can reach the rows on screen.
 */
package io.wallpaperengine.weclient.ui.browse

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.wallpaperengine.weclient.R
import io.wallpaperengine.weutil.AsyncPreviewLoader
import io.wallpaperengine.weutil.Util
import io.wallpaperengine.weutil.WallpaperInfoSparse
import io.wallpaperengine.weutil.WallpaperItemClickListener
import io.wallpaperengine.wrapper.SceneLib

import java.util.HashSet

class BrowseRecyclerViewAdapter(
    private val context: Activity,
    private val sceneLib: SceneLib,
    data: List<WallpaperInfoSparse>
) :
    RecyclerView.Adapter<BrowseRecyclerViewAdapter.ViewHolder>() {
    private var mInflater = LayoutInflater.from(context)
    /**
     * The list is kept by reference; getItem, getItemCount and the indexOf lookups in
     * onMultiSelectChanged all read from it.
     */
    private var wallpaperSourceList: List<WallpaperInfoSparse> = data

    /**
     * Started in onAttachedToRecyclerView and stopped in onDetachedFromRecyclerView, so previews
     * are only requested while attached.
     */
    private val loader: AsyncPreviewLoader = AsyncPreviewLoader()

    /**
     * Set to false once openWallpaperPreview reports success in onItemClick; nothing in this class
     * sets it back to true.
     */
    var canNavigate: Boolean = true

    private val mBoundViewHolders: MutableSet<ViewHolder> = HashSet<ViewHolder>()
    private var clickListener: WallpaperItemClickListener? = null

    /**
     * Null means multi-select is off. When it is non-null, this is the caller's own list, and
     * applyCheckedUI changes it in place.
     */
    private var selectionList: MutableList<WallpaperInfoSparse>? = null
    private var isMultiSelectActive = false

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        loader.start(context, sceneLib)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        loader.stop()
        super.onDetachedFromRecyclerView(recyclerView)
    }

    fun onMultiSelectChanged(newSelectionList: MutableList<WallpaperInfoSparse>?) {
        selectionList = newSelectionList
        val isNowActive = newSelectionList != null


        // When the mode switches, all tracked holders animate. When the mode stays on, only the
        // rows of the new selection are refreshed.
        if (isNowActive != isMultiSelectActive) {
            isMultiSelectActive = isNowActive

            val animSet = AnimatorSet()
            val animations = HashSet<Animator>()

            if (isNowActive) {
                for (holder in mBoundViewHolders) {
                    // Each holder shows whether the starting selection holds its item, which
                    // leaves that selection as it is.
                    holder.applyCheckedUI(newSelectionList!!.contains(getItem(holder.bindingAdapterPosition)), true)

                    // The image shrinks to MULTISELECT_IMAGE_SCALE while the check overlay fades
                    // in; the else branch plays the reverse.
                    animations.add(ObjectAnimator.ofFloat(holder.wallpaperButton, "scaleX", 1f, MULTISELECT_IMAGE_SCALE))
                    animations.add(ObjectAnimator.ofFloat(holder.wallpaperButton, "scaleY", 1f, MULTISELECT_IMAGE_SCALE))
                    animations.add(ObjectAnimator.ofFloat(holder.checkContainer, "alpha", 0f, 1f))
                }
            } else {
                for (holder in mBoundViewHolders) {
                    animations.add(ObjectAnimator.ofFloat(holder.wallpaperButton, "scaleX", MULTISELECT_IMAGE_SCALE, 1f))
                    animations.add(ObjectAnimator.ofFloat(holder.wallpaperButton, "scaleY", MULTISELECT_IMAGE_SCALE, 1f))
                    animations.add(ObjectAnimator.ofFloat(holder.checkContainer, "alpha", 1f, 0f))
                }
            }

            // Every holder's animators run in one set, so all rows move together over 250 ms.
            animSet.playTogether(animations)
            animSet.setDuration(250).start()

            // The list is null when leaving the mode, so no rows are rebound in that case; the
            // fade-out alone hides the checks.
            if (newSelectionList != null) {
                for (info in newSelectionList) {
                    notifyItemChanged(wallpaperSourceList.indexOf(info))
                }
            }
        } else if (isMultiSelectActive) {
            if (newSelectionList != null) {
                for (info in newSelectionList) {
                    notifyItemChanged(wallpaperSourceList.indexOf(info))
                }
            }
        }
    }

    // inflates the row layout from xml when needed
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        val view = mInflater.inflate(R.layout.content_browse_item, parent, false)
        val holder = ViewHolder(view)

        mBoundViewHolders.add(holder)
        return holder
    }

    fun setClickListener(clickListener: WallpaperItemClickListener?) {
        this.clickListener = clickListener
    }

    override fun onViewRecycled(holder: ViewHolder) {
        // A recycled holder is dropped from tracking so that mode animations skip it;
        // onBindViewHolder adds it back when it is reused.
        mBoundViewHolders.remove(holder)
        super.onViewRecycled(holder)
    }

    // binds the data to the view
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // add cached holder
        if (!mBoundViewHolders.contains(holder))
            mBoundViewHolders.add(holder)

        // bind data to the ui
        val wallpaperInfo: WallpaperInfoSparse = getItem(position)
        var asyncWallpaperPreview = false
        var downloadDisplay: Boolean
        var downloadPending: Boolean

        // A preview is requested only for a finished download: a non-empty file path and progress
        // of at least 100.
        if (wallpaperInfo.filePath.isNotEmpty() && wallpaperInfo.progress >= 100) {
            downloadPending = false
            downloadDisplay = false

            // retrieve image preview
            asyncWallpaperPreview = loader.requestPreviewImage(AsyncPreviewLoader.ImageLoadingCommand().apply {
                wallpaper = wallpaperInfo
                view = holder.itemView
                callback = { bitmap: Bitmap, skipAnimation: Boolean ->
                    context.runOnUiThread {
                        holder.wallpaperButton.setImageBitmap(bitmap)

                        // Unless the loader asks to skip it, the bitmap fades in from alpha 0 to
                        // 255 over 500 ms.
                        if (!skipAnimation) ObjectAnimator.ofInt(holder.wallpaperButton, "imageAlpha", 0, 0xFF).apply {
                            setDuration(500)
                            start()
                        }


                        if (holder.progressView.visibility != View.GONE) {
                            holder.progressView.visibility = View.GONE
                        }
                    }
                }
            })
        } else {
            // we show the progress if it's actually being downloaded
            // otherwise also ignore the progress to display just the text
            downloadDisplay = wallpaperInfo.progress > 0
            // For example, progress 0 shows the pending label and no bar, while progress 42 shows
            // the bar at 42 and no label.
            downloadPending = !downloadDisplay


            if (downloadDisplay) {
                holder.progressView.progress = wallpaperInfo.progress
            }
        }

        // Visibility is only written when it differs from the current state.
        if (downloadDisplay && holder.progressView.visibility != View.VISIBLE) {
            holder.progressView.visibility = View.VISIBLE
        } else if (!downloadDisplay && holder.progressView.visibility != View.GONE) {
            holder.progressView.visibility = View.GONE
        }

        if (downloadPending && holder.downloadPendingText.visibility != View.VISIBLE) {
            holder.downloadPendingText.visibility = View.VISIBLE
        } else if (!downloadPending && holder.downloadPendingText.visibility != View.GONE) {
            holder.downloadPendingText.visibility = View.GONE
        }

        // Clears the bitmap left over from the item this holder showed before, since no new
        // preview is on its way.
        if (!asyncWallpaperPreview) {
            holder.wallpaperButton.setImageBitmap(null)
        }

        holder.title.text = wallpaperInfo.title

        // The mode state is set directly here rather than animated, so rows bound while the mode
        // is on appear already scaled and with the check visible.
        holder.checkContainer.apply {
            alpha = if (isMultiSelectActive) 1f else 0f
        }

        holder.wallpaperButton.apply {
            scaleX = if (isMultiSelectActive) MULTISELECT_IMAGE_SCALE else 1f
            scaleY = if (isMultiSelectActive) MULTISELECT_IMAGE_SCALE else 1f
        }

        // With no selection list this is false. applyCheckedUI then leaves everything alone except
        // the check alpha.
        holder.applyCheckedUI(selectionList?.contains(wallpaperInfo) ?: false, true)
    }

    // total number of rows
    override fun getItemCount(): Int {
        return wallpaperSourceList.size
    }


    // stores and recycles views as they are scrolled off screen
    inner class ViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView), View.OnClickListener, View.OnLongClickListener {
        var wallpaperButton: ImageButton = itemView.findViewById(R.id.ibWallpaper)
        var title: TextView = itemView.findViewById(R.id.tvTitle)
        var progressView: ProgressBar = itemView.findViewById(R.id.pbDownload)
        var downloadPendingText: View = itemView.findViewById(R.id.tvPending)

        var checkContainer: View = itemView.findViewById(R.id.check)
        var checkMark: View = itemView.findViewById(R.id.checkFg)
        var checkMarkBg: View = itemView.findViewById(R.id.checkBg)
        /**
         * Holds the value last passed to applyCheckedUI, and onClick flips it.
         */
        var isSelected: Boolean = false

        init {
            // The image button, not the whole row, receives both taps and long presses.
            wallpaperButton.isLongClickable = true
            wallpaperButton.setOnClickListener(this)
            wallpaperButton.setOnLongClickListener(this)
        }

        override fun onClick(v: View) {
            // A tap on an item that is being removed has no position, and is dropped.
            if (bindingAdapterPosition == RecyclerView.NO_POSITION) return
            // In multi-select mode a tap toggles the check with animation, which also updates
            // selectionList, and then tells the listener.
            if (this@BrowseRecyclerViewAdapter.isMultiSelectActive) {
                applyCheckedUI(!isSelected, false)

                if (clickListener != null) {
                    clickListener!!.onWallpaperClick(getItem(bindingAdapterPosition))
                }
            } else {
                // Outside multi-select mode a tap goes to onItemClick, which may open the preview.
                onItemClick(v, bindingAdapterPosition)
            }
        }

        override fun onLongClick(v: View): Boolean {
            // onItemLongClick returns true, so the long press counts as handled.
            return onItemLongClick(bindingAdapterPosition)
        }

        /**
         * Sets the check overlay either at once or with a 250 ms fade, then keeps selectionList in
         * step. The item is added only if it is not already present, so it never appears twice,
         * and unchecking removes it.
         */
        fun applyCheckedUI(checked: Boolean, instantly: Boolean) {
            isSelected = checked
            val animSet = AnimatorSet()
            val animations = HashSet<Animator>()

            // The instant path is used when binding and on mode switches, and the animated path
            // when the user taps.
            if (instantly) {
                if (checked) {
                    checkMarkBg.alpha = 1f
                    checkMark.alpha = 1f
                } else {
                    checkMarkBg.alpha = 0f
                    checkMark.alpha = 0f
                }
            } else {
                if (checked) {
                    animations.add(ObjectAnimator.ofFloat(checkMarkBg, "alpha", 0f, 1f))
                    animations.add(ObjectAnimator.ofFloat(checkMark, "alpha", 0f, 1f))
                } else {
                    animations.add(ObjectAnimator.ofFloat(checkMarkBg, "alpha", 1f, 0f))
                    animations.add(ObjectAnimator.ofFloat(checkMark, "alpha", 1f, 0f))
                }

                animSet.playTogether(animations)
                animSet.setDuration(250).start()
            }

            if (selectionList != null) {
                val wallpaperInfo = getItem(bindingAdapterPosition)

                if (checked && !selectionList!!.contains(wallpaperInfo)) {
                    selectionList!!.add(wallpaperInfo)
                } else if (!checked) {
                    selectionList!!.remove(wallpaperInfo)
                }
            }
        }
    }

    private fun getItem(position: Int): WallpaperInfoSparse {
        return wallpaperSourceList[position]
    }

    /**
     * Does nothing when canNavigate is false or the item's progress is below 100.
     */
    fun onItemClick(view: View?, position: Int) {
        if (!canNavigate)
            return

        val wallpaperInfo: WallpaperInfoSparse = getItem(position)

        if (wallpaperInfo.progress >= 100) {
            // If the preview opens, openWallpaperPreview returns true and canNavigate becomes
            // false, which blocks further taps. A false result leaves canNavigate true.
            canNavigate = !Util.openWallpaperPreview(
                context,
                wallpaperInfo,
                view
            )
        }
    }

    fun onItemLongClick(position: Int): Boolean {
        // The item is still looked up at this position even when no listener is set.
        if (clickListener != null) clickListener!!.onWallpaperLongClick(getItem(position))
        return true
    }

    companion object {
        /**
         * 0.8 shrinks the image to 80% of its size in multi-select mode.
         */
        const val MULTISELECT_IMAGE_SCALE: Float = 0.8f
    }
}
