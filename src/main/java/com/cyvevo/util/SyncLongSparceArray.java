/*
 * Overrides each of these LongSparseArray calls to run synchronized on the array instance, so
 * single calls from different threads do not interleave. A sequence of calls such as indexOfKey
 * then valueAt stays consistent only when the caller wraps it in synchronized on the same array.
 * That works because the caller's lock and these methods share one monitor.
 */
package com.cyvevo.util;

import android.support.v4.util.LongSparseArray;

/**
 * LongSparseArray whose calls lock the array itself, so it can be shared between threads and
 * callers can hold the same lock across several calls.
 */
public class SyncLongSparceArray<E> extends LongSparseArray<E> {

	@Override
	public synchronized E get(long key) {
		return super.get(key);
	}

	@Override
	public synchronized E get(long key, E valueIfKeyNotFound) {
		return super.get(key, valueIfKeyNotFound);
	}

	@Override
	public synchronized void put(long key, E value) {
		super.put(key, value);
	}

	@Override
	public synchronized void append(long key, E value) {
		super.append(key, value);
	}

	@Override
	public synchronized void delete(long key) {
		super.delete(key);
	}

	@Override
	public synchronized void remove(long key) {
		super.remove(key);
	}

	@Override
	public synchronized void clear() {
		super.clear();
	}

	@Override
	public synchronized int size() {
		return super.size();
	}

	/**
	 * Index-based calls read the array's current layout. An index from indexOfKey or size stays
	 * meaningful only while the caller holds the lock, since another thread's put or delete can
	 * shift entries.
	 */
	@Override
	public synchronized E valueAt(int index) {
		return super.valueAt(index);
	}

	@Override
	public synchronized long keyAt(int index) {
		return super.keyAt(index);
	}

	@Override
	public synchronized void removeAt(int index) {
		super.removeAt(index);
	}

	@Override
	public synchronized void setValueAt(int index, E value) {
		super.setValueAt(index, value);
	}

	@Override
	public synchronized int indexOfKey(long key) {
		return super.indexOfKey(key);
	}

	@Override
	public synchronized int indexOfValue(E value) {
		return super.indexOfValue(value);
	}
}
