/*
 * Serves ads supplied by the layout's manager. handle() schedules FetchMogoRunnable on the
 * layout's scheduler, which looks up the Mogo for the ration's nid and, if one exists, posts
 * DisplayMogoRunnable to the layout's handler so that displayMogo() builds the views there. Type 1
 * shows the image centred, and type 2 builds a strip with a gradient, the image and the
 * description text. A missing image or an unknown type rotates at once, while a shown ad resets
 * rollover and schedules the next rotation. The mogo field is shared by the fetch, the display and
 * click(), which opens mogo.link.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvelin.AlveLinLayout;
import com.alvelin.obj.Mogo;
import com.alvelin.obj.Ration;
import com.alvelin.util.AlveLinUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class MogoAdapter extends AlveLinAdapter {
	/**
	 * Set by FetchMogoRunnable before the display is posted, then read by displayMogo and click;
	 * after a display it keeps its link but its image is cleared.
	 */
	private Mogo mogo;

	public MogoAdapter(AlveLinLayout alveLinLayout, Ration ration) {
		super(alveLinLayout, ration);
	}
	
	@Override
	public void handle() {
		// The layout is held through a reference that can come back null; in that case nothing is
		// scheduled.
		final AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if(alveLinLayout == null) return;
		// A delay of zero runs the lookup as soon as a scheduler thread is free, away from the
		// thread that called handle.
		alveLinLayout.scheduler.schedule(new FetchMogoRunnable(this),
				0, TimeUnit.SECONDS);
	}

	/**
	 * Creates views, so it is reached only through DisplayMogoRunnable, which FetchMogoRunnable
	 * posts after mogo was set non-null.
	 */
	public void displayMogo() {
		final AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if(alveLinLayout == null) return;
		
		final Activity activity = alveLinLayout.activityReference.get();
		if(activity == null) return;
		
		// Served branches break out to the cleanup below the switch; failing branches return
		// early, so rollover is reset only when something was pushed.
		switch (mogo.type) {
		case 1:
			Log.d("AdsMOGO SDK", "Serving Mogo type: banner");
			RelativeLayout bannerLayout = new RelativeLayout(activity);
			if (mogo.image == null) {
				// Cannot serve an image-based ad without an image!
				alveLinLayout.rotateThreadedNow();
				return;
			}
			
			ImageView bannerImageView = new ImageView(activity);
			bannerImageView.setImageDrawable(mogo.image);
			
			RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(
				    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			bannerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			bannerLayout.addView(bannerImageView, bannerParams);

			alveLinLayout.pushSubView(bannerLayout,27);
			break;
		case 2:
			Log.d("AdsMOGO SDK", "Serving Mogo type: icon");
			RelativeLayout icoLayout = new RelativeLayout(activity);
			if (mogo.image == null) {
				// Cannot serve an image-based ad without an image!
				alveLinLayout.rotateThreadedNow();
				return;
			}
			
			// Size and margins are given in dip and converted to pixels with the activity's
			// density through AlveLinUtil; the int casts below drop any fraction.
			double density = AlveLinUtil.getDensity(activity);
			double dip320 = 320;
			double dip50 = 50;
			double dip4 = 4;
			double dip6 = 6;
			// Get pixel equivalents of ad size and margins
			double px320 = AlveLinUtil.convertToScreenPixels(dip320, density);
			double px50 = AlveLinUtil.convertToScreenPixels(dip50, density);
			double px4 = AlveLinUtil.convertToScreenPixels(dip4, density);
			double px6 = AlveLinUtil.convertToScreenPixels(dip6, density);

			// Fixes the strip at the converted 320 by 50 dip box.
			icoLayout.setLayoutParams(new FrameLayout.LayoutParams((int)px320, (int)px50));
			
			// Draw the gradient strip
			ImageView gradientImageView = new ImageView(activity);
			
			int gradientRGB = Color.rgb(alveLinLayout.extra.bgRed, alveLinLayout.extra.bgGreen, alveLinLayout.extra.bgBlue);
			
			// Add the gradient above the background
			int gradientIntArray[] = { 0xffffffff, gradientRGB, gradientRGB, gradientRGB };
			// The four colours are spaced evenly, so the strip fades from opaque white at the top
			// to the background colour by one third of its height and stays that colour below.
			GradientDrawable gradientDrawable = 
				new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
						gradientIntArray);
			gradientImageView.setBackgroundDrawable(gradientDrawable);

			RelativeLayout.LayoutParams gradientLayoutParams =
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			// Added first so that it lies beneath the image and the text, because RelativeLayout
			// draws children in the order they were added.
			icoLayout.addView(gradientImageView, gradientLayoutParams);
		    
			// Draw the image
			ImageView adImageView = new ImageView(activity);
			adImageView.setImageDrawable(mogo.image);
			adImageView.setId(10); // Just needed for below
			// Gives 4 dip of space to the left of the image and 6 dip to its right.
			adImageView.setPadding((int)px4, 0, (int)px6, 0);
			adImageView.setScaleType(ImageView.ScaleType.CENTER);
			
			RelativeLayout.LayoutParams imageLayoutParams =
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);
			// The image sits at the left at full height; the text is placed relative to it through
			// id 10.
			icoLayout.addView(adImageView, imageLayoutParams);
			
			
			
			ImageView adFrameImageView = new ImageView(activity);
			// The stream is opened from the classpath and is closed only after the strip has been
			// pushed.
			InputStream ins = this.getClass().getResourceAsStream("/com/alvelin/assets/ad_frame.gif");
			
			Drawable bd = new BitmapDrawable(ins);
			// The frame image is not shown
			bd = null;
			
			adFrameImageView.setImageDrawable(bd);
			adFrameImageView.setPadding((int)px4, 0, (int)px6, 0);
			adFrameImageView.setScaleType(ImageView.ScaleType.CENTER);
			
			RelativeLayout.LayoutParams adFrameLayoutParams =
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);
			// Uses the same padding and params as the image, so this view lies over it.
			icoLayout.addView(adFrameImageView, adFrameLayoutParams);
			
			TextView descriptionTextView = new TextView(activity);
			// The default text is written back into mogo, so any later use of this Mogo sees it
			// too.
			try {
				if(mogo.description == null){
					mogo.description = "Haven't description!";
				}
			} catch (Exception e) {
				mogo.description = "Haven't description!";
			}
			descriptionTextView.setText(mogo.description);
		    descriptionTextView.setTypeface(Typeface.DEFAULT_BOLD, 1);
		    descriptionTextView.setTextColor(Color.rgb(alveLinLayout.extra.fgRed,
		    		alveLinLayout.extra.fgGreen, alveLinLayout.extra.fgBlue));
		
		    RelativeLayout.LayoutParams textLayoutParams =
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		    // RIGHT_OF keeps the text clear of the image, and the gravity below centres the bold
		    // text vertically within the full height.
		    textLayoutParams.addRule(RelativeLayout.RIGHT_OF, adImageView.getId());
		    textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		    textLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		    textLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		    textLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		    descriptionTextView.setGravity(0x10);
			icoLayout.addView(descriptionTextView, textLayoutParams);
			alveLinLayout.pushSubView(icoLayout,27);
			
			try {
				ins.close();
			} catch (IOException e) {
				Log.e("AdsMOGO SDK", e.toString());
			}
			
			break;
		default:
			// Any type other than 1 or 2 is skipped and the next ad is fetched straight away.
			Log.w("AdsMOGO SDK", "Unknown mogo type!");
			alveLinLayout.rotateThreadedNow();
			return;
		}

		// Set this to null for garbage collection
		mogo.image = null;
		// A success resets the rollover state before the next rotation is scheduled with the
		// layout's delay.
		alveLinLayout.alveLinManager.resetRollover();
		alveLinLayout.rotateThreadedDelayed();
	}

	/**
	 * Runs on the scheduler thread and holds the adapter strongly until it finishes.
	 */
	private static class FetchMogoRunnable implements Runnable {
		private MogoAdapter mogoAdapter;
		public FetchMogoRunnable(MogoAdapter mogoAdapter) {
			this.mogoAdapter = mogoAdapter;
		}
		@Override
		public void run() {
			AlveLinLayout alveLinLayout = mogoAdapter.alveLinLayoutReference.get();
			if(alveLinLayout == null) return;
			
			// A null result means no Mogo exists for this nid, so the layout rolls over to the
			// next ration instead of displaying.
			mogoAdapter.mogo = alveLinLayout.alveLinManager.getMogo(mogoAdapter.ration.nid);
			if (mogoAdapter.mogo == null) {
				alveLinLayout.rollover();
				return;
			}
			// Hands the view building to the thread of the layout's handler.
			alveLinLayout.handler.post(new DisplayMogoRunnable(mogoAdapter));
		}
	}

	private static class DisplayMogoRunnable implements Runnable {
		private MogoAdapter mogoAdapter;
		public DisplayMogoRunnable(MogoAdapter mogoAdapter) {
			this.mogoAdapter = mogoAdapter;
		}
		@Override
		public void run() {
			mogoAdapter.displayMogo();
		}
	}
	
	@Override
	public void finish() {
		Log.d("AdsMOGO SDK", "Mogo Finished");
	}
	
	@Override
	public void click() {
		// Clicks before a Mogo with a link has been fetched are only logged.
		if (mogo == null || mogo.link == null) {
			Log.w("AdsMOGO SDK", "In onInterceptTouchEvent(), but mogo or mogo.link is null");
			return;
		}
		
		final AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		// The click is counted before the link is opened.
		alveLinLayout.countClick();
		
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mogo.link));
		// NEW_TASK is needed because the activity is started from the layout's context instead of
		// from an Activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		alveLinLayout.getContext().startActivity(i);
	}
}
