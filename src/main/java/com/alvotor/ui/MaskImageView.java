/*
 * An ImageView that shows a resource placeholder (mDrawable) until a bitmap for mUrl arrives
 * through BitmapCache, and releases bitmaps by use count. The public SetUrl variants set the
 * scrolling or recyclable flags and then funnel into SetUrl(url, is_refresh). That method cancels
 * this view's queued request when the url changes, tries the cache, and otherwise asks
 * BitmapCache.SetImage to load. UpdateBitmap installs a loaded bitmap, clears mIsDefault and
 * notifies the single progress listener, while Restore swaps back to the placeholder. Replaced
 * bitmaps are kept in mRecycleBitmapHashSet for Recycle to release, and onDraw reloads mUrl when
 * the shown bitmap has been recycled.
 */
package com.alvotor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quavivia.android.http.cache.BitmapCache;
import com.quavivia.android.http.listener.OnProgressListener;
import com.quavivia.android.http.net.HttpRequestAsyncTaskQueue;

import java.util.HashSet;
import java.util.Iterator;

public class MaskImageView extends ImageView
{
	/**
	 * An empty string means no url; SetUrl compares new urls against this to decide between reuse,
	 * cancel and load.
	 */
	public String mUrl = "";
	public Bitmap mBitmap;
	public Bitmap mSrcBitmap;
	public Drawable mDrawable;
	
