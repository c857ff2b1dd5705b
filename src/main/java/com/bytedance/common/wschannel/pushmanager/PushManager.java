/*
 * Wraps a native push-connection object behind a Java handle. Each instance keeps the native
 * address in swigCPtr and forwards every call to a static native in PushManagerSWIGJNI, passing
 * that address together with the wrapper itself. The nested ReachabilityState, AppState and Mode
 * classes map Java constants to the ints the native side takes. ConnectionParams is a second
 * handle whose getters and setters read and write native fields directly. Ownership decides who
 * frees memory: wrappers built by the public constructors own their object and free it in delete,
 * while those built from returned pointers with false do not. After delete the address is 0, and
 * later calls pass 0 to the native code.
 */
package com.bytedance.common.wschannel.pushmanager;

public class PushManager {
	/**
	 * Native object address; 0 means there is no object or it has been released. Marked transient
	 * so default Java serialization skips it.
	 */
	private transient long swigCPtr;
	/**
	 * True only when this wrapper must free the native object; delete clears it before the native
	 * free, so the object cannot be released twice.
	 */
	protected transient boolean swigCMemOwn;

	/**
	 * Wraps an existing address; pass false when the native object is freed elsewhere, so that
	 * delete will only forget the address.
	 */
	protected PushManager(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		swigCPtr = cPtr;
	}

	/**
	 * Lets callers hand a possibly null wrapper to the natives, since null becomes address 0.
	 */
	protected static long getCPtr(PushManager obj) {
		return (obj == null) ? 0 : obj.swigCPtr;
	}

	/**
	 * Runs delete when the garbage collector reclaims a wrapper that was never deleted; that
	 * timing is not guaranteed, so call delete explicitly to free native memory promptly.
	 */
	@SuppressWarnings("deprecation")
	protected void finalize() {
		delete();
	}

