package com.android.launcher;

import java.lang.ref.SoftReference;

/**
 * Per-thread value held softly: get() makes a new one through initialValue() when this thread has
 * none yet or it was reclaimed.
 */
abstract class SoftReferenceThreadLocal<T> {

	private final ThreadLocal<SoftReference<T>> mThreadLocal = new ThreadLocal<SoftReference<T>>();

	/**
	 * Called on the thread that calls get(), and again after each reclaim.
	 */
	protected abstract T initialValue();

	public T get() {
		SoftReference<T> reference = mThreadLocal.get();
		// A reference whose value was reclaimed counts as none.
		T value = reference == null ? null : reference.get();
		if (value == null) {
			value = initialValue();
			mThreadLocal.set(new SoftReference<T>(value));
		}
		return value;
	}
}
