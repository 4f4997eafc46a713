/*
 * A base for dialog fragments that callers configure through chainable setters, each returning the
 * fragment, before showing it. The theme is applied when the dialog is created, and the size,
 * position, animation, dim and cancel settings are applied to the window in onActivityCreated, so
 * setters called after those points have no effect on the current dialog. Subclasses supply a
 * layout through bindLayout and bind views in initView. Optional key and dismiss listeners are
 * forwarded from the dialog.
 */
package com.melledor.mvx

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.FloatRange
import androidx.annotation.LayoutRes
import androidx.annotation.StyleRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.utils.ScreenUtils

/**
 * 描述 Dialog基类
 */
abstract class BaseDialogFragment:DialogFragment() {

    /**
     * Set in onAttach and read by initDialog for the screen width, so the dialog must be attached
     * before the window is set up.
     */
    protected lateinit var mContext: Context

    /**
     * 样式主题
     */
    @StyleRes
    private var mTheme = 0

    /**
     * 宽高
     */
    private var mWidth = 0
    /**
     * A value of 0 for either size means the default: width becomes the screen width minus both
     * side margins, and height becomes WRAP_CONTENT.
     */
    private var mHeight=0

    /**
     * 左右边距
     */
    private var mMarginLeftAndRight = 0
    private var mMarginTopAndBottom = 0

    /**
     * dialog的偏移位置
     */
    private var mOffsetX = 0
    /**
     * Copied into the window's x and y offsets, which the window manager applies relative to
     * mGravity.
     */
    private var mOffsetY = 0

    /**
     * dialog 显示的位置
     */
    private var mGravity = Gravity.CENTER

    /**
     * dailog 出入动画
     */
    @StyleRes
    private var mAnimResId = 0

    /**
     * 外部不可点击的灰度
     */
    private var mDimAmount = -1f

    /**
     * 外部是否可点击
     */
    private var mOutCancelable = false
    /**
     * Both listeners are optional; when null, no callback is made.
     */
    private var mOnDismissListener: OnDismissListener? = null
    private var mOnKeyListener: DialogInterface.OnKeyListener? = null

    fun interface OnDismissListener {
        fun onDismiss(dialog: DialogInterface)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

    /**
     * Returns early when the dialog is already showing, so a second call does not add the fragment
     * again. The tag is the current time in milliseconds.
     */
    open fun show(manager: FragmentManager): BaseDialogFragment {
        if (dialog != null && dialog!!.isShowing) {
            return this
        }
        super.show(manager, System.currentTimeMillis().toString())
        return this
    }


    /**
     * Reads mTheme here, so setStyle(theme) must be called before the dialog is created.
     * STYLE_NO_TITLE removes the title area.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        //设置样式
        setStyle(STYLE_NO_TITLE, mTheme)
        return super.onCreateDialog(savedInstanceState)
    }

    /**
     * Worked width: with mWidth 0, a screen 1080 px wide and a margin of 40, the width is 1080 -
     * 80 = 1000. The dim amount is set only when it is 0 or more, so the default of -1 keeps the
     * theme's dim. The background is made transparent, so the layout draws its own background.
     */
    private fun initDialog() {
        val win = dialog?.window
        if (win != null) {
            val params = win.attributes
            win.setBackgroundDrawable(ColorDrawable(0))
            if (mWidth == 0) {
                //屏幕宽度减去左右边距
                params.width = ScreenUtils.getScreenWidth(mContext) - mMarginLeftAndRight * 2
            } else {
                params.width = mWidth
            }
            if (mHeight == 0) {
                params.height = WindowManager.LayoutParams.WRAP_CONTENT
            } else {
                params.height = mHeight
            }
            params.x = mOffsetX
            params.y = mOffsetY
            params.gravity = mGravity
            if (mAnimResId != 0) {
                win.setWindowAnimations(mAnimResId)
            }
            if (mDimAmount >= 0) {
                params.dimAmount = mDimAmount
            }
            win.attributes = params
        }
        // Applied even when there is no window. With the default false, the back key and touches
        // outside do not dismiss the dialog.
        isCancelable = mOutCancelable
    }

    fun isShowing():Boolean{
        return (dialog != null && dialog!!.isShowing)
    }

    /**
     * The dialog and its window exist by this point, so initDialog can change the window
     * attributes.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initDialog()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(bindLayout(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener is always installed. It returns false when no listener is set, so the
        // dialog's own key handling still runs.
        dialog?.setOnKeyListener(DialogInterface.OnKeyListener { dl, keyCode, event -> if (mOnKeyListener != null) mOnKeyListener!!.onKey(dl, keyCode, event) else false })
        initView(view)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        mOnDismissListener?.onDismiss(dialog)
    }

    /**
     * 布局文件
     * @return layoutresid
     */
    @LayoutRes
    abstract fun bindLayout(): Int

    abstract fun initView(view: View)

    /**
     * Does nothing when the dialog is not showing. It uses dismissAllowingStateLoss, so it can be
     * called after the state has been saved.
     */
    open fun dismissDialog() {
        if (dialog != null && dialog!!.isShowing) {
            dismissAllowingStateLoss()
        }
    }

    fun setSize(width: Int, height: Int): BaseDialogFragment {
        this.mWidth = width
        this.mHeight = height
        return this
    }
    /**
     * 按dp设置宽高
     * @param width
     * @param height
     */
    fun setSizeByDp(context: Context, width: Int, height: Int): BaseDialogFragment {
        this.mWidth = ScreenUtils.dipToPx(context, width.toFloat())
        this.mHeight = ScreenUtils.dipToPx(context, height.toFloat())
        return this
    }

    /**
     * 左右边距
     * @param margin
     */
    fun setMarginLeftAndRight(margin: Int): BaseDialogFragment {
        mMarginLeftAndRight = margin
        return this
    }


    /**
     * 显示的位置
     *
     * @param gravity
     */
    fun setGravity(gravity: Int): BaseDialogFragment {
        mGravity = gravity
        return this
    }

    /**
     * 外部灰度
     *
     * @param dimAmount
     */
    fun setDimAmount(@FloatRange(from = 0.0, to = 1.0) dimAmount: Float): BaseDialogFragment {
        // Values from 0 to 1 set how much the content behind the dialog is dimmed.
        mDimAmount = dimAmount
        return this
    }

    /**
     * 动画样式
     *
     * @param animResId
     */
    fun setAnimStyle(@StyleRes animResId: Int): BaseDialogFragment {
        mAnimResId = animResId
        return this
    }

    fun setOutCancelable(outCancelable: Boolean): BaseDialogFragment {
        mOutCancelable = outCancelable
        return this
    }

    /**
     * 主题样式
     *
     * @param theme
     */
    fun setStyle(@StyleRes theme: Int): BaseDialogFragment {
        // Only stores the theme; the framework's two-argument setStyle is called with it later in
        // onCreateDialog.
        mTheme = theme
        return this
    }

    fun setOnDismissListener(onDismissListener: OnDismissListener): BaseDialogFragment {
        mOnDismissListener = onDismissListener
        return this
    }

    fun setOnKeyListener(onKeyListener: DialogInterface.OnKeyListener): BaseDialogFragment {
        mOnKeyListener = onKeyListener
        return this
    }
}
