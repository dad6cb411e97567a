/*
 * Serves a custom ad record in the shared ad layout. handle schedules a background fetch of a
 * PublicCustom for the ration. When one arrives, a second runnable posts displayPublicCustom to
 * the layout's handler, so the views are built there. The record's type picks one of three
 * layouts: a banner image, an icon strip with text, or a full-screen image with a close button. A
 * missing image or an unknown type moves the layout on to another ad. The fetched record stays in
 * a field, and click later reads it to open a link, start a download or show an info dialog.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvelin.AlveLinLayout;
import com.alvelin.ShowInfoDialog;
import com.alvelin.obj.PublicCustom;
import com.alvelin.obj.Ration;
import com.alvelin.util.AlveLinUtil;

import java.util.concurrent.TimeUnit;

public class PublicCustomAdapter extends AlveLinAdapter {
	/**
	 * Written by FetchPublicRunnable on the scheduler thread, then read by displayPublicCustom and
	 * click. It stays null until a fetch succeeds, which click checks first.
	 */
	private PublicCustom publicCustom;

	public PublicCustomAdapter(AlveLinLayout alveLinLayout, Ration ration) {
		super(alveLinLayout, ration);
	}
	
	@Override
	public void handle() {
		// The layout reference can return null once the layout is gone. Every entry point checks
		// this and then does nothing.
		final AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if(alveLinLayout == null) return;
		// A delay of 0 runs the fetch at once, but off the caller's thread, so getPublicCustom
		// never runs on it.
		alveLinLayout.scheduler.schedule(new FetchPublicRunnable(this),
				0, TimeUnit.SECONDS);
	}

	public void displayPublicCustom() {
		final AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if(alveLinLayout == null) return;
		
		final Activity activity = alveLinLayout.activityReference.get();
		if(activity == null) return;
		
		// Type 1 builds a banner, 2 an icon strip with description and 3 a full-screen image. Any
		// other value is logged and the layout rotates to its next ad without touching the
		// rollover state.
		switch (publicCustom.type) {
		case 1:
			Log.d("AdsMOGO SDK", "Serving custom type: banner");
			RelativeLayout bannerLayout = new RelativeLayout(activity);
			if (publicCustom.image == null) {
				// Cannot serve an image-based ad without an image!
				alveLinLayout.rollover();
				return;
			}
			
			ImageView bannerImageView = new ImageView(activity);
			bannerImageView.setImageDrawable(publicCustom.image);
			bannerImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			double density = AlveLinUtil.getDensity(activity);
			// 50 density-independent units are scaled by the screen density, e.g. 100 px at
			// density 2.0. This fixes the banner height while its width fills the parent.
			double px50 = AlveLinUtil.convertToScreenPixels(50, density);
			
			RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, (int)px50);
			bannerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			bannerLayout.addView(bannerImageView, bannerParams);

			// The finished view goes to the layout with the ration type. Only paths that reach
			// break continue to the cleanup after the switch.
			alveLinLayout.pushSubView(bannerLayout,ration.type);
			break;
		case 2:
			Log.d("AdsMOGO SDK", "Serving custom type: icon");
			RelativeLayout icoLayout = new RelativeLayout(activity);
			if (publicCustom.image == null) {
				// Cannot serve an image-based ad without an image!
				alveLinLayout.rollover();
				return;
			}
			
			double icoDensity = AlveLinUtil.getDensity(activity);
			// Get pixel equivalents of ad size and margins
			double px50Icon = AlveLinUtil.convertToScreenPixels(50, icoDensity);
			double px42Icon = AlveLinUtil.convertToScreenPixels(42, icoDensity);
			double px20Icon = AlveLinUtil.convertToScreenPixels(20, icoDensity);
			double px4Icon = AlveLinUtil.convertToScreenPixels(4, icoDensity);

			icoLayout.setLayoutParams(new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int)px50Icon));
			
			// Draw the gradient strip
			ImageView gradientImageView = new ImageView(activity);
			
			// The strip takes the layout's configured background colour. A white gradient fading
			// from alpha 100 to 0 covers its top 20 units.
			int gradientRGB = Color.rgb(alveLinLayout.extra.bgRed, alveLinLayout.extra.bgGreen, alveLinLayout.extra.bgBlue);
			
			// Add the gradient above the background
			int gradientIntArray[] = { Color.argb(100, 0xff, 0xff, 0xff), Color.argb(0, 0xff, 0xff, 0xff) };
			GradientDrawable gradientDrawable = 
				new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
						gradientIntArray);
			gradientImageView.setBackgroundDrawable(gradientDrawable);

			RelativeLayout.LayoutParams gradientLayoutParams =
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int)px20Icon);
			gradientImageView.setBackgroundDrawable(gradientDrawable);
			icoLayout.addView(gradientImageView, gradientLayoutParams);
			icoLayout.setBackgroundColor(gradientRGB);
		    
			// Draw the image
			ImageView adImageView = new ImageView(activity);
			adImageView.setImageDrawable(publicCustom.image);
			adImageView.setId(10); // Just needed for below
			
			RelativeLayout.LayoutParams imageLayoutParams =
				new RelativeLayout.LayoutParams((int)px42Icon, (int)px42Icon);
			// A 42-unit square image with a 4-unit margin on each side exactly fills the 50-unit
			// strip height (4 + 42 + 4).
			imageLayoutParams.setMargins((int)px4Icon, (int)px4Icon, (int)px4Icon, (int)px4Icon);
			icoLayout.addView(adImageView, imageLayoutParams);
			
			TextView descriptionTextView = new TextView(activity);
			try {
				// Without description text the whole icon strip is dropped and the layout rotates
				// at once, rather than showing the image alone.
				if(publicCustom.adText == null){
					alveLinLayout.rotateThreadedNow();
					return;
				}
			} catch (Exception e) {
				publicCustom.adText = "Haven't description!";
			}
			
			descriptionTextView.setText(publicCustom.adText);
		    descriptionTextView.setTypeface(Typeface.DEFAULT_BOLD, 1);
		    descriptionTextView.setTextColor(Color.rgb(alveLinLayout.extra.fgRed,
		    		alveLinLayout.extra.fgGreen, alveLinLayout.extra.fgBlue));
		    // At most two lines of 16 sp text, in the layout's configured foreground colour, fit
		    // inside the strip.
		    descriptionTextView.setMaxLines(2);
		    descriptionTextView.setTextSize(16);
		    
		
		    RelativeLayout.LayoutParams textLayoutParams =
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		    // The text is placed right of the image, found through the id set on it, and stretched
		    // to the strip's full height.
		    textLayoutParams.addRule(RelativeLayout.RIGHT_OF, adImageView.getId());
		    textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		    textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		    textLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		    textLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		    descriptionTextView.setGravity(0x10);
			icoLayout.addView(descriptionTextView, textLayoutParams);
			alveLinLayout.pushSubView(icoLayout,ration.type);
			break;
		case 3:
			Log.d("AdsMOGO SDK", "Serving custom type: full");
			// Declared final so the close button's listener can hide this layout.
			final RelativeLayout fullLayout = new RelativeLayout(activity);
			fullLayout.setBackgroundColor(Color.BLACK);
			if (publicCustom.image == null) {
				// Cannot serve an image-based ad without an image!
				alveLinLayout.rotateThreadedNow();
				return;
			}
			
			ImageView fullImageView = new ImageView(activity);
			fullImageView.setImageDrawable(publicCustom.image);
			
			RelativeLayout.LayoutParams fullParams = new RelativeLayout.LayoutParams(
				    RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			fullParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			ImageButton closeBtn = new ImageButton(activity);
			// System drawable resource used as the close button
			closeBtn.setBackgroundResource(17301533);
			fullLayout.addView(fullImageView, fullParams);
			fullLayout.addView(closeBtn);
			// Closing only sets the full-screen layout to GONE. The view stays attached to its
			// parent.
			closeBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					fullLayout.setVisibility(View.GONE);
				}
			});

			alveLinLayout.pushSubView(fullLayout,ration.type);
			break;
		default:
			Log.w("AdsMOGO SDK", "Unknown custom type!");
			alveLinLayout.rotateThreadedNow();
			return;
		}

		// Set this to null for garbage collection
		publicCustom.image = null;
		alveLinLayout.alveLinManager.resetRollover();
		alveLinLayout.rotateThreadedDelayed();
	}

	private static class FetchPublicRunnable implements Runnable {
		private PublicCustomAdapter publicCustomAdapter;
		public FetchPublicRunnable(PublicCustomAdapter publicCustomAdapter) {
			this.publicCustomAdapter = publicCustomAdapter;
		}
		@Override
		public void run() {
			AlveLinLayout alveLinLayout = publicCustomAdapter.alveLinLayoutReference.get();
			if(alveLinLayout == null) return;
			
			// Looked up by the ration's nid and type. A null result means no custom ad, so the
			// layout rolls over to its next ration.
			publicCustomAdapter.publicCustom = alveLinLayout.alveLinManager.getPublicCustom(publicCustomAdapter.ration.nid,
					publicCustomAdapter.ration.type);
			if (publicCustomAdapter.publicCustom == null) {
				alveLinLayout.rollover();
				return;
			}
			
			// Display is posted to the layout's handler because views are created and attached
			// there, not on the scheduler thread.
			alveLinLayout.handler.post(new DisplayPublicRunnable(publicCustomAdapter));
		}
	}

	private static class DisplayPublicRunnable implements Runnable {
		private PublicCustomAdapter publicCustomAdapter;
		public DisplayPublicRunnable(PublicCustomAdapter publicCustomAdapter) {
			this.publicCustomAdapter = publicCustomAdapter;
		}
		@Override
		public void run() {
			publicCustomAdapter.displayPublicCustom();
		}
	}
	
	@Override
	public void finish() {
		// Only logs. The adapter keeps nothing to release beyond the fetched record.
		Log.d("AdsMOGO SDK", "Ad Finished");
	}
	
	@Override
	public void click() {
		// Covers a click that arrives before the fetch has finished, or an ad that has no link.
		if (publicCustom == null || publicCustom.link == null) {
			Log.w("AdsMOGO SDK", "In onInterceptTouchEvent(), but custom.link is null");
			return;
		}
		
		final AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		Context context = alveLinLayout.activityReference.get();		
		
		// Any linkType other than 2 follows these steps: notify the listener, count the click,
		// open the link with ACTION_VIEW in a new task.
		if(publicCustom.linkType != 2){
			if(alveLinLayout.alveLinListener != null)
				alveLinLayout.alveLinListener.onClickAd();
			alveLinLayout.countExClick(alveLinLayout.activeRation.type,publicCustom.cid, 1, 0, 0);
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(publicCustom.link));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}else{
			// isH is true only in landscape. Any other orientation value leaves it false. It is
			// passed to the dialog as its last argument.
			boolean isH = false;
    		int ori = context.getResources().getConfiguration().orientation;
    		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
    			isH = true;
    		} else if (ori == Configuration.ORIENTATION_PORTRAIT) {
    			isH = false;
    		}
    		if(alveLinLayout.alveLinListener != null)
				alveLinLayout.alveLinListener.onClickAd();
    		// launchType 2 hands the link and app name to the layout's download. Any other value
    		// shows a dialog with the app icon, name, description, images and link.
    		if(publicCustom.launchType == 2){
    			alveLinLayout.downloadAPK(alveLinLayout.activeRation.type, publicCustom.cid,publicCustom.link,publicCustom.appName);
    		}else{
    			ShowInfoDialog showInfoDialog;
    			// For ration type 9 the dialog gets the active ration's nid; for every other type
    			// it gets the ad's cid.
    			if(alveLinLayout.activeRation.type == 9){
    				showInfoDialog = new ShowInfoDialog(alveLinLayout.activeRation.type,alveLinLayout.activeRation.nid,
    						alveLinLayout,context,
    						publicCustom.appIcon,publicCustom.appName,publicCustom.appDes,
    						publicCustom.imageUrlList,publicCustom.link,isH);
    			}else{
    				showInfoDialog = new ShowInfoDialog(alveLinLayout.activeRation.type,publicCustom.cid,
    						alveLinLayout,context,
    						publicCustom.appIcon,publicCustom.appName,publicCustom.appDes,
    						publicCustom.imageUrlList,publicCustom.link,isH);
    			}
    			
    			showInfoDialog.show();
    		}
		}
	}
}
