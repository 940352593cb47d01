package com.draterio.fndmob.android.data;

import java.util.List;

/**
 * Package-private, so only code in this package can observe a CachedDataLoader.
 */
interface CachedDataSetObserver<T, U extends CachedDataLoader<T>> {
	/**
	 * Notifies the observer that the underlying dataset has changed.
	 *
	 * @param dataLoader The loader retrieving updated data.
	 */
	void notifyDataSetChanged(U dataLoader);

	/**
	 * Delivers a updated version of the dataset to the consumer.
	 */
	void deliverDataSet(List<T> dataSet);
}
