/*
 * Preference row that stores a file path as a persisted string, plus a separate display label
 * shown as the summary. Paths with the Util.URI_PROTOCOL_MPKG_VFS prefix are shown with the prefix
 * stripped and get no clear button. Other non-empty paths show a clear button that resets both
 * path and label to defaultValue and notifies the change listener.
 */
package io.wallpaperengine.weutil

import android.content.Context
import android.content.res.TypedArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import io.wallpaperengine.weclient.R

class FilePickerPreference(context: Context?): Preference(context!!) {

    private var filePath = ""
    private var fileName = ""
    var defaultValue = ""

    init {
        layoutResource = R.layout.preference_file_picker
    }

    var value: String
        get() = filePath
        set(value) {
            filePath = value
            persistString(value)
        }

    var valueLabel: String
        get() = fileName
        set(value) {
            fileName = value
            // An empty label shows the import hint instead.
            summary = valueLabel.ifEmpty {
                context.getString(R.string.properties_file_import_hint)
            }
        }


    override fun onGetDefaultValue(a: TypedArray, index: Int): Any? {
        return a.getString(index)
    }

    override fun onSetInitialValue(defaultValue: Any?) {
        // Reads the persisted string, with the current filePath as the fallback, and stores it
        // back through value.
        value = this.getPersistedString(filePath)
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val isVirtualFile: Boolean = filePath.startsWith(Util.URI_PROTOCOL_MPKG_VFS)
        val tvTitle: TextView = holder.itemView.findViewById(android.R.id.title)
        val tvSummary: TextView = holder.itemView.findViewById(android.R.id.summary)
        val ivBtnClear: ImageView = holder.itemView.findViewById(R.id.ivDelete)
        tvTitle.text = title
        tvSummary.text = if (!isVirtualFile) summary else filePath.removePrefix(Util.URI_PROTOCOL_MPKG_VFS)
        // The clear button is hidden when there is nothing to clear or the path is a virtual file.
        ivBtnClear.visibility = if (filePath.isEmpty() || isVirtualFile) View.GONE else View.VISIBLE
        ivBtnClear.setOnClickListener {
            value = defaultValue
            // Resetting the label also updates the summary, which shows the import hint when
            // defaultValue is empty.
            valueLabel = defaultValue
            callChangeListener(value)
        }
    }
}
