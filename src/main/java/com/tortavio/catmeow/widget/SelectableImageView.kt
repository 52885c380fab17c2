/*
 * Tints its image by multiplying it with one of two color resources, chosen by selected state. The
 * override of setSelected reapplies the tint, so toggle and turnOff also re-tint through it.
 */
package com.tortavio.catmeow.widget

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.tortavio.catmeow.R

class SelectableImageView : AppCompatImageView {

    constructor(context: Context?) : super(context) {
        initialize()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initialize()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize()
    }

    /**
     * Applies the tint for the state the view has when it is built.
     */
    private fun initialize() {
        applyColorFilter()
    }

    private fun applyColorFilter() {
        if (isSelected) {
            setColorFilter(ContextCompat.getColor(context, R.color.selected), PorterDuff.Mode.MULTIPLY)
        } else {
            setColorFilter(ContextCompat.getColor(context, R.color.unselected), PorterDuff.Mode.MULTIPLY)
        }
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        applyColorFilter()
    }

    /**
     * Returns the new state after flipping it.
     */
    fun toggle(): Boolean {
        isSelected = !isSelected
        return isSelected
    }

    fun turnOff() {
        isSelected = false
    }
}
