package com.tellalin.sdk.caching;

import com.tellalin.sdk.AdConfig;
import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetwork;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.enums.TellalinEvents;
import com.tellalin.sdk.listeners.Callbacks;
import com.tellalin.sdk.net.TrackerTask;
import com.tellalin.sdk.session.NetworkTrackerEvents;
import com.tellalin.sdk.session.SessionEvent;
import com.tellalin.sdk.session.SessionTracker;
import com.tellalin.sdk.utils.UrlUtils;
import com.tellalin.sdk.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Drives sequential caching and showing across mediated networks, one NetworkSlot per AdConfig.
 * The locks are static and shared across instances, but the slots belong to each instance.
 */
public class AdCacheManager {

	public enum FetchMode {
		FetchAndCache, FetchAndShow
	}

	/** static lock object */
	private static ConcurrentMap<AdConfig, AtomicBoolean> cachingLocks = new ConcurrentHashMap<AdConfig, AtomicBoolean>();
	protected Map<AdConfig, NetworkSlot> networkSlots = new HashMap<AdConfig, NetworkSlot>();

	// a slot that is being displayed, remove when ad is closed
	private NetworkSlot displayingSlot = null;

	private boolean trackerSent = false;

	public class NetworkSlot {
		Timer timer;
		public AdNetwork network;

		public NetworkSlot(AdNetwork network) {
			this.network = network;
		}

		/**
		 * Cancelling and nulling the timer lets the slot be closed repeatedly without error.
		 */
		void cancelTimer() {
			if (timer != null) {
				timer.cancel();
				timer.purge();
				Logger.i("caching timeout timer cancelled!");
			}

			timer = null;
		}
	}

	/**
	 * creates network slots, iterates attached networks, tries to fetch the ad
	 * from attached network sequentially every network slot has a timer, that
	 * is cancelled after a successful fetch to shows, once an ad is displayed,
	 * its corresponding network slot is removed from map
	 * 
	 * @param adConfig
	 * @param fetchMode
	 *            caching or showing
	 */
	private void startFetch(final AdConfig adConfig, final FetchMode fetchMode, final AdNetwork network,
			final ListIterator<AdNetwork> iterator) {

		// Shared failure path for timeouts, cache failures and show failures. It closes the
		// current slot and moves on to the next network in the iterator.
		final Callbacks.WithOnlyFailure<String> failure = new Callbacks.WithOnlyFailure<String>() {
			@Override
			public void onFailure(String message) {
				Logger.i("error with ad-network: " + network.getAdNetworkInfo().getName() + ", error: " + message);

				SessionTracker.trackNetworkEvent(AdManager.getInstance().getApplicationContext(), network.getAdNetworkInfo().getNetworkId(),
						NetworkTrackerEvents.MEDIATION_NETWORK_DEFAULTED);
				closeSlot(adConfig);
				tryNextNetwork(adConfig, iterator, fetchMode, message);
			}
		};

		switch (fetchMode) {
		case FetchAndCache:
			// start caching timer, will move to next network in case of time
			// elapse
			final NetworkSlot slot = networkSlots.get(adConfig);
			startCachingTimer(slot, adConfig, failure);

			network.cacheAd(adConfig, new Callbacks.WithSuccessAndFailure<Double>() {
				@Override
				public void onSuccess(Double vc) {
					// A network that answers after its timeout has moved caching on is not heard.
					if (networkSlots.get(adConfig) != slot) {
						return;
					}
					// The lock is released only on success. On failure it stays held until
					// reportFailure runs after all networks are exhausted.
					releaseCachingLock(adConfig);

					// once caching is done cancel timer, whether caching is
					// successful or a failure
					NetworkSlot cachingSlot = networkSlots.get(adConfig);
					if (cachingSlot != null) {
						cachingSlot.cancelTimer();
					}

					double VC = network.getAdVC(adConfig);
					AdManager.getInstance().adCachingCompleted(adConfig, VC, vc.toString(), network.getAdNetworkInfo());
				}

				@Override
				public void onFailure(String message) {
					if (networkSlots.get(adConfig) != slot) {
						return;
					}
					NetworkSlot cachingSlot = networkSlots.get(adConfig);
					// once caching is done cancel timer, whether caching is
					// successful or a failure
					if (cachingSlot != null) {
						cachingSlot.cancelTimer();
					}

					failure.onFailure(message);
				}
			});

			break;
		case FetchAndShow:
			// Marking the slot as displaying blocks every canProceed call until closeSlot clears
			// it.
			displayingSlot = networkSlots.get(adConfig);
			network.showAd(adConfig, failure);
			break;
		}
	}

