/*
 * Lays out its children side by side, each measured at the container's size, and scrolls between
 * them as pages. Touch handling decides when a horizontal drag belongs to the container and
 * follows the finger. On release it picks a page from fling speed or position, and snapToScreen
 * starts a Scroller animation that computeScroll steps through. mCurScreen is the page index
 * shared by measuring and snapping.
 */
package com.zentezo.g3wlan.client.smart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/** 横向分页容器：子视图各占满一屏并排，左右滑动翻页 */
public class ScrollLayout extends ViewGroup {
	/**
	 * Fling speed in pixels per second, the unit set by computeCurrentVelocity(1000). Above it, a
	 * release moves one page regardless of position.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mCurScreen;
	private int mTouchSlop;
	private float mLastMotionX;
	private boolean mDragging;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 每页都按整个容器的大小测量
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
		// Keeps the current page in view after a resize; for example, page 2 at width 480 scrolls
		// to x 960.
		scrollTo(mCurScreen * MeasureSpec.getSize(widthMeasureSpec), 0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childLeft = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			int childWidth = child.getMeasuredWidth();
			// Places children left to right from 0, so page i starts at i times the width.
			child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
			childLeft += childWidth;
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			// Asks for another frame until computeScrollOffset reports the animation is done.
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 横向移动超过触摸阈值时由本容器接管，点击仍交给页面上的控件
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// A touch during a running animation is taken at once, so the page can be caught
			// mid-scroll.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mDragging = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			scrollBy((int) (mLastMotionX - x), 0);
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// 快速滑动翻到相邻页，否则拖过半页才翻页
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// A positive velocity means the finger moved right, which goes back a page. The bounds
			// checks stop the first and last pages from flinging past the ends.
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
				snapToScreen(mCurScreen + 1);
			} else {
				int width = getWidth();
				// Rounds to the nearest page: with width 480 and scrollX 250, (250+240)/480 = 1.
				snapToScreen((getScrollX() + width / 2) / width);
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			break;
		}
		return true;
	}

	private void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		// The duration equals the distance, so a 480-pixel snap takes 480 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
		mCurScreen = whichScreen;
		invalidate();
	}

}
