/*
 * Declares the native entry points behind PushManager, PushManager.ConnectionParams and
 * StringVector. The JVM binds them to a loaded native library, and calling one before that happens
 * throws UnsatisfiedLinkError. Names follow a fixed pattern: new_X allocates and returns an
 * address, delete_X frees one, X_method calls a method, and X_field_get/_set access one field.
 * Instance calls take the address as a long first and the Java wrapper next, which keeps the
 * wrapper reachable while native code runs.
 */
package com.bytedance.common.wschannel.pushmanager;

public class PushManagerSWIGJNI {
	/**
	 * The result becomes the owned address in PushManager's public constructor.
	 */
	public final static native long new_PushManager();
	/**
	 * Called only from PushManager.delete, and only when the wrapper owns the address.
	 */
	public final static native void delete_PushManager(long jarg1);
	/**
	 * jarg1 is the native address, jarg1_ is the wrapper holding it, and jarg2 is the payload.
	 */
	public final static native boolean PushManager_asyncSendText(long jarg1, PushManager jarg1_, String jarg2);
	public final static native boolean PushManager_asyncSendBinary(long jarg1, PushManager jarg1_, byte[] jarg2);
	/**
	 * jarg2 is the int from Mode.swigValue.
	 */
	public final static native void PushManager_setupMode(long jarg1, PushManager jarg1_, int jarg2);
	/**
	 * jarg2 is the int from ReachabilityState.swigValue.
	 */
	public final static native void PushManager_networkStateChanged(long jarg1, PushManager jarg1_, int jarg2);
	/**
	 * jarg2 is the int from AppState.swigValue.
	 */
	public final static native void PushManager_appStateChanged(long jarg1, PushManager jarg1_, int jarg2);
	public final static native void PushManager_enableLogging(long jarg1, PushManager jarg1_, boolean jarg2);
	/**
	 * Returns 0 when there is no object, and PushManager turns that into null.
	 */
	public final static native long PushManager_getCallbackManager(long jarg1, PushManager jarg1_);
	/**
	 * jarg2 is the params address from ConnectionParams.getCPtr, 0 for null, and jarg2_ is the
	 * params object itself.
	 */
	public final static native void PushManager_startConnection(long jarg1, PushManager jarg1_, long jarg2, PushManager.ConnectionParams jarg2_);
	public final static native void PushManager_stopConnection(long jarg1, PushManager jarg1_);
	public final static native boolean PushManager_isConnected(long jarg1, PushManager jarg1_);
	/**
	 * Used by ConnectionParams' public constructor and, through the next line, by its delete.
	 */
	public final static native long new_PushManager_ConnectionParams();
	public final static native void delete_PushManager_ConnectionParams(long jarg1);
	/**
	 * Each field has a get/set pair, with values crossing as Java int or long to match the
	 * wrapper's accessors.
	 */
	public final static native int PushManager_ConnectionParams_appId_get(long jarg1, PushManager.ConnectionParams jarg1_);
	public final static native void PushManager_ConnectionParams_appId_set(long jarg1, PushManager.ConnectionParams jarg1_, int jarg2);
	public final static native long PushManager_ConnectionParams_deviceId_get(long jarg1, PushManager.ConnectionParams jarg1_);
	public final static native void PushManager_ConnectionParams_deviceId_set(long jarg1, PushManager.ConnectionParams jarg1_, long jarg2);
	public final static native long PushManager_ConnectionParams_installId_get(long jarg1, PushManager.ConnectionParams jarg1_);
	public final static native void PushManager_ConnectionParams_installId_set(long jarg1, PushManager.ConnectionParams jarg1_, long jarg2);
	/**
	 * String fields cross as Java strings in both directions.
	 */
	public final static native String PushManager_ConnectionParams_appKey_get(long jarg1, PushManager.ConnectionParams jarg1_);
	public final static native void PushManager_ConnectionParams_appKey_set(long jarg1, PushManager.ConnectionParams jarg1_, String jarg2);
	public final static native long PushManager_ConnectionParams_webId_get(long jarg1, PushManager.ConnectionParams jarg1_);
	public final static native void PushManager_ConnectionParams_webId_set(long jarg1, PushManager.ConnectionParams jarg1_, long jarg2);
	public final static native int PushManager_ConnectionParams_sdkVersion_get(long jarg1, PushManager.ConnectionParams jarg1_);
	public final static native void PushManager_ConnectionParams_sdkVersion_set(long jarg1, PushManager.ConnectionParams jarg1_, int jarg2);
	public final static native String PushManager_ConnectionParams_sessionId_get(long jarg1, PushManager.ConnectionParams jarg1_);
	public final static native void PushManager_ConnectionParams_sessionId_set(long jarg1, PushManager.ConnectionParams jarg1_, String jarg2);
	/**
	 * Returns the field as an address, which ConnectionParams.getUrls wraps without ownership; 0
	 * becomes null there.
	 */
	public final static native long PushManager_ConnectionParams_urls_get(long jarg1, PushManager.ConnectionParams jarg1_);
	/**
	 * Takes the vector both as an address from StringVector.getCPtr, 0 for null, and as the
	 * object.
	 */
	public final static native void PushManager_ConnectionParams_urls_set(long jarg1, PushManager.ConnectionParams jarg1_, long jarg2, StringVector jarg2_);
	public final static native int PushManager_ConnectionParams_fpid_get(long jarg1, PushManager.ConnectionParams jarg1_);
	public final static native void PushManager_ConnectionParams_fpid_set(long jarg1, PushManager.ConnectionParams jarg1_, int jarg2);
	public final static native int PushManager_ConnectionParams_platform_get(long jarg1, PushManager.ConnectionParams jarg1_);
	public final static native void PushManager_ConnectionParams_platform_set(long jarg1, PushManager.ConnectionParams jarg1_, int jarg2);
	public final static native int PushManager_ConnectionParams_network_get(long jarg1, PushManager.ConnectionParams jarg1_);
	public final static native void PushManager_ConnectionParams_network_set(long jarg1, PushManager.ConnectionParams jarg1_, int jarg2);
	public final static native int PushManager_ConnectionParams_appVersion_get(long jarg1, PushManager.ConnectionParams jarg1_);
	public final static native void PushManager_ConnectionParams_appVersion_set(long jarg1, PushManager.ConnectionParams jarg1_, int jarg2);
	/**
	 * _SWIG_0 backs the no-argument StringVector constructor, and _SWIG_1 backs the one taking a
	 * count n.
	 */
	public final static native long new_StringVector__SWIG_0();
	public final static native long new_StringVector__SWIG_1(long jarg1);
	public final static native void delete_StringVector(long jarg1);
	public final static native void StringVector_add(long jarg1, StringVector jarg1_, String jarg2);
	/**
	 * The element index crosses as an int, while size, capacity and reserve use long.
	 */
	public final static native String StringVector_get(long jarg1, StringVector jarg1_, int jarg2);
	public final static native void StringVector_set(long jarg1, StringVector jarg1_, int jarg2, String jarg3);
	public final static native void StringVector_clear(long jarg1, StringVector jarg1_);
	public final static native long StringVector_size(long jarg1, StringVector jarg1_);
	public final static native long StringVector_capacity(long jarg1, StringVector jarg1_);
	public final static native void StringVector_reserve(long jarg1, StringVector jarg1_, long jarg2);
	public final static native boolean StringVector_isEmpty(long jarg1, StringVector jarg1_);
}
