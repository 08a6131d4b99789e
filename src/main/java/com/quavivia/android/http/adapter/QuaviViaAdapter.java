/*
 * Base list adapter that tracks image views to recycle later and holds a scrolling flag. The
 * BaseAdapter overrides are placeholders that report no rows, so a subclass supplies the data.
 */
package com.quavivia.android.http.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alvotor.ui.MaskImageView;

import java.util.HashSet;
import java.util.Iterator;

public class QuaviViaAdapter extends BaseAdapter {

	public boolean mIsScrolling = false;
	public HashSet<MaskImageView> mRecycleMaskImageViewHashSet = new HashSet<MaskImageView>();

	/**
	 * Null is ignored; the view is marked recyclable, and the set keeps each view once.
	 */
	public void AddRecycleMaskImageView(MaskImageView miv){
		if(miv != null){
			miv.SetRecyclable(true);
			mRecycleMaskImageViewHashSet.add(miv);
		}
	}

	public void RecycleMaskImageView(){
		RecycleMaskImageView(false);
	}
	/**
	 * Recycles every tracked view with isForce passed through, then empties the set; the
	 * no-argument form passes false.
	 */
	public void RecycleMaskImageView(boolean isForce){
		Iterator<MaskImageView> i = mRecycleMaskImageViewHashSet.iterator();
		while(i.hasNext()){
			MaskImageView miv = i.next();
			if(miv != null){
				miv.Recycle(isForce);
			}
		}
		mRecycleMaskImageViewHashSet.clear();
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	/**
	 * 设置是否为滚动状态
	 * @param isScrolling
	 */
	public void SetIsScrolling(boolean isScrolling){
		mIsScrolling = isScrolling;
	}
}
