/*
 * Builds a single vertical screen holding a title and an AlveLinLayout, registers itself as that
 * layout's listener, and records every callback it receives. The intent extra "key" picks the
 * constructor: when it is absent the layout is built with a null AttributeSet, and when it is
 * present adType defaults to 1 and express defaults to true. Each callback goes through log, which
 * appends the event name to events and writes it to both Logcat and standard output.
 */
package com.example.alvelindemo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvelin.AlveLinLayout;
import com.alvelin.AlveLinListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The example host app: one screen with an AlveLinLayout and a listener that logs its callbacks.
 * Without extras the banner is made as from XML, its key read from the ALVELIN_KEY meta-data;
 * the extras "key", "adType" and "express" choose the other constructors.
 */
public class ExampleActivity extends Activity implements AlveLinListener {

	public static final String TAG = "AlveLinDemo";

	public AlveLinLayout layout;
	/**
	 * Wrapped with Collections.synchronizedList so that add can be called from any thread; code
	 * that iterates the list must still synchronize on it.
	 */
	public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout screen = new LinearLayout(this);
		screen.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText("AlveLin example");
		screen.addView(title);

		String key = getIntent().getStringExtra("key");
		if (key == null) {
			// The cast picks the (Context, AttributeSet) overload, so a bare null is not ambiguous
			// between the constructors.
			layout = new AlveLinLayout(this, (android.util.AttributeSet) null);
		} else {
			// Missing extras fall back to adType 1 and express true.
			layout = new AlveLinLayout(this, key, getIntent().getIntExtra("adType", 1), getIntent().getBooleanExtra("express", true));
		}
		layout.setAlveLinListener(this);
		screen.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(screen);
	}

	private void log(String event) {
		events.add(event);
		Log.i(TAG, event);
		System.out.println("[example] " + event);
	}

	public void onReceiveAd() {
		log("onReceiveAd");
	}

	public void onFailedReceiveAd() {
		log("onFailedReceiveAd");
	}

	public void onClickAd() {
		log("onClickAd");
	}

	public void onRequestAd() {
		log("onRequestAd");
	}

	public void onRealClickAd() {
		log("onRealClickAd");
	}

	public void onCloseMogoDialog() {
		log("onCloseMogoDialog");
	}
}