	/**
	 * Identifies if network slot is eligible for show/caching and fetches the
	 * ad from it
	 * 
	 * @param adConfig
	 * @param iterator
	 * @param fetchMode
	 */
	private void tryNextNetwork(AdConfig adConfig, ListIterator<AdNetwork> iterator, FetchMode fetchMode, String message) {
		if (iterator != null && iterator.hasNext()) {
			AdNetwork nextNetwork = iterator.next();
			// Uninitialised or unsupported networks are skipped by recursing, so the recursion
			// depth grows with the number of skipped entries.
			if (nextNetwork != null && nextNetwork.isInitialised() && nextNetwork.supportsAdConfig(adConfig)) {
				networkSlots.put(adConfig, new NetworkSlot(nextNetwork));
				startFetch(adConfig, fetchMode, nextNetwork, iterator);
			} else {
				tryNextNetwork(adConfig, iterator, fetchMode, message);
			}
		} else {
			reportFailure(adConfig, fetchMode, null, message);
		}
	}

	private void sendAdAvailableTracker(AdNetwork network) {
		// Sends at most once per isAdCached call, because trackerSent is reset there. A
		// non-numeric network id is logged and the tracker is not marked sent.
		if (!trackerSent && network != null) {
			try {
				SessionEvent sessionEvent = new SessionEvent(Integer.parseInt(network.getAdNetworkInfo().getNetworkId()),
						TellalinEvents.VIDEO_EVENT_AD_AVAILABLE.getValue(), 1);
				List<SessionEvent> sessionEvents = new ArrayList<SessionEvent>();
				sessionEvents.add(sessionEvent);
				TrackerTask trackerTask = new TrackerTask(AdManager.getInstance().getApplicationContext(), sessionEvents, null);
				trackerTask.execute();
				trackerSent = true;
			} catch (Exception e) {
				Logger.printStackTrace("Could not send ad available tracker", e);
			}
		}
	}

