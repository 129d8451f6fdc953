/*
 * Inserts the inflated panel as the first child, hidden, and decides per touch gesture whether to
 * take it over from the content. onInterceptTouchEvent claims the gesture once a downward move
 * passes the touch slop while no refresh runs and the controller agrees; onTouchEvent then shows
 * pull or release text and, on lift, starts a refresh if the drag reached the pull distance.
 * mRefreshing ties these together: it blocks new pulls, lets startRefresh notify the listener only
 * once, and is cleared by the delayed hide runnable, which reports completion.
 */
package com.cyvevo.bookstall.widget.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevo.bookstall.R;

/**
 * Vertical layout with a refresh panel above its content. Pulling the content down, when its
 * controller is ready, past the panel's height starts a refresh; startRefresh() shows the panel
 * from code. The panel shows a label, a sublabel and a cancel button until completeRefresh().
 */
public class RefreshLayout extends LinearLayout {

	public interface OnRefreshListener {
		/** isManualStartRefresh is true when startRefresh() was called, false for a pull. */
		void onStartRefresh(boolean isManualStartRefresh);

		void onCancelRefreshClick();

		void onRefreshCompleted();
	}

	private OnRefreshListener mListener;
	private IRefreshController mController;
	private View mPanel;
	private TextView mLabel;
	private TextView mSublabel;
	private boolean mRefreshing;
	private boolean mPulling;
	private float mDownY;
	private final int mTouchSlop;
	private final int mPullDistance;

	/**
	 * Runs on the UI thread through postDelayed; startRefresh and completeRefresh both remove it
	 * first, so only the latest scheduled hide can fire.
	 */
	private final Runnable mHidePanel = new Runnable() {
		@Override public void run() {
			mRefreshing = false;
			mPanel.setVisibility(GONE);
			if (mListener != null) {
				mListener.onRefreshCompleted();
			}
		}
	};

	public RefreshLayout(Context context) {
		this(context, null);
	}

	public RefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mPullDistance = getResources().getDimensionPixelSize(R.dimen.sa_refresh_pull_distance);
		mPanel = LayoutInflater.from(context).inflate(R.layout.sa_refresh_panel, this, false);
		mLabel = (TextView) mPanel.findViewById(R.id.refresh_label);
		mSublabel = (TextView) mPanel.findViewById(R.id.refresh_sublabel);
		mPanel.findViewById(R.id.refresh_cancel).setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				if (mListener != null) {
					mListener.onCancelRefreshClick();
				}
			}
		});
		mPanel.setVisibility(GONE);
		// Index 0 keeps the panel above the content.
		addView(mPanel, 0);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void setRefreshController(IRefreshController controller) {
		mController = controller;
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	public void startRefresh() {
		startRefresh(true);
	}

	private void startRefresh(boolean manual) {
		removeCallbacks(mHidePanel);
		mLabel.setText(R.string.refresh_updating);
		mPanel.setVisibility(VISIBLE);
		// Panel and label are refreshed on every call, but the listener hears only the first start
		// of a refresh; calling again while one runs just cancels any pending hide.
		if (!mRefreshing) {
			mRefreshing = true;
			if (mListener != null) {
				mListener.onStartRefresh(manual);
			}
		}
	}

	public void setUpdatingSublabel(String text) {
		mSublabel.setText(text);
	}

	/**
	 * Hides the panel after delay ms.
	 */
	public void completeRefresh(long delay) {
		removeCallbacks(mHidePanel);
		// Without a running refresh the panel is hidden at once and onRefreshCompleted is not
		// called.
		if (mRefreshing) {
			postDelayed(mHidePanel, delay);
		} else {
			mPanel.setVisibility(GONE);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownY = ev.getY();
				mPulling = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Only downward moves count: with mDownY 100 and slop 8, a move to y 109 can start
				// pulling, while a move to y 50 never can.
				if (!mRefreshing && mController != null && ev.getY() - mDownY > mTouchSlop
						&& mController.isReadyToRefresh()) {
					mPulling = true;
				}
				break;
		}
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mPulling) {
			return super.onTouchEvent(ev);
		}
		float dy = ev.getY() - mDownY;
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				mPanel.setVisibility(VISIBLE);
				mLabel.setText(dy >= mPullDistance ? R.string.refresh_release : R.string.refresh_pull);
				mSublabel.setText(null);
				break;
			case MotionEvent.ACTION_UP:
				mPulling = false;
				if (dy >= mPullDistance) {
					startRefresh(false);
				} else {
					mPanel.setVisibility(GONE);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				mPulling = false;
				mPanel.setVisibility(GONE);
				break;
		}
		return true;
	}
}
