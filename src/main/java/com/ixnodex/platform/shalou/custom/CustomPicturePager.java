/*
 * Shows a full-screen swipeable gallery. setPicture takes parallel lists of image URLs and
 * descriptions, builds one page per URL, starts an asynchronous load for each page and binds the
 * pages to a CustomViewPager. A page-change listener updates the counter and description text in
 * the footer while the user swipes. The back button finishes the hosting Activity, so this view
 * must live in an Activity context.
 */
package com.ixnodex.platform.shalou.custom;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnodex.platform.shalou.R;

import java.util.ArrayList;

public class CustomPicturePager extends RelativeLayout {
	private Context context;
	
	private CustomViewPager customViewPager;
	
	/**
	 * These lists are parallel: the description at index i belongs to the image at index i, and
	 * listViews holds the page built for it.
	 */
	private ArrayList<String> listImgUrl;
	private ArrayList<String> listImgDes;
	private ArrayList<View> listViews;
	
	private LayoutInflater layoutInflater;
	
	private int pictureSize;
	
	public LinearLayout lyt_header;
	
	private Button btnBack;
	
	public LinearLayout lyt_footer;
	private TextView txtPictureNum;
	private TextView txtDescription;
	
	public CustomPicturePager(Context context) {
		super(context);
		this.context = context;
		initView();
	}
	
	public CustomPicturePager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}
	
	public CustomPicturePager(Context context, AttributeSet attrs,int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		initView();
	}

	private void initView() {
		this.layoutInflater = LayoutInflater.from(this.context);
		// Inflated into this layout with attachToRoot, so the header, footer and back button are
		// found on this view itself.
		this.layoutInflater.inflate(R.layout.custom_picture_pager, this, true);
		
		this.lyt_header = findViewById(R.id.lyt_header);
		
		this.btnBack = findViewById(R.id.btnBack);
		
		this.lyt_footer = findViewById(R.id.lyt_footer);
		
		this.txtPictureNum = findViewById(R.id.txtPictureNum);
		this.txtDescription = findViewById(R.id.txtDescription);
		
		// The cast throws ClassCastException if the context is not an Activity.
		this.btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) context).finish();
			}
		});
	}
	
	public void setPicture(ArrayList<String> imgUrl, ArrayList<String> imgDes) {
		this.listImgUrl = imgUrl;
		this.listImgDes = imgDes;
		// imgDes must have at least as many entries as imgUrl, because the scroll listener reads a
		// description for every page index.
		this.pictureSize = imgUrl.size();
		
		this.listViews = new ArrayList<View>();
		
		this.customViewPager = findViewById(R.id.viewPager_picture);
		
		// Each page gets its own loading and error layouts, which are passed to its load task
		// together with the picture view.
		for (int i = 0; i < this.pictureSize; i++) {
			View view = this.layoutInflater.inflate(R.layout.custom_picture_pager_view, null);
			CustomPictureView customPictureView = view.findViewById(R.id.customPictureView);
			LinearLayout lyt_load_error = view.findViewById(R.id.lyt_load_error);
			LinearLayout lyt_loading = view.findViewById(R.id.lyt_loading);
			
			GetImageAsyncTask getImageAsyncTask = new GetImageAsyncTask(customPictureView, lyt_load_error, lyt_loading);
			getImageAsyncTask.execute(this.listImgUrl.get(i));
			
			this.listViews.add(view);
		}
		
		// Allowing as many off-screen pages as there are pictures keeps every page attached, so
		// pages are not removed and added again while swiping.
		this.customViewPager.setOffscreenPageLimit(this.pictureSize);
		this.customViewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pictureSize;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			// Pages are all built in setPicture; the adapter only adds and removes those same view
			// objects, so isViewFromObject can compare by identity.
			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(listViews.get(position), 0);
				return listViews.get(position);
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(listViews.get(position));
			}
		});
		
		this.customViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				CustomPictureView customPictureView  = listViews.get(position).findViewById(R.id.customPictureView);
				customPictureView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
			
			// position is the leftmost visible page, so the counter shows it plus one over the
			// total; for position 2 of 5 pictures it reads 3/5.
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				String description = listImgDes.get(position);
				txtPictureNum.setText((position + 1) + "/" + pictureSize);
				if (!description.isEmpty()) {
					txtDescription.setText(description);
				}
			}
		});
		
		this.customViewPager.setCurrentItem(0, true);
	}
}
