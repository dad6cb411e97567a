/*
 * Connects an ad SDK's banner to the layout. handle() sets the SDK's global key and test flag,
 * then, for any ad type other than 6 and 7, adds a banner view and listens for its result. A
 * received ad resets rollover, posts the view and schedules rotation; a failure rolls over; clicks
 * and dismissals are only logged.
 */
package com.alvelin.adapters;

import android.app.Activity;
import android.util.Log;

import com.alvelin.AlveLinLayout;
import com.alvelin.obj.Ration;
import com.mt.airad.AirAD;

public class AirAdAdapter extends AlveLinAdapter implements AirAD.AdListener{
	private Activity activity;
	private AirAD adView;

	public AirAdAdapter(AlveLinLayout alveLinLayout, Ration ration) {
		super(alveLinLayout, ration);
	}
	
	@Override
    public void handle() {
		AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
		if (alveLinLayout == null) {
			return;
		}

		this.activity = alveLinLayout.activityReference.get();
		if (activity == null) {
			return;
		}

		try {
			// The global parameters are set for every ad type, including 6 and 7, which make no
			// request.
			AirAD.setGlobalParameter(ration.key, ration.testmodel);
			if(alveLinLayout.getAdType()==6){

			}else if(alveLinLayout.getAdType()==7){

			}else{
				adView = new AirAD(activity);
				adView.setAdListener(this);
				alveLinLayout.addView(adView);
			}
		} catch (Exception e) {
			alveLinLayout.rollover();
		}
	}

	@Override
	public void onAdBannerClicked() {
		Log.d("AdsMOGO SDK", "AirAD onClick");
	}

	@Override
	public void onAdBannerReceive() {
		Log.d("AdsMOGO SDK", "AirAD success");
		// This adapter is removed as the listener before it reports to the layout.
		adView.setAdListener(null);
		
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			alveLinLayout.alveLinManager.resetRollover();
			alveLinLayout.handler.post(new AlveLinLayout.ViewAdRunnable(alveLinLayout, adView, 32));
			alveLinLayout.rotateThreadedDelayed();
		}
	}

	@Override
	public void onAdBannerReceiveFailed() {
		Log.d("AdsMOGO SDK", "AirAD failed");
		adView.setAdListener(null);
		
		if (!activity.isFinishing()) {
			AlveLinLayout alveLinLayout = alveLinLayoutReference.get();
			if (alveLinLayout == null) {
				return;
			}
			alveLinLayout.rollover();
		}
	}

	@Override
	public void onMultiAdDismiss() {
		Log.d("AdsMOGO SDK", "AirAD dismiss");
	}

	@Override
	public void finish() {
		Log.d("AdsMOGO SDK", "AirAD finish");
	}

}
