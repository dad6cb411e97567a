/*
 * Builds a title-less detail dialog in code: a header with the icon and a bold name, the
 * description, four equal-width buttons, and a horizontal strip of screenshots. The strip sits
 * beside the info in landscape and below it in portrait. The buttons call back into the owning
 * AlveLinLayout to download or count a favourite, open a share list for the link, or dismiss the
 * dialog. Screenshots are fetched one at a time on a worker thread, only after show, and each is
 * posted to this dialog's Handler to be added to the strip. Dismissing the dialog by any means
 * calls closeDialog on the layout.
 */
package com.alvelin;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvelin.adapters.AlveLinShareListAdapter;
import com.alvelin.util.AlveLinUtil;

import java.util.List;

/**
 * 应用详情对话框：应用的图标、名称、简介和截图，下载、收藏、分享和关闭按钮
 */
public class ShowInfoDialog extends Dialog {

	private AlveLinLayout alveLinLayout;
	private Context context;
	private String link;
	private List<String> imageUrlList;
	private LinearLayout imageLayout;
	/**
	 * Created while the dialog is constructed, so it posts to the thread that built the dialog.
	 */
	private final Handler handler = new Handler();

	/**
	 * @param type
	 *            广告类型
	 * @param id
	 *            计数用的广告id
	 * @param isH
	 *            横屏时为true
	 */
	public ShowInfoDialog(final int type, final String id, final AlveLinLayout alveLinLayout, Context context, Drawable appIcon, final String appName, String appDes, List<String> imageUrlList, final String link, boolean isH) {
		super(context);
		this.alveLinLayout = alveLinLayout;
		this.context = context;
		this.link = link;
		this.imageUrlList = imageUrlList;

		double density = AlveLinUtil.density;
		// Padding and icon size are given in dp and turned into pixels with the density held in
		// AlveLinUtil.
		int padding = AlveLinUtil.convertToScreenPixels(8, density);
		int iconSize = AlveLinUtil.convertToScreenPixels(48, density);

		// 图标和名称
		LinearLayout headLayout = new LinearLayout(context);
		headLayout.setOrientation(LinearLayout.HORIZONTAL);
		ImageView iconView = new ImageView(context);
		iconView.setImageDrawable(appIcon);
		headLayout.addView(iconView, new LinearLayout.LayoutParams(iconSize, iconSize));
		TextView nameView = new TextView(context);
		nameView.setText(appName);
		nameView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		nameView.setTextSize(18);
		nameView.setPadding(padding, 0, padding, 0);
		headLayout.addView(nameView);

		// 简介
		TextView desView = new TextView(context);
		desView.setText(appDes);
		desView.setPadding(0, padding, 0, padding);

		// 按钮
		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		addButton(buttonLayout, "下载", new View.OnClickListener() {
			public void onClick(View v) {
				alveLinLayout.downloadAPK(type, id, link, appName);
			}
		});
		addButton(buttonLayout, "收藏", new View.OnClickListener() {
			public void onClick(View v) {
				// The favourite button only reports a count; its flags 0, 0, 1 differ from the 1,
				// 0, 0 that PublicCustomAdapter passes for a plain click.
				alveLinLayout.countExClick(type, id, 0, 0, 1);
			}
		});
		addButton(buttonLayout, "分享", new View.OnClickListener() {
			public void onClick(View v) {
				showShareList();
			}
		});
		addButton(buttonLayout, "关闭", new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		LinearLayout infoLayout = new LinearLayout(context);
		infoLayout.setOrientation(LinearLayout.VERTICAL);
		infoLayout.addView(headLayout);
		infoLayout.addView(desView);
		infoLayout.addView(buttonLayout);

		// 截图，显示对话框后在后台下载
		HorizontalScrollView imageScrollView = new HorizontalScrollView(context);
		imageLayout = new LinearLayout(context);
		imageLayout.setOrientation(LinearLayout.HORIZONTAL);
		imageScrollView.addView(imageLayout);

		// 横屏时截图在右侧，竖屏时在下方
		LinearLayout rootLayout = new LinearLayout(context);
		rootLayout.setOrientation(isH ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		rootLayout.setPadding(padding, padding, padding, padding);
		rootLayout.addView(infoLayout);
		rootLayout.addView(imageScrollView);

		// requestWindowFeature must come before setContentView, because the window rejects feature
		// requests once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(rootLayout);
		// Set here so that every way of closing, the back key included as well as the Close
		// button, notifies the layout.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				alveLinLayout.closeDialog();
			}
		});
	}

	private void addButton(LinearLayout buttonLayout, String text, View.OnClickListener listener) {
		Button button = new Button(context);
		button.setText(text);
		button.setOnClickListener(listener);
		// A width of 0 with weight 1 gives the four buttons equal shares of the row.
		buttonLayout.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
	}

	@Override
	public void show() {
		super.show();
		// Fetching starts only after the window is showing; with a null or empty list no thread is
		// started.
		if (imageUrlList != null && !imageUrlList.isEmpty()) {
			new Thread(new FetchImagesRunnable()).start();
		}
	}

	/**
	 * 列出可分享广告链接的应用
	 */
	private void showShareList() {
		// The share list is a separate plain Dialog, and its adapter receives the ad link to offer
		// to the listed apps.
		ListView listView = new ListView(context);
		listView.setAdapter(new AlveLinShareListAdapter(context, link));
		Dialog shareDialog = new Dialog(context);
		shareDialog.setTitle("分享");
		shareDialog.setContentView(listView);
		shareDialog.show();
	}

	// 在后台逐张下载截图，下载完成后在UI线程中显示
	private class FetchImagesRunnable implements Runnable {
		public void run() {
			// Each screenshot is 104 × 156 dp with a 4 dp margin on every side, converted once per
			// run.
			int width = AlveLinUtil.convertToScreenPixels(104, AlveLinUtil.density);
			int height = AlveLinUtil.convertToScreenPixels(156, AlveLinUtil.density);
			int margin = AlveLinUtil.convertToScreenPixels(4, AlveLinUtil.density);
			for (String imageUrl : imageUrlList) {
				// A blocking fetch on this worker thread through the layout's manager; a failed
				// image is skipped and the rest are still tried, so the strip can hold fewer
				// images than there are URLs.
				final Drawable image = alveLinLayout.alveLinManager.fetchImage(imageUrl);
				if (image == null) {
					Log.w(AlveLinUtil.ALVELIN, "ShowInfoDialog image fail: " + imageUrl);
					continue;
				}
				final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
				params.setMargins(margin, margin, margin, margin);
				// Views may only be changed on the UI thread, so each image is handed to the
				// handler; image and params are final so the anonymous Runnable can capture them.
				handler.post(new Runnable() {
					public void run() {
						ImageView imageView = new ImageView(context);
						imageView.setImageDrawable(image);
						imageLayout.addView(imageView, params);
					}
				});
			}
		}
	}
}
