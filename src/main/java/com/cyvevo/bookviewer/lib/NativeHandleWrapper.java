package com.cyvevo.bookviewer.lib;

/**
 * Base of the Java wrappers of engine objects. The engine hands out int handles; 0 means none.
 * After release the handle reads 0 and the engine object is gone.
 */
public abstract class NativeHandleWrapper {
	private volatile int obj_ptr;

	protected NativeHandleWrapper(int handle) {
		obj_ptr = handle;
	}

	public final int getObjPtr() {
		return obj_ptr;
	}

	/** True while the engine still holds the object. */
	public boolean isNativeAlive() {
		int ptr = obj_ptr;
		return ptr != 0 && isAlive0(ptr);
	}

	public final boolean isNativeReleased() {
		return obj_ptr == 0;
	}

	/** Frees the engine object once; later calls do nothing. */
	public void release() {
		int ptr;
		synchronized (this) {
			ptr = obj_ptr;
			obj_ptr = 0;
		}
		if (ptr != 0)
			release0(ptr);
	}

	private static native boolean isAlive0(int ptr);

	private static native void release0(int ptr);
}