	/**
	 * Synchronized and safe to repeat: the first call frees an owned object and zeroes the
	 * address, and any later call finds 0 and does nothing. A non-owned address is zeroed without
	 * being freed.
	 */
	public synchronized void delete() {
		if (swigCPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				PushManagerSWIGJNI.delete_PushManager(swigCPtr);
			}
			swigCPtr = 0;
		}
	}

	/**
	 * Allocates a fresh native object and takes ownership, so delete or finalize will free it.
	 */
	public PushManager() {
		this(PushManagerSWIGJNI.new_PushManager(), true);
	}

	/**
	 * Returns the native call's boolean result. Passing this alongside the address keeps the
	 * wrapper reachable during the call, so finalize cannot free the object mid-call.
	 */
	public boolean asyncSendText(String text) {
		return PushManagerSWIGJNI.PushManager_asyncSendText(swigCPtr, this, text);
	}

	public boolean asyncSendBinary(byte[] payload) {
		return PushManagerSWIGJNI.PushManager_asyncSendBinary(swigCPtr, this, payload);
	}

	/**
	 * The constant is sent as its int value, so a null mode throws NullPointerException before any
	 * native code runs.
	 */
	public void setupMode(PushManager.Mode mode) {
		PushManagerSWIGJNI.PushManager_setupMode(swigCPtr, this, mode.swigValue());
	}

	/**
	 * Uses the same int translation as setupMode; for example, ReachableViaWiFi is sent as 2.
	 */
	public void networkStateChanged(PushManager.ReachabilityState reachability) {
		PushManagerSWIGJNI.PushManager_networkStateChanged(swigCPtr, this, reachability.swigValue());
	}

	/**
	 * AppState goes across as its int; for example, WillEnterBackground is sent as 1.
	 */
	public void appStateChanged(PushManager.AppState state) {
		PushManagerSWIGJNI.PushManager_appStateChanged(swigCPtr, this, state.swigValue());
	}

	public void enableLogging(boolean enable) {
		PushManagerSWIGJNI.PushManager_enableLogging(swigCPtr, this, enable);
	}

	/**
	 * Builds a new wrapper on each call with ownership false, so deleting it never frees the
	 * native object; a 0 address yields null.
	 */
	public CallbackManager getCallbackManager() {
		long cPtr = PushManagerSWIGJNI.PushManager_getCallbackManager(swigCPtr, this);
		return (cPtr == 0) ? null : new CallbackManager(cPtr, false);
	}

	/**
	 * Params travel both as a raw address and as an object; null params pass address 0 without any
	 * Java exception.
	 */
	public void startConnection(PushManager.ConnectionParams params) {
		PushManagerSWIGJNI.PushManager_startConnection(swigCPtr, this, PushManager.ConnectionParams.getCPtr(params), params);
	}

	public void stopConnection() {
		PushManagerSWIGJNI.PushManager_stopConnection(swigCPtr, this);
	}

	/**
	 * Reads native state on each call; nothing is cached on the Java side.
	 */
	public boolean isConnected() {
		return PushManagerSWIGJNI.PushManager_isConnected(swigCPtr, this);
	}

	/**
	 * Enum-like class whose constants carry consecutive ints in declaration order:
	 * ReachableUnKnown 0, NotReachable 1, ReachableViaWiFi 2, ReachableViaWWAN 3.
	 */
	public static final class ReachabilityState {
		public final static PushManager.ReachabilityState ReachableUnKnown = new PushManager.ReachabilityState("ReachableUnKnown");
		public final static PushManager.ReachabilityState NotReachable = new PushManager.ReachabilityState("NotReachable");
		public final static PushManager.ReachabilityState ReachableViaWiFi = new PushManager.ReachabilityState("ReachableViaWiFi");
		public final static PushManager.ReachabilityState ReachableViaWWAN = new PushManager.ReachabilityState("ReachableViaWWAN");

		public final int swigValue() {
			return swigValue;
		}

		public String toString() {
			return swigName;
		}

		/**
		 * Tries the value as an array index first, which works when values equal positions, then
		 * scans every constant. For example, 2 returns ReachableViaWiFi through the index, while 7
		 * or -1 fall through the scan and throw IllegalArgumentException.
		 */
		public static PushManager.ReachabilityState swigToEnum(int swigValue) {
			if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
				return swigValues[swigValue];
			for (int i = 0; i < swigValues.length; i++)
				if (swigValues[i].swigValue == swigValue)
					return swigValues[i];
			throw new IllegalArgumentException("No enum " + PushManager.ReachabilityState.class + " with value " + swigValue);
		}

		/**
		 * Takes the next number from swigNext, so declaration order fixes each value.
		 */
		private ReachabilityState(String swigName) {
			this.swigName = swigName;
			swigValue = swigNext++;
		}

		/**
		 * Sets an explicit value and makes later auto-numbered constants continue from value+1.
		 */
		private ReachabilityState(String swigName, int swigValue) {
			this.swigName = swigName;
			this.swigValue = swigValue;
			swigNext = swigValue+1;
		}

		/**
		 * Copies another constant's value, giving an alias with the same int.
		 */
		private ReachabilityState(String swigName, PushManager.ReachabilityState swigEnum) {
			this.swigName = swigName;
			this.swigValue = swigEnum.swigValue;
			swigNext = this.swigValue+1;
		}

		/**
		 * Lookup table for swigToEnum; it holds the constants because static initializers run in
		 * textual order and the constants above already exist.
		 */
		private static PushManager.ReachabilityState[] swigValues = { ReachableUnKnown, NotReachable, ReachableViaWiFi, ReachableViaWWAN };
		/**
		 * This initializer runs after the constants above, which have already advanced swigNext
		 * from its default 0 to 4; it is set to 0 here, and only later constructions would see
		 * that.
		 */
		private static int swigNext = 0;
		private final int swigValue;
		private final String swigName;
	}

	/**
	 * Uses the same numbering scheme: DidEnterForeground 0, WillEnterBackground 1,
	 * DidEnterBackgroundInactive 2.
	 */
	public static final class AppState {
		public final static PushManager.AppState DidEnterForeground = new PushManager.AppState("DidEnterForeground");
		public final static PushManager.AppState WillEnterBackground = new PushManager.AppState("WillEnterBackground");
		public final static PushManager.AppState DidEnterBackgroundInactive = new PushManager.AppState("DidEnterBackgroundInactive");

		public final int swigValue() {
			return swigValue;
		}

		public String toString() {
			return swigName;
		}

		/**
		 * Works like ReachabilityState.swigToEnum; the valid values are 0 to 2.
		 */
		public static PushManager.AppState swigToEnum(int swigValue) {
			if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
				return swigValues[swigValue];
			for (int i = 0; i < swigValues.length; i++)
				if (swigValues[i].swigValue == swigValue)
					return swigValues[i];
			throw new IllegalArgumentException("No enum " + PushManager.AppState.class + " with value " + swigValue);
		}

		private AppState(String swigName) {
			this.swigName = swigName;
			swigValue = swigNext++;
		}

		private AppState(String swigName, int swigValue) {
			this.swigName = swigName;
			this.swigValue = swigValue;
			swigNext = swigValue+1;
		}

		private AppState(String swigName, PushManager.AppState swigEnum) {
			this.swigName = swigName;
			this.swigValue = swigEnum.swigValue;
			swigNext = this.swigValue+1;
		}

		private static PushManager.AppState[] swigValues = { DidEnterForeground, WillEnterBackground, DidEnterBackgroundInactive };
		private static int swigNext = 0;
		private final int swigValue;
		private final String swigName;
	}

	/**
	 * Values follow declaration order: Stop 0, Run 1, RunAndKeepAlive 2.
	 */
	public static final class Mode {
		public final static PushManager.Mode Stop = new PushManager.Mode("Stop");
		public final static PushManager.Mode Run = new PushManager.Mode("Run");
		public final static PushManager.Mode RunAndKeepAlive = new PushManager.Mode("RunAndKeepAlive");

		public final int swigValue() {
			return swigValue;
		}

		public String toString() {
			return swigName;
		}

		/**
		 * Tries the index path first, then a linear scan; any value outside 0 to 2 throws.
		 */
		public static PushManager.Mode swigToEnum(int swigValue) {
			if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
				return swigValues[swigValue];
			for (int i = 0; i < swigValues.length; i++)
				if (swigValues[i].swigValue == swigValue)
					return swigValues[i];
			throw new IllegalArgumentException("No enum " + PushManager.Mode.class + " with value " + swigValue);
		}

		private Mode(String swigName) {
			this.swigName = swigName;
			swigValue = swigNext++;
		}

		private Mode(String swigName, int swigValue) {
			this.swigName = swigName;
			this.swigValue = swigValue;
			swigNext = swigValue+1;
		}

		private Mode(String swigName, PushManager.Mode swigEnum) {
			this.swigName = swigName;
			this.swigValue = swigEnum.swigValue;
			swigNext = this.swigValue+1;
		}

		private static PushManager.Mode[] swigValues = { Stop, Run, RunAndKeepAlive };
		private static int swigNext = 0;
		private final int swigValue;
		private final String swigName;
	}

	/**
	 * Handle on a native parameter block with the same address-and-ownership scheme as
	 * PushManager. Every accessor reads or writes the native field, so values set here live only
	 * on the native side.
	 */
	public static class ConnectionParams {
		private transient long swigCPtr;
		protected transient boolean swigCMemOwn;

		protected ConnectionParams(long cPtr, boolean cMemoryOwn) {
			swigCMemOwn = cMemoryOwn;
			swigCPtr = cPtr;
		}

		protected static long getCPtr(PushManager.ConnectionParams obj) {
			return (obj == null) ? 0 : obj.swigCPtr;
		}

		@SuppressWarnings("deprecation")
		protected void finalize() {
			delete();
		}

		/**
		 * Follows the same release rules as PushManager.delete: it can be repeated and frees only
		 * when owned.
		 */
		public synchronized void delete() {
			if (swigCPtr != 0) {
				if (swigCMemOwn) {
					swigCMemOwn = false;
					PushManagerSWIGJNI.delete_PushManager_ConnectionParams(swigCPtr);
				}
				swigCPtr = 0;
			}
		}

		/**
		 * Allocates and owns a new native parameter block.
		 */
		public ConnectionParams() {
			this(PushManagerSWIGJNI.new_PushManager_ConnectionParams(), true);
		}

		public int getAppId() {
			return PushManagerSWIGJNI.PushManager_ConnectionParams_appId_get(swigCPtr, this);
		}

		public void setAppId(int value) {
			PushManagerSWIGJNI.PushManager_ConnectionParams_appId_set(swigCPtr, this, value);
		}

		/**
		 * Ids here are Java long values, 64-bit and signed.
		 */
		public long getDeviceId() {
			return PushManagerSWIGJNI.PushManager_ConnectionParams_deviceId_get(swigCPtr, this);
		}

		public void setDeviceId(long value) {
			PushManagerSWIGJNI.PushManager_ConnectionParams_deviceId_set(swigCPtr, this, value);
		}

		public long getInstallId() {
			return PushManagerSWIGJNI.PushManager_ConnectionParams_installId_get(swigCPtr, this);
		}

		public void setInstallId(long value) {
			PushManagerSWIGJNI.PushManager_ConnectionParams_installId_set(swigCPtr, this, value);
		}

		public String getAppKey() {
			return PushManagerSWIGJNI.PushManager_ConnectionParams_appKey_get(swigCPtr, this);
		}

		public void setAppKey(String value) {
			PushManagerSWIGJNI.PushManager_ConnectionParams_appKey_set(swigCPtr, this, value);
		}

		public long getWebId() {
			return PushManagerSWIGJNI.PushManager_ConnectionParams_webId_get(swigCPtr, this);
		}

		public void setWebId(long value) {
			PushManagerSWIGJNI.PushManager_ConnectionParams_webId_set(swigCPtr, this, value);
		}

		public int getSdkVersion() {
			return PushManagerSWIGJNI.PushManager_ConnectionParams_sdkVersion_get(swigCPtr, this);
		}

		public void setSdkVersion(int value) {
			PushManagerSWIGJNI.PushManager_ConnectionParams_sdkVersion_set(swigCPtr, this, value);
		}

		public String getSessionId() {
			return PushManagerSWIGJNI.PushManager_ConnectionParams_sessionId_get(swigCPtr, this);
		}

		public void setSessionId(String value) {
			PushManagerSWIGJNI.PushManager_ConnectionParams_sessionId_set(swigCPtr, this, value);
		}

		/**
		 * Wraps the returned address without ownership, so deleting the result only zeroes its own
		 * address; a 0 address gives null.
		 */
		public StringVector getUrls() {
			long cPtr = PushManagerSWIGJNI.PushManager_ConnectionParams_urls_get(swigCPtr, this);
			return (cPtr == 0) ? null : new StringVector(cPtr, false);
		}

		/**
		 * A null vector is sent as address 0.
		 */
		public void setUrls(StringVector value) {
			PushManagerSWIGJNI.PushManager_ConnectionParams_urls_set(swigCPtr, this, StringVector.getCPtr(value), value);
		}

		public int getFpid() {
			return PushManagerSWIGJNI.PushManager_ConnectionParams_fpid_get(swigCPtr, this);
		}

		public void setFpid(int value) {
			PushManagerSWIGJNI.PushManager_ConnectionParams_fpid_set(swigCPtr, this, value);
		}

		public int getPlatform() {
			return PushManagerSWIGJNI.PushManager_ConnectionParams_platform_get(swigCPtr, this);
		}

		public void setPlatform(int value) {
			PushManagerSWIGJNI.PushManager_ConnectionParams_platform_set(swigCPtr, this, value);
		}

		public int getNetwork() {
			return PushManagerSWIGJNI.PushManager_ConnectionParams_network_get(swigCPtr, this);
		}

		public void setNetwork(int value) {
			PushManagerSWIGJNI.PushManager_ConnectionParams_network_set(swigCPtr, this, value);
		}

		public int getAppVersion() {
			return PushManagerSWIGJNI.PushManager_ConnectionParams_appVersion_get(swigCPtr, this);
		}

		public void setAppVersion(int value) {
			PushManagerSWIGJNI.PushManager_ConnectionParams_appVersion_set(swigCPtr, this, value);
		}
	}

}
