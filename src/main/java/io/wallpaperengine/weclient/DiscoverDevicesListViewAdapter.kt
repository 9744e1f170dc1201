/*
 * Binds device entries to list rows, reusing recycled row views, and reports taps on a row's
 * remove icon through a callback that gets that row's position.
 */
package io.wallpaperengine.weclient

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import io.wallpaperengine.weutil.DeviceItem

class DiscoverDevicesListViewAdapter(context: Context, endpoints: List<DeviceItem>, val callbacks: DiscoverDevicesListViewAdapterCallback) : ArrayAdapter<DeviceItem>(context, 0, endpoints) {
    interface DiscoverDevicesListViewAdapterCallback {
        fun deviceRemove(position: Int)
    }

    override fun getView(position: Int, _convertView: View?, parent: ViewGroup): View {
        // Asserted non-null, so a null entry in the list throws here.
        val data = getItem(position)!!

        var convertView = _convertView
        // A row is inflated only when there is no recycled view to reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.connect_item, parent, false)
        }

        val tvName = convertView!!.findViewById<TextView>(R.id.tvName)
        val tvIP = convertView.findViewById<TextView>(R.id.tvIP)
        val ivRemove = convertView.findViewById<ImageView>(R.id.ivRemove)

        tvName.text = data.deviceName
        // A connected device shows a status string in place of its IP.
        tvIP.text = if (data.isConnected) context.getString(R.string.connect_to_pc_status_connected) else data.deviceIP
        ivRemove.visibility = if (data.isManual) View.VISIBLE else View.GONE

        // The listener is reset on every bind, so a recycled row reports its current position, not
        // the one it was first shown at.
        ivRemove.setOnClickListener {
            callbacks.deviceRemove(position)
        }

        return convertView
    }


}