	public int mSrc;
	public OnProgressListener mOnProgressListener = null;
	public boolean mIsScrolling= false;
	/**
	 * True while the placeholder is shown; Restore, StopScroll and onDraw branch on it.
	 */
	public boolean mIsDefault = true;
	public boolean mIsCompress=true;
	public boolean mRecyclable=false;
	//maxWidth,由xml中获得,设置最大宽度
	public int mMaxWidth;
	//maxHeight,由xml中获得,设置最大高度
	public int mMaxHeight;
	// 回收的bitmap的hashSet
	public HashSet<Bitmap> mRecycleBitmapHashSet = new HashSet<Bitmap>();
	//设置src
	public void SetSrc(int resId)
	{
		mSrc = resId;
		// A resId of 0 or less only stores mSrc and leaves the url and the drawable unchanged.
		if(mSrc > 0)
		{
			mUrl = "";
			mDrawable = getResources().getDrawable(mSrc);
			mIsDefault = true;
			setImageDrawable(mDrawable);
		}
	}
	//设定IsDefault
	public void SetIsDefault(boolean val)
	{
		mIsDefault = val;
	}
	//获取有效宽度
	public int GetWidth() {
		int width = 0;
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params!=null && params.width!=ViewGroup.LayoutParams.WRAP_CONTENT){
			width = getWidth();
		}
		if (width<=0 && params!=null){
			width = params.width;
		}
		if (width<=0){
			width = mMaxWidth;
		}
		return width;
	}
	//获取有效高度
	public int GetHeight() {
		int height = 0;
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params!=null && params.height!=ViewGroup.LayoutParams.WRAP_CONTENT){
			height = getHeight();
		}
		if (height<=0 && params!=null){
			height = params.height;
		}
		if (height<=0){
			height = mMaxHeight;
		}
		return height;
	}
	
	public MaskImageView(Context context)
	{
		super(context);
		// Each of the three constructors disables the drawing cache.
		this.setDrawingCacheEnabled(false);
	}
	
	public MaskImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mSrc = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
		mMaxWidth= attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "mMaxWidth", 0);
		mMaxHeight= attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "mMaxHeight", 0);
		// Only a positive src id loads a placeholder; with none, Restore later sets a null
		// drawable and the view shows nothing.
		if(mSrc > 0)
		{
			mDrawable=getResources().getDrawable(mSrc);
		}
		this.setDrawingCacheEnabled(false);
	}
	
	public MaskImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mSrc = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
		mMaxWidth=attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "mMaxWidth", 0);
		mMaxHeight=attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "mMaxHeight", 0);
		if(mSrc > 0)
		{
			mDrawable=getResources().getDrawable(mSrc);
		}
		this.setDrawingCacheEnabled(false);
	}
	
	public void OnProgress(OnProgressListener onprogress_listener)
	{
		// Only one listener is kept, so each call replaces the previous one.
		mOnProgressListener = onprogress_listener;
	}
	
	public void Restore()
	{
		// Returning early when the placeholder is already shown avoids resetting the same drawable
		// again.
		if(mIsDefault) return;
		mIsDefault = true;
		setImageDrawable(mDrawable);
	}
	
	//设置IsCompress
	public void SetIsCompress(boolean val)
	{
		mIsCompress = val;
	}
	
	// 设置Url
	public void SetUrl(String url)
	{
		// Clearing the flag makes this call load instead of stopping at the scrolling branch.
		mIsScrolling = false;
		SetUrl(url,false);
	}
	// 设置图片可以回收
	public void SetRecyclable(boolean val)
	{
		mRecyclable = val;
	}
	
	// 设置图片可以回收的Url
	public void SetRecyclableUrl(String url,boolean recyclable)
	{
		mRecyclable = recyclable;
		SetUrl(url,false);
	}
	
	// 设置图片可以回收的Url
	public void SetRecyclableUrl(String url,boolean recyclable,boolean is_refresh)
	{
		mRecyclable = recyclable;
		SetUrl(url,is_refresh);
	}
	
	public void SetRecyclableUrl(String url) {
		mRecyclable = true;
		SetUrl(url,false);
	}
	
	/**
	 * With the placeholder still shown, this tries the cache and otherwise starts a non-refresh
	 * load for the stored mUrl; with a loaded image already shown, it does nothing.
	 */
	public void StopScroll()
	{
		mIsScrolling = false;
		if(mIsDefault)
		{
			if (BitmapCache.getInstance().DrawCacheImage(this, mUrl)) {
				return;
			}
		}
		else
		{
			return;
		}
		BitmapCache.getInstance().SetImage(this, mUrl, false);
	}
	
	public void SetScrollUrl(String url, boolean is_scrolling)
	{
		// With is_scrolling true, SetUrl only records the url and keeps the placeholder; a later
		// StopScroll loads it.
		mIsScrolling = is_scrolling;
		SetUrl(url,false);
	}
	
	public void SetUrl(String url, boolean is_scrolling, boolean is_recycle)
	{
		mIsScrolling = is_scrolling;
		mRecyclable = is_recycle;
		SetUrl(url,false);
	}

	// 设置Url
	public void SetUrl(String url, boolean is_refresh)
	{
		// Trimming makes an all-blank url count as empty, which clears mUrl and shows the
		// placeholder.
		if(url != null) url = url.trim();
		if(TextUtils.isEmpty(url))
		{
			mUrl = "";
			Restore();
			return;
		}
		if(!is_refresh)
		{
			if(url == null)
			{
				if(mUrl == null)
				{
					Restore();
					if(mOnProgressListener != null)
					{
						mOnProgressListener.OnSuccess(this);
					}
					return;
				}
				mUrl = "";
				Restore();
				return;
			}
			else if(mUrl != null && mUrl.equals(url) && mBitmap != null && !mBitmap.isRecycled())
			{
				if(mOnProgressListener != null)
				{
					mOnProgressListener.OnSuccess(this);
				}
				return;
			}
			else
			{
				// The cancel runs only when the url changes, so repeating the url that is in
				// flight keeps its request.
				if(!url.equals(mUrl))
				{
					HttpRequestAsyncTaskQueue.getInstance().CancelTask(this);
					Restore();
				}
				mUrl = url;
			}

			// mUrl is already updated at this point, so StopScroll can later load the url this
			// call skipped.
			if(mIsScrolling)
			{
				HttpRequestAsyncTaskQueue.getInstance().CancelTask(this);
				Restore();
				return;
			}
			else
			{
				// A cache hit draws immediately and ends here; on a miss the placeholder is shown
				// while SetImage loads.
				if(BitmapCache.getInstance().DrawCacheImage(this, mUrl))
				{
					return;
				}
				Restore();
			}
		}
		else
		{
			// A refresh skips both the same-url shortcut and the cache check.
			if(!url.equals(mUrl))
			{
				HttpRequestAsyncTaskQueue.getInstance().CancelTask(this);
				Restore();
			}
			mUrl = url;
		}
		BitmapCache.getInstance().SetImage(this,mUrl,is_refresh);
	}
	
	public void UpdateBitmap(final Bitmap bitmap)
	{
		// The new bitmap is shown before the old one is released, so the view never draws a
		// recycled bitmap.
		this.setImageBitmap(bitmap);
		// For a recyclable view, the old bitmap is recycled at once when ReduceUseCount returns 0
		// or less, and otherwise kept in the set. A non-recyclable view always keeps it in the set
		// for Recycle.
		if(mRecyclable && mBitmap != null && !mBitmap.isRecycled())
		{
			// 引用计数器已减为零
			int use_count = BitmapCache.getInstance().ReduceUseCount(mBitmap);
			if(use_count <= 0)
			{
				mRecycleBitmapHashSet.remove(mBitmap);
				mBitmap.recycle();
				mBitmap = null;
			}
			else if(mBitmap != null)
			{
				mRecycleBitmapHashSet.add(mBitmap);
			}
		}
		else if(mBitmap != null)
		{
			mRecycleBitmapHashSet.add(mBitmap);
		}
		mBitmap = bitmap;
		
		// Marking the image as loaded lets Restore swap back later and makes onDraw check this
		// bitmap.
		mIsDefault = false;
		if(mOnProgressListener != null)
		{
			mOnProgressListener.OnSuccess(this);
		}
	}

	public void Recycle() {
		Recycle(false);
	}
	
	public void Recycle(boolean is_forced)
	{
		// The image is cleared first so the view holds no reference to bitmaps recycled below.
		this.setImageBitmap(null);
		// With is_forced, each bitmap is recycled whatever ReduceUseCount returns.
		int use_count = BitmapCache.getInstance().ReduceUseCount(mBitmap,is_forced);
		if((use_count <= 0 || is_forced) && mBitmap != null && !mBitmap.isRecycled())
		{
			mBitmap.recycle();
			mBitmap = null;
		}
		use_count = BitmapCache.getInstance().ReduceUseCount(mSrcBitmap,is_forced);
		if((use_count <= 0 || is_forced) && mSrcBitmap != null && !mSrcBitmap.isRecycled())
		{
			mSrcBitmap.recycle();
			mSrcBitmap = null;
		}
		// Entries stay in the set after recycling; the isRecycled check skips them on later calls,
		// so their count is not reduced twice.
		Iterator<Bitmap> it=mRecycleBitmapHashSet.iterator();
		while(it.hasNext())
		{
			Bitmap bitmap=it.next();
			if(bitmap != null && !bitmap.isRecycled())
			{
				use_count = BitmapCache.getInstance().ReduceUseCount(bitmap,is_forced);
				if(use_count <= 0 || is_forced)
				{
					bitmap.recycle();
					bitmap = null;
				}
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		// If the image was loaded but its bitmap has since been recycled, this reloads mUrl
		// instead of drawing. With mUrl unchanged and mBitmap gone, SetUrl skips the cancel and
		// goes on to the cache or a new load.
		if(!mIsDefault && (mBitmap == null || mBitmap.isRecycled()))
		{
			SetUrl(mUrl);
			return;
		}
		try
		{
			// A drawing failure, such as one from a recycled bitmap, is printed rather than
			// allowed to end the draw pass.
			super.onDraw(canvas);
		}
		catch (Exception e)
		{
			// 图片已经被回收，不再处理中。
			e.printStackTrace();
		}
		
	}
}
