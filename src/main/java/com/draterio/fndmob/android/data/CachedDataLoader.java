package com.draterio.fndmob.android.data;

import java.util.List;

/**
 * Base class for loaders that are Observable by an observer.
 * <p/>
 * This means a loader can notify that its underlying data has changed, as well as deliver a new set of data.
 *
 */
public abstract class CachedDataLoader<T> {
	/**
	 * Only one observer is held; registering another replaces it.
	 */
	private CachedDataSetObserver<T, CachedDataLoader<T>> observer;

	/**
	 * Passing null detaches the observer, after which notifyDataSetChanged() and deliver() do
	 * nothing and return false.
	 */
	void registerObserver(CachedDataSetObserver<T, CachedDataLoader<T>> observer) {
		this.observer = observer;
	}

	/**
	 * Notifies the observer that the underlying dataset has changed
	 *
	 * @return {@code true} if there was an active observer, {@code false} otherwise
	 */
	public boolean notifyDataSetChanged() {
		boolean hasObserver = false;

		if (observer != null) {
			observer.notifyDataSetChanged(this);
			hasObserver = true;
		}

		return hasObserver;
	}

	/**
	 * Delivers a result directly to the consumer, if there is an active observer present.
	 *
	 * @param dataSet The freshly loaded resultset
	 * @return {@code true} if there was an active observer, {@code false} otherwise
	 */
	protected boolean deliver(List<T> dataSet) {
		boolean hasObserver = false;
		if (observer != null) {
			// The observer is called directly, on whatever thread calls deliver().
			observer.deliverDataSet(dataSet);
			hasObserver = true;
		}

		return hasObserver;
	}

	/**
	 * Called to retrieve data.
	 * <p>
	 * The data should be delivered using {@link #deliver(List)} once it has been prepared.
	 * </p>
	 */
	protected abstract void load();
}
