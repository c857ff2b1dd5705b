/*
 * Java handle on a native list of strings, used for the ConnectionParams urls. Every method
 * forwards to PushManagerSWIGJNI with the stored address, and ownership works as in PushManager.
 */
package com.bytedance.common.wschannel.pushmanager;

public class StringVector {
	/**
	 * Native address; it becomes 0 once released.
	 */
	private transient long swigCPtr;
	protected transient boolean swigCMemOwn;

	protected StringVector(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	protected static long getCPtr(StringVector obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	@SuppressWarnings("deprecation")
	protected void finalize() {
		delete();
	}

	/**
	 * Frees only owned vectors; non-owned ones, such as those from getUrls, just drop their
	 * address.
	 */
	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				PushManagerSWIGJNI.delete_StringVector(swigCPtr);
			}
			swigCPtr = 0;
		}
	}

	public StringVector() {
		this(PushManagerSWIGJNI.new_StringVector__SWIG_0(), true);
	}

	/**
	 * n is passed unchanged to the native constructor.
	 */
	public StringVector(long n) {
		this(PushManagerSWIGJNI.new_StringVector__SWIG_1(n), true);
	}

	public void add(String x) {
		PushManagerSWIGJNI.StringVector_add(swigCPtr, this, x);
	}

	/**
	 * Indices are int here, while size and capacity return long.
	 */
	public String get(int i) {
		return PushManagerSWIGJNI.StringVector_get(swigCPtr, this, i);
	}

	public void set(int i, String val) {
		PushManagerSWIGJNI.StringVector_set(swigCPtr, this, i, val);
	}

	public void clear() {
		PushManagerSWIGJNI.StringVector_clear(swigCPtr, this);
	}

	public long size() {
		return PushManagerSWIGJNI.StringVector_size(swigCPtr, this);
	}

	public long capacity() {
		return PushManagerSWIGJNI.StringVector_capacity(swigCPtr, this);
	}

	public void reserve(long n) {
		PushManagerSWIGJNI.StringVector_reserve(swigCPtr, this, n);
	}

	public boolean isEmpty() {
		return PushManagerSWIGJNI.StringVector_isEmpty(swigCPtr, this);
	}

}
