/*
 * A full-size vertical panel that switches between a loading state (spinner and loading title) and
 * a retry state (image and title). Loading() enters the loading state and schedules a 30-second
 * timeout on mTimeoutHandler that switches to the retry state; ShowClickRefresh cancels that
 * timeout. A click on the panel or its image in the retry state returns to loading and calls the
 * registered refresh listener, while clicks during loading are ignored. mIsLoading decides which
 * of the two titles the setters apply right away. Init builds the children and starts in the
 * loading state, so the timeout runs from construction.
 */
package com.alvotor.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavivia.android.http.listener.OnClickRefreshListener;
import com.qyx.android.http.R;

public class MaskLoadingView extends LinearLayout
{
	private OnClickRefreshListener mOnClickRefreshListener;
	/**
	 * Text shown in the retry state; the SetTitle overloads replace it.
	 */
	private String mTitle = "\ufffd\ufffd\ufffd\ufffd\ufffd\ucce3\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u013b\ufffd\ufffd\ufffd\u00bc\ufffd\ufffd\ufffd";
	private String mLoadingTitle = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";
	private TextView mTitleTV;
	private ImageView mImageIV;
	private ProgressBar mProgressBar;
	/**
	 * Read by the click listener and by the title setters to decide what is on screen now.
	 */
	public boolean mIsLoading = true;
	/**
	 * A no-argument Handler binds to the looper of the constructing thread, so the timeout runs
	 * there.
	 */
	private Handler mTimeoutHandler = new Handler();
	/**
	 * Fires only if no ShowClickRefresh or later Loading has removed it first.
	 */
	private Runnable mTimeoutRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			ShowClickRefresh();
		}
	};
    public MaskLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }
    
    public void OnClickRefresh(OnClickRefreshListener onClickRefreshListener)
    {
    	mOnClickRefreshListener = onClickRefreshListener;
    }
    
    public void Loading()
    {
    	mIsLoading = true;
    	mImageIV.setVisibility(View.GONE);
    	mTitleTV.setText(mLoadingTitle);
    	mProgressBar.setVisibility(View.VISIBLE);
    	// Removing before posting keeps one pending timeout, so calling Loading again restarts the
    	// full 30000 ms count.
    	mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
    	mTimeoutHandler.postDelayed(mTimeoutRunnable, 30000);
    }
    
    public void ShowClickRefresh()
    {
    	mIsLoading = false;
    	mImageIV.setVisibility(View.VISIBLE);
    	mTitleTV.setText(mTitle);
    	mProgressBar.setVisibility(View.GONE);
    	// Removing the timeout stops a switch made by other code from being followed by a second
    	// one when the delay expires.
    	mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
    }

    public void SetTitle(String title)
    {
    	mTitle = title;
    	// During loading, the new title is only stored and appears on the next ShowClickRefresh.
    	if(!mIsLoading)
    	{
    		mTitleTV.setText(mTitle);
    	}
    }
    public void SetTitle(int resId)
    {
    	mTitle = getResources().getString(resId);
    	if(!mIsLoading)
    	{
    		mTitleTV.setText(mTitle);
    	}
    	
    }
    public void SetLoadingTitle(String title)
    {
    	mLoadingTitle = title;
    	// Outside loading, the new text is only stored and appears on the next Loading.
    	if(mIsLoading)
    	{
    		mTitleTV.setText(mLoadingTitle);
    	}
    }
    public void SetLoadingTitle(int resId)
    {
    	mLoadingTitle = getResources().getString(resId);
    	if(mIsLoading)
    	{
    		mTitleTV.setText(mLoadingTitle);
    	}
    }
    public void SetClickImage(int resId)
    {
    	// The image is visible only in the retry state.
    	mImageIV.setImageResource(resId);
    }
    

    private OnClickListener mClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View arg0)
		{
			// The guard stops a second refresh while one is pending. Loading runs before the
			// listener, so the listener may end the wait by calling ShowClickRefresh itself.
			if(!mIsLoading)
			{
				Loading();
				if(mOnClickRefreshListener != null)
				{
					mOnClickRefreshListener.OnClickRefresh();
				}
			}
		}
	};
    
    private void Init(Context context)
    {
    	this.setOnClickListener(mClickListener);
    	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
    	this.setGravity(Gravity.CENTER);
    	this.setOrientation(LinearLayout.VERTICAL);
    	this.setLayoutParams(layoutParams);
    	
    	mImageIV = new ImageView(context);
    	mImageIV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
    	mImageIV.setVisibility(View.GONE);
    	// The image gets the same listener because, once clickable, it takes taps that would
    	// otherwise reach the panel.
    	mImageIV.setOnClickListener(mClickListener);
    	
    	mTitleTV = new TextView(context);
    	mTitleTV.setTextColor(Color.rgb(0x66, 0x66, 0x66));
    	LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
    	// setMargins takes pixels, so the 20 above the title does not scale with screen density.
    	titleLayoutParams.setMargins(0, 20, 0, 0);
    	mTitleTV.setLayoutParams(titleLayoutParams);
    	mTitleTV.setText(mLoadingTitle);
    	
    	mProgressBar = new ProgressBar(context);
    	mProgressBar.setIndeterminate(true);
    	mProgressBar.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress_rorate_loading));
    	mProgressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
    	
    	// The order added sets the vertical order: image, spinner, title.
    	addView(mImageIV);
    	addView(mProgressBar);
    	addView(mTitleTV);
    	
    	// Starting in the loading state also starts the 30-second timeout at construction.
    	Loading();
    	requestLayout();
    }
    
}
