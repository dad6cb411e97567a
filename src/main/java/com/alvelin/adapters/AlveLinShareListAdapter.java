/*
 * Lists, as rows of an AdapterView, every installed activity that can take an ad link. The rows
 * come first from apps accepting a plain-text ACTION_SEND with the link as text, then from apps
 * handling ACTION_VIEW on the link. All rows are built once in the constructor. Each row stores an
 * explicit Intent for its activity as its tag and starts it on click. A null context or link
 * yields no rows, and getCount() then returns 0.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvelin.util.AlveLinUtil;

import java.util.ArrayList;
import java.util.List;

public class AlveLinShareListAdapter extends BaseAdapter {
	
	private static final int SHARE_MODEL_EMAIL		=  0x200;
	private static final int SHARE_MODEL_BROWSER	=  0x201;
	
	private Context context;		
	/**
	 * Prebuilt rows in display order; null when the constructor's inputs are incomplete.
	 */
	private ArrayList<LinearLayout> layoutList;		
	private String adLink;
	private PackageManager packageManager;
	private List<ResolveInfo> packList;
	
	public AlveLinShareListAdapter(Context context, String adLink) {
		this.context = context;
		this.adLink = adLink;
		// A null context leaves this null, which makes getAllShareApp() return null.
		this.packageManager = this.context == null ? null : this.context
				.getPackageManager();
		layoutList = getAllShareApp();
	}
	
	/**
	 * Queries the package manager twice and makes one row per resolved activity. Share handlers
	 * come first, then view handlers, so an app found by both queries appears twice.
	 */
	private ArrayList<LinearLayout> getAllShareApp() {
		if(context == null || adLink == null|| packageManager == null) {
			return null;
		}
		ArrayList<LinearLayout> layoutList = new ArrayList<LinearLayout>();
		Intent intent = new Intent();   
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("text/plain");   
		intent.putExtra(Intent.EXTRA_SUBJECT, "");   
		intent.putExtra(Intent.EXTRA_TEXT, adLink);  
		
		packList = packageManager.queryIntentActivities(intent, 0);
		
		for (ResolveInfo re : packList){
			// Each row gets a clone because getViewByResolveInfo sets the class name on the Intent
			// it receives; sharing one Intent would make every row launch the last activity set.
			LinearLayout linearLayout = getViewByResolveInfo(re,(Intent)intent.clone(), SHARE_MODEL_EMAIL);
		
			if(linearLayout == null) {
				continue;
			}
			layoutList.add(linearLayout);			
		}
		
		intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adLink));
		
		packList = packageManager.queryIntentActivities(intent, 0);
		
		for(ResolveInfo re : packList) {
			// A new VIEW Intent per row for the same reason as the clone above.
			LinearLayout linearLayout = getViewByResolveInfo(re, new Intent(Intent.ACTION_VIEW, Uri.parse(adLink)), SHARE_MODEL_BROWSER);
			if(linearLayout == null) {
				continue;
			}
			layoutList.add(linearLayout);			
		}
		
		return layoutList;		
	}
	
	@Override
	public int getCount() {
		return layoutList == null ? 0 : layoutList.size();
	}
	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the row.
		return position;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Returns the prebuilt row and ignores convertView; the position must be below getCount().
		return layoutList.get(position);		
	}
	
	/**
	 * Turns the Intent passed in into an explicit one for the resolved activity, then builds a
	 * horizontal row of icon and label. The context must be an Activity, because it is cast for
	 * the density lookup.
	 */
	private LinearLayout getViewByResolveInfo(ResolveInfo re, Intent intent, int model) {
		intent.setClassName(re.activityInfo.packageName, re.activityInfo.name);      
		double density = AlveLinUtil.getDensity((Activity)context);
		// Icon size and text height are given as 40 and 25 and converted using the screen density.
		double imgSize = AlveLinUtil.convertToScreenPixels(40, density);
		double txtHeight = AlveLinUtil.convertToScreenPixels(25, density);
		
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		ImageView imageView = new ImageView(context);
		Drawable icon = re.loadIcon(packageManager); 
		imageView.setImageDrawable(icon);
		LinearLayout.LayoutParams layparams = new LinearLayout.LayoutParams((int)imgSize, (int)imgSize);
		layparams.gravity = Gravity.CENTER_VERTICAL;
		linearLayout.addView(imageView, layparams);
		
		TextView textView = new TextView(context);
		textView.setText(re.loadLabel(packageManager));
		textView.setTextSize(15.0f);
		textView.setSingleLine(true);
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		textView.setGravity(Gravity.CENTER_VERTICAL);
		layparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)txtHeight);
		layparams.gravity = Gravity.CENTER_VERTICAL;
		linearLayout.addView(textView, layparams);
		
		linearLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
		// The explicit Intent travels with the row as its tag, and the click listener reads it
		// back.
		linearLayout.setTag(intent);		
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity((Intent)v.getTag()); 
			}
		});
		
		return linearLayout;
	}

}