	private void startCachingTimer(final NetworkSlot slot, final AdConfig adConfig, final Callbacks.WithOnlyFailure<String> failure) {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// The timeout is handled on the main thread, with the network's own answers, unless
				// one of them has cancelled the timer meanwhile.
				ValidationUtils.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (slot.timer == null) {
							return;
						}
						slot.network.notifyCachingTimeout(adConfig);

						if (slot.network.getAdNetworkInfo() != null) {
							failure.onFailure("caching timed out on " + slot.network.getAdNetworkInfo().getName());
						} else {
							failure.onFailure("caching timed out ");
						}
					}
				}, null);

			}
		};

		// get timeout for the network
		long duration = UrlUtils.getCachingTimeout(AdManager.getInstance().getApplicationContext(), slot.network.getAdNetworkInfo());
		// A daemon timer, so it does not keep the process alive. If the timer fires, the same
		// failure path runs, which advances to the next network.
		slot.timer = new Timer(true);
		slot.timer.schedule(task, duration);
	}

	private boolean acquireCachingLock(AdConfig adConfig) {
		Logger.i("acquiring caching lock");
		if (adConfig == null) {
			Logger.i("failed to acquire caching lock, ad-config is null!");
			return false;
		}

		Logger.i("acquiring caching lock on: " + getConfigKey(adConfig));

		// The putIfAbsent call covers a race between the check and the insert, so both callers
		// then share one AtomicBoolean.
		if (cachingLocks.get(adConfig) == null) {
			cachingLocks.putIfAbsent(adConfig, new AtomicBoolean(false));
		}

		// The call succeeds only for the caller that flips false to true, which makes the lock
		// non-reentrant.
		return cachingLocks.get(adConfig).compareAndSet(false, true);
	}

	private boolean isCachingLocked(AdConfig adConfig) {
		AtomicBoolean lock = cachingLocks.get(adConfig);
		return lock != null && lock.get();
	}

	protected static String getConfigKey(AdConfig config) {
		return config.screenName + "_" + config.isRewarded + "_" + config.adFormat;
	}

	/**
	 * delegates the back press command to current running slot
	 */
	public void onBackPressed() {
		for (AdConfig key : networkSlots.keySet()) {
			NetworkSlot slot = networkSlots.get(key);
			if (slot == null || slot.network == null) {
				continue;
			}
			slot.network.onBackPressed();
		}
	}

	/**
	 * identifies if fetching ads can be started or has to be aborted do all the
	 * pre-check before fetch, including locking mechanism
	 * 
	 * @param adConfig
	 * @return true if this request can proceed for fetch
	 */
	protected boolean canProceed(AdConfig adConfig) {
		if (displayingSlot != null) {
			Logger.i(adConfig.toStringForLog() + " already being displayed!");
			return false;
		}

		if (isCachingLocked(adConfig)) {
			Logger.i(adConfig.toStringForLog() + " is busy!");
			return false;
		}

		// Last check, lock the adConfig
		if (!acquireCachingLock(adConfig)) {
			Logger.i(adConfig.toStringForLog() + " failed to lock!");
			return false;
		}

		return true;
	}

	/**
	 * closes the network slot of an ad config, cancels its timer and notifies
	 * the network by calling "adClosed"
	 * 
	 * @param adConfig
	 */
	public void closeSlot(AdConfig adConfig) {
		// Only the config whose slot is displayed clears the marker.
		if (displayingSlot == networkSlots.get(adConfig)) {
			displayingSlot = null;
		}
		if (networkSlots.containsKey(adConfig)) {
			NetworkSlot slot = networkSlots.get(adConfig);
			if (slot != null) {
				slot.cancelTimer();
				slot.network.adClosed(adConfig);
			}

			networkSlots.remove(adConfig);
		}
	}

	/**
	 * releases caching lock, after either caching is completed or failed for an
	 * ad config
	 * 
	 * @param adConfig
	 * @return true if the lock is released or there was no lock, false otherwise
	 */
	public boolean releaseCachingLock(AdConfig adConfig) {
		Logger.i("release caching lock");
		if (adConfig == null) {
			Logger.i("failed to release caching lock, ad-config is null!");
			return false;
		}

		Logger.i("release caching lock on: " + getConfigKey(adConfig));
		// If no lock was ever created, this counts as released. It returns false when the lock was
		// already free.
		return cachingLocks.get(adConfig) == null || cachingLocks.get(adConfig).compareAndSet(true, false);
	}

	/**
	 * prepares a list of ad-networks, starts the caching for ad-networks
	 * sequentially
	 * 
	 * @param adConfig
	 * @param networks
	 */
	public void cacheAd(final AdConfig adConfig, final List<AdNetwork> networks) {
		Logger.i("cacheAd requested for: " + adConfig.toStringForLog() + "!");

		if (!canProceed(adConfig)) {
			Logger.i(adConfig.toStringForLog() + " failed to acquire lock, this failure will not be delegated.!");
			return;
		}

		Logger.i("lock acquired " + adConfig.toStringForLog() + "!");

		// an ad already fetched and ready to show, release the lock immediately
		// and return success
		if (networkSlots.containsKey(adConfig)) {
			Logger.i(adConfig.toStringForLog() + " is already available, verifying further...");
			AdNetwork network = networkSlots.get(adConfig).network;

			if (network != null && network.verifyCampaignForAdConfig(adConfig, true)) {
				Logger.i(adConfig.toStringForLog() + " available and healthy!");
				double adVC = 0;
				// VC is reported only for rewarded configs and is 0 otherwise.
				if (adConfig.isRewarded) {
					adVC = network.getAdVC(adConfig);
				}

				releaseCachingLock(adConfig);
				AdManager.getInstance().adCachingCompleted(adConfig, adVC, "0", network.getAdNetworkInfo());
			} else {
				Logger.i(adConfig.toStringForLog() + " is not valid!");
				// close network slot & invalidate cache
				closeSlot(adConfig);
				releaseCachingLock(adConfig);

				AdManager.getInstance().adCachingFailed(adConfig, "invalid slot key!", network != null ? network.getAdNetworkInfo() : null);
			}

			return;
		}

		tryNextNetwork(adConfig, networks.listIterator(), FetchMode.FetchAndCache, "");
	}

	/**
	 * prepares a list of ad-networks, starts the displaying for ad-networks
	 * sequentially
	 * 
	 * @param adConfig
	 * @param networks
	 */
	public void showAd(final AdConfig adConfig, final List<AdNetwork> networks) {
		Logger.i("showAd requested for: " + adConfig.toStringForLog() + "!");

		if (!canProceed(adConfig)) {
			Logger.i(adConfig.toStringForLog() + " failed to acquire lock, this failure will not be delegated.!");
			return;

		}

		Logger.i("lock acquired " + adConfig.toStringForLog() + "!");

		// an ad is already fetched and ready to show
		if (networkSlots.containsKey(adConfig)) {
			Logger.i(adConfig.toStringForLog() + " is already available, continue with show...");
			final AdNetwork network = networkSlots.get(adConfig).network;

			if (network != null && network.verifyCampaignForAdConfig(adConfig, false)) {

				// A failure on a pre-cached ad is final and does not fall through to other
				// networks.
				network.showAd(adConfig, new Callbacks.WithOnlyFailure<String>() {
					@Override
					public void onFailure(String message) {
						Logger.i("failed to show the ad : " + message);
						// failed to show the ad, close the network and clean
						// up
						closeSlot(adConfig);
						releaseCachingLock(adConfig);
						AdManager.getInstance().adFailedToShow(adConfig, message, network.getAdNetworkInfo());
						// here we don't delegate failure to next network

					}
				});

			} else {
				closeSlot(adConfig);
				releaseCachingLock(adConfig);
				AdManager.getInstance().adFailedToShow(adConfig, "invalid slot key!", network != null ? network.getAdNetworkInfo() : null);
			}

			return;
		}

		tryNextNetwork(adConfig, networks.listIterator(), FetchMode.FetchAndShow, "");
	}

	/**
	 * verifies if an ad is cached and ready to show under any integrated
	 * network
	 *
	 * @param adConfig
	 * @param networks
	 * @return true if ad is ready, false otherwise
	 */
	public boolean isAdCached(AdConfig adConfig, List<AdNetwork> networks) {
		Logger.i("isAdCached requested for: " + adConfig.toStringForLog() + "!");

		if (networks == null) {
			Logger.i("CacheAd API still not called !");
			return false;
		}
		// Resetting the flag lets each availability check send one ad-available tracker.
		trackerSent = false;
		for (AdNetwork network : networks) {
			if (network != null && network.isInitialised() && network.supportsAdConfig(adConfig)) {
				if (network.isAdCached(adConfig)) {
					sendAdAvailableTracker(network);
					return true;
				}
			}
		}

		return false;
	}

	protected void reportFailure(AdConfig config, FetchMode fetchMode, AdNetwork network, String message) {
		closeSlot(config);
		releaseCachingLock(config);

		switch (fetchMode) {
		case FetchAndCache:
			AdManager.getInstance().adCachingFailed(config,
					"no " + getConfigKey(config) + " found, caching failed ! " + message, network != null ? network.getAdNetworkInfo() : null);
			break;
		case FetchAndShow:
			// closeSlot has already cleared displayingSlot above, so this line only restates that.
			displayingSlot = null;
			AdManager.getInstance().adFailedToShow(config,
					"no " + getConfigKey(config) + " found, show failed ! " + message, network != null ? network.getAdNetworkInfo() : null);
			break;
		}
	}
}
