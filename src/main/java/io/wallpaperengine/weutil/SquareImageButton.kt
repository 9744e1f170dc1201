package io.wallpaperengine.weutil

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton

/**
 * Image button whose measured size always comes from the theme's action bar size, whatever layout
 * constraints it is given.
 */
class SquareImageButton: AppCompatImageButton {

    /**
     * Constructor with an attribute set
     *
     * @param context Activity Context
     * @param attrs Attribute Set
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Constructor missing attribute set for regular constructor
     *
     * @param context Activity Context
     */
    constructor(context: Context): this(context, null)

    /**
     * The measure specs are overridden, so parent constraints never apply. With an action bar size
     * of 56 px the button measures 56 by 56; if the attribute is missing, the size is 0 by 0.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Run default measurement code
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Grab styled attributes from theme
        val styledAttributes = context.theme.obtainStyledAttributes(
            intArrayOf (
                android.R.attr.actionBarSize
            )
        )

        // Get action bar size
        val size = styledAttributes.getDimension(0, 0.0f).toInt()

        // Recycle styled attributes
        styledAttributes.recycle()

        // Width and height are both the action bar size
        setMeasuredDimension(size, size)
    }

}
