/*
 * A header bar that inflates a fixed layout into itself: an image button at each side and a
 * marquee title in the middle. Both icon clicks go to this view's onClick, which dispatches by
 * view id to the left or right listener; a click does nothing while that listener is unset. The
 * setters change icons, title text and visibility. Hiding uses INVISIBLE, so hidden parts keep
 * their space in the layout.
 */
package com.jieli.bluetooth.chest.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jieli.bluetooth.chest.R;

/**
 * <p>Class: Topbar
 * <p>Description:
 * 通用头部导航条,左边是图标(可选),中间是标题,右边是图标(可选)
 */

public class Topbar extends FrameLayout implements View.OnClickListener {

	private ImageView headLeft;
	private JL_MarqueeTextView headCenter;
	private ImageView headRight;


	private OnLeftClickListener mOnLeftClickListener;
	private OnRightClickListener mOnRightClickListener;

	public void setOnLeftClickListener(OnLeftClickListener l) {
		this.mOnLeftClickListener = l;
	}

	public void setOnRightClickListener(OnRightClickListener l) {
		this.mOnRightClickListener = l;
	}

	public Topbar(Context context) {
		// Delegates with null attrs, so both constructors go through the same inflation.
		this(context,null);
	}

	public Topbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		// Attaching to this with true makes the layout's views children of the bar, so the lookups
		// below find them. The layout must hold these three ids with matching view types, or the
		// casts throw.
		inflater.inflate(R.layout.layout_top_bar, this, true);

		headLeft = (ImageView) this.findViewById(R.id.head_left_icon);
		headCenter = (JL_MarqueeTextView) this.findViewById(R.id.head_center_text);
		headRight = (ImageView) this.findViewById(R.id.head_right_icon);

		headLeft.setOnClickListener(this);
		headRight.setOnClickListener(this);
	}


    /**
     * 设置左侧按钮的图标
     * @param id
     */
	public void setLeftIcon(int id) {
		headLeft.setImageResource(id);
	}

	/**
     * 设置右侧按钮的图标
     * @param id
     */
	public void setRightIcon(int id) {
		headRight.setImageResource(id);
	}

    /**
     * 设置标题
     * @param title
     */
    public void setTitle(String title) {
        headCenter.setText(title);
    }

    /**
     * Takes a string resource id, not a number to show.
     */
    public void setTitle(int title) {
        headCenter.setText(title);
    }

	/**
	 * 设置整个topbar是否显示
	 * @param flag
	 */
	public void setTopBarVisible(boolean flag){
		this.setVisibility(flag ? VISIBLE : INVISIBLE);
	}

	/**
	 * 设置topbar最左边按钮是否显示
	 * @param flag
	 */
	public void setLeftVisible(boolean flag) {
		headLeft.setVisibility(flag ? VISIBLE : INVISIBLE);
	}

	/**
	 * 设置topbar中间标题是否显示
	 * @param flag
	 */
	public void setCenterVisible(boolean flag) {
		headCenter.setVisibility(flag ? VISIBLE : INVISIBLE);
	}

	/**
	 * 设置topbar最右边按钮是否显示
	 * @param flag
	 */
	public void setRightVisible(boolean flag) {
		headRight.setVisibility(flag ? VISIBLE : INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.head_left_icon:
				if (mOnLeftClickListener != null) {
					mOnLeftClickListener.onClick(v);
				}
				break;
			case R.id.head_right_icon:
				if (mOnRightClickListener!=null){
					mOnRightClickListener.onClick(v);
				}
				break;
		}
	}

	/**
	 * 点击左边按钮响应函数
	 */
	public interface OnLeftClickListener {
		void onClick(View v);
	}

	/**
	 * 点击右边按钮响应函数
	 */
	public interface OnRightClickListener {
		void onClick(View v);
	}

}
