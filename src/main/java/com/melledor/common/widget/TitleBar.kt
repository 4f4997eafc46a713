/*
 * Provides a reusable title bar view that inflates its own layout with a centre title, a left area
 * and a right area, each with text and an optional icon. Construction first inflates the layout,
 * then wires the click handlers, then applies XML attributes, so the child views exist before
 * anything looks them up. The setters let code change texts and icons later, and the two click
 * listeners may be replaced at any time because the handlers read them on every click. Without a
 * left listener, a left tap closes the hosting Activity.
 */
package com.melledor.common.widget

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.common.R
import kotlin.jvm.JvmOverloads

/**
 * 标题栏
 */
class TitleBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Optional left-tap handler; while null, a left tap finishes the hosting Activity instead.
     */
    private var mLeftClick: OnLeftViewClick? = null
    /**
     * Optional right-tap handler; while null, a right tap does nothing.
     */
    private var mRightClick: OnRightViewClick? = null
    init {
        // Inflating into this view must come first, because every later findViewById depends on
        // these children.
        LayoutInflater.from(context).inflate(R.layout.layout_base_toolbar, this)
        orientation = LinearLayout.VERTICAL
        initView()
        initAttrs(attrs)
    }

    /**
     * Missing text attributes read as null, which leaves that TextView empty. The left icon falls
     * back to ic_back when unset, while the right icon falls back to 0, which leaves the layout's
     * own right icon state unchanged.
     */
    private fun initAttrs(attrs: AttributeSet?) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.TitleBar)
        findViewById<TextView>(R.id.tvTitle).text = typedArray.getText(R.styleable.TitleBar_centerTitle)
        findViewById<TextView>(R.id.tvLeft).text = typedArray.getText(R.styleable.TitleBar_leftText)
        findViewById<TextView>(R.id.tvRight).text = typedArray.getText(R.styleable.TitleBar_rightText)
        setLeftDrawable(typedArray.getResourceId(R.styleable.TitleBar_leftDrawble, R.drawable.ic_back))
        setRightDrawable(typedArray.getResourceId(R.styleable.TitleBar_rightDrawable, 0))
        // The typed array is recycled only after all reads are done.
        typedArray.recycle()
    }

    fun initView() {
        findViewById<LinearLayout>(R.id.llLeft).setOnClickListener {
            // The elvis branch runs only when no listener is set: leftClick returns Unit, which is
            // non-null, so a set listener never also triggers finish. If the context is not an
            // Activity, the tap does nothing.
            mLeftClick?.leftClick() ?: (context as? Activity)?.finish()
        }

        findViewById<LinearLayout>(R.id.llRight).setOnClickListener {
            mRightClick?.rightClick()
        }
    }

    fun setTitle(title: String) {
        findViewById<TextView>(R.id.tvTitle).text = title
    }

    fun setLeftTitle(title: String) {
        findViewById<TextView>(R.id.tvLeft).text = title
    }

    fun setRightTitle(title: String) {
        findViewById<TextView>(R.id.tvRight).text = title
    }

    /**
     * A resId of 0 is ignored rather than hiding the icon; use setLeftDrawableVisibility to hide
     * it.
     */
    fun setLeftDrawable(resId: Int) {
        if (resId != 0) {
            findViewById<ImageView>(R.id.ivLeft).setImageResource(resId)
            findViewById<ImageView>(R.id.ivLeft).visibility = View.VISIBLE
        }
    }

    fun setLeftDrawableVisibility(visibility: Int) {
        findViewById<ImageView>(R.id.ivLeft).visibility = visibility
    }



    /**
     * As on the left, a resId of 0 changes nothing, and a non-zero id also forces the icon
     * visible.
     */
    fun setRightDrawable(resId: Int) {
        if (resId != 0) {
            findViewById<ImageView>(R.id.ivRight).setImageResource(resId)
            findViewById<ImageView>(R.id.ivRight).visibility = View.VISIBLE
        }
    }

    fun setRightDrawableVisibility(visibility: Int) {
        findViewById<ImageView>(R.id.ivRight).visibility = visibility
    }


    fun setOnLeftViewClick(click: OnLeftViewClick) {
        mLeftClick = click
    }

    fun setOnRightViewClick(click: OnRightViewClick) {
        mRightClick = click
    }

    fun interface OnLeftViewClick {
        fun leftClick()
    }

    fun interface OnRightViewClick {
        fun rightClick()
    }
}
