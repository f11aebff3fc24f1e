/* Stand-in for the Smaato ad SDK, which fronts an ad service and is not rebuilt here: only the members the app calls. */
package com.smaato.soma;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.smaato.soma.bannerutilities.constant.BannerStatus;
import com.smaato.soma.internal.requests.AdDownloader;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves a plain blank banner: after asyncLoadNewBanner, and again each reload period while auto
 * reload is on, every listener gets onReceiveAd with SUCCESS on the main thread, until destroy.
 */
public class BannerView extends View {
	private final AdSettings adSettings = new AdSettings();
	private final List<AdListenerInterface> listeners = new ArrayList<AdListenerInterface>();
	private final AdDownloader downloader = new AdDownloader(this);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean autoReload;
	private int reloadSeconds = 60;

	private final Runnable load = new Runnable() {
		@Override
		public void run() {
			ReceivedBannerInterface banner = new ReceivedBannerInterface() {
				public BannerStatus getStatus() {
					return BannerStatus.SUCCESS;
				}
				public String getErrorMessage() {
					return "";
				}
			};
			for (AdListenerInterface listener : new ArrayList<AdListenerInterface>(listeners)) {
				listener.onReceiveAd(downloader, banner);
			}
			if (autoReload) {
				handler.postDelayed(this, reloadSeconds * 1000L);
			}
		}
	};

	public BannerView(Context context) {
		super(context);
		setBackgroundColor(Color.LTGRAY);
		setMinimumHeight(100);
	}

	public AdSettings getAdSettings() {
		return adSettings;
	}
	public void setAutoReloadEnabled(boolean autoReload) {
		this.autoReload = autoReload;
	}
	public void setAutoReloadFrequency(int seconds) {
		this.reloadSeconds = seconds;
	}
	public void addAdListener(AdListenerInterface listener) {
		listeners.add(listener);
	}
	public void asyncLoadNewBanner() {
		handler.removeCallbacks(load);
		handler.post(load);
	}
	public void destroy() {
		handler.removeCallbacks(load);
		listeners.clear();
	}
}
