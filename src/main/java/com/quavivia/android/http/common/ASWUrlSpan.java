/*
 * A URL span that opens its link on click only when QYXLinkify.mIsLongClick is false, so a long
 * press does not also follow the link.
 */
package com.quavivia.android.http.common;

import android.os.Parcel;
import android.text.style.URLSpan;
import android.view.View;

/**
 * 扩展 URLSpan,加入长按判断
 * 
 */
class ASWUrlSpan extends URLSpan {

	public ASWUrlSpan(String url) {
		super(url);
		
	}
	
	public ASWUrlSpan(Parcel src) {
        super(src);
    }
	
	@Override
	public void onClick(View widget) {
		if (!QYXLinkify.mIsLongClick) {
			super.onClick(widget);
		}
	}
}
