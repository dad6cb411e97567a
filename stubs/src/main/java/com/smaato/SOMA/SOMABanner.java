package com.smaato.SOMA;

import android.content.Context;
import android.graphics.Color;

import standin.Placeholder;

/**
 * Stand-in for the Smaato SOMA SDK (an ad service, not rebuilt): a banner placeholder with the
 * publisher and ad space ids, the media type and the targeting it was given; asked for a banner it
 * answers on the main looper, an ad for both ids, a failure when either is 0 (no id).
 */
public class SOMABanner extends Placeholder {

	/** The banner's animation. */
	public enum AnimationType {
		RANDOM_ANIMATION
	}

	private int publisherId;
	private int adSpaceId;
	private AdDownloader.MediaType mediaType;
	private String gender = "";
	private int age;
	private AdListener listener;

	public SOMABanner(Context context) {
		super(context, "Smaato", Color.rgb(0xb7, 0x1c, 0x1c));
	}

	public void setPublisherId(int id) {
		publisherId = id;
	}

	public void setAdSpaceId(int id) {
		adSpaceId = id;
	}

	public void setMediaType(AdDownloader.MediaType type) {
		mediaType = type;
	}

	public void setAutoRefresh(boolean autoRefresh) {
	}

	public void setAnimationType(AnimationType type) {
	}

	/** The placeholder keeps its own colours. */
	public void setFontColor(int color) {
	}

	/** The placeholder keeps its own colours. */
	public void setSOMABackgroundColor(int color) {
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public void addAdListener(AdListener adListener) {
		listener = adListener;
	}

	public void asyncLoadNewBanner() {
		final boolean ids = publisherId != 0 && adSpaceId != 0;
		show(publisherId + "/" + adSpaceId + " " + mediaType + (gender.isEmpty() ? "" : " " + gender) + (age > 0 ? " age " + age : ""));
		Placeholder.answer(new Runnable() {
			public void run() {
				if (ids) {
					listener.onReceiveAd(new AdDownloader(), new SOMAReceivedBanner());
				} else {
					listener.onFailedToReceiveAd(new AdDownloader(), new ErrorCode());
				}
			}
		});
	}
}
