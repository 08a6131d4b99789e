/*
 * Wraps a MaskImageView and a centred, indeterminate 30 dp spinner overlay in one RelativeLayout;
 * both constructors build them through instantiate. SetUrl shows the overlay for a non-blank url
 * and hands the url to the image. The progress listener registered in instantiate hides the
 * overlay again when the image reports success. The XML constructor reads scaleType, src and url
 * from attributes without a namespace before building the children; the String constructor keeps
 * the CENTER_INSIDE default and no src.
 */
package com.alvotor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.quavivia.android.http.common.SystemUtil;
import com.quavivia.android.http.listener.OnProgressListener;
import com.qyx.android.http.R;

// 带进度条的ImageView
public class LoaderImageView extends RelativeLayout
{
	private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_INSIDE;
	private MaskImageView mImage;
	private RelativeLayout mSpinnerRL;
	private ProgressBar mSpinner;
	private int mSrc;
	
	public MaskImageView GetImageView() {
		return mImage;
	}
	
	public LoaderImageView(Context context, AttributeSet attrSet)
	{
		super(context, attrSet);
		String url = attrSet.getAttributeValue(null, "url");
		if(attrSet.getAttributeValue(null, "scaleType") != null)
		{
			// valueOf needs the exact enum constant name, such as CENTER_CROP; any other text
			// throws IllegalArgumentException and the view fails to inflate.
			scaleType = ImageView.ScaleType.valueOf(attrSet.getAttributeValue(null, "scaleType"));
		}
		// This must be read before instantiate, which passes mSrc to SetSrc; a missing attribute
		// gives 0, so SetSrc sets no placeholder.
		mSrc =attrSet.getAttributeResourceValue(null, "src", 0);
		instantiate(context,url);
	}
	// 构造函数
	public LoaderImageView(Context context, String url)
	{
		super(context);
		instantiate(context,url);
	}
	
	public void Restore()
	{
		mImage.Restore();
	}

	// 设置Url
	public void SetUrl(String url)
	{
		// Only the OnSuccess callback below hides the spinner again. OnProgress and OnFail leave
		// it as it is. A blank url loads nothing, so it shows no spinner.
		mSpinnerRL.setVisibility(url == null || url.trim().length() == 0 ? View.GONE : View.VISIBLE);
		mImage.SetUrl(url,false);
	}

	private void instantiate(Context context,String url)
	{
		this.setGravity(Gravity.CENTER);
		mImage = new MaskImageView(context);
		mImage.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
		mImage.setScaleType(scaleType);
		mImage.SetSrc(mSrc);
		mSpinnerRL = new RelativeLayout(context);
		mSpinnerRL.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));
		mSpinnerRL.setGravity(Gravity.CENTER);

		mSpinner = new ProgressBar(context);
		mSpinner.setLayoutParams(new RelativeLayout.LayoutParams(
				SystemUtil.Dip2Px(30.0F),
				SystemUtil.Dip2Px(30.0F)));
		mSpinner.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress_rorate_loading));
		mSpinner.setIndeterminate(true);

		mSpinnerRL.addView(mSpinner);
		mSpinnerRL.setVisibility(View.GONE);

		// The overlay is added after the image, so it draws on top of it.
		this.addView(mImage);
		this.addView(mSpinnerRL);

		// MaskImageView keeps one listener, so a later OnProgress call on the inner image would
		// replace this one and the overlay would no longer hide.
		mImage.OnProgress(new OnProgressListener()
		{
			@Override
			public void OnProgress(long file_size, long download_size)
			{

			}

			@Override
			public void OnSuccess(View view)
			{
				mSpinnerRL.setVisibility(View.GONE);
			}

			@Override
			public void OnFail(String msg)
			{
			
			}
		});
		
		// A null url skips SetUrl, leaving the overlay hidden and the image on its src
		// placeholder.
		if(url != null)
		{
			this.SetUrl(url);
		}
	}
}
