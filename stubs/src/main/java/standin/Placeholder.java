package standin;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in shared by the ad networks' SDK stand-ins: a plain solid placeholder that shows the
 * network's name and what the adapter handed it. No network's SDK is rebuilt here.
 */
public class Placeholder extends FrameLayout {

	private final TextView label;
	private final String network;
	private boolean attached;

	public Placeholder(Context context, String network, int color) {
		super(context);
		this.network = network;
		setBackgroundColor(color);
		label = new TextView(context);
		label.setTextColor(Color.WHITE);
		label.setGravity(Gravity.CENTER);
		addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		show("");
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!attached) {
			attached = true;
			onFirstAttach();
		}
	}

	/** Called when the view first goes into a window: where an SDK that has no load call answers. */
	protected void onFirstAttach() {
	}

	/** Shows the network's name and the given details. */
	public void show(String details) {
		label.setText((network + " " + details).trim());
	}

	public void setTextColor(int color) {
		label.setTextColor(color);
	}

	public String text() {
		return label.getText().toString();
	}

	public static boolean isEmpty(String key) {
		return key == null || key.length() == 0;
	}

	/** Answers on the main looper, as the SDKs call their listeners. */
	public static void answer(Runnable callback) {
		new Handler(Looper.getMainLooper()).post(callback);
	}
}
