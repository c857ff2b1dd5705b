/*
 * Declares the native entry points for the push callback objects, plus static methods that carry
 * native callbacks into Java. Each instance-level native takes the raw pointer together with the
 * Java object, whose reference keeps the wrapper reachable while the call runs. The static block
 * initializes the native module the first time the class is used, so the library holding these
 * natives must already be loaded by then.
 */
package com.bytedance.common.wschannel.pushmanager;

public class CallbackJNI {
  static {
    swig_module_init();
  }
  private final static native void swig_module_init();

  public final static native long new_CallbackObject(int jarg1);
  public final static native void delete_CallbackObject(long jarg1);
  public final static native byte[] CallbackObject_payload(long jarg1, CallbackObject jarg1_);
  public final static native void CallbackObject_setPayload(long jarg1, CallbackObject jarg1_, String jarg2);
  public final static native int CallbackObject_seqId(long jarg1, CallbackObject jarg1_);
  public final static native long new_CallbackObjectPointerWrapper(long jarg1, CallbackObject jarg1_);
  public final static native void delete_CallbackObjectPointerWrapper(long jarg1);
  public final static native long CallbackObjectPointerWrapper_getPtr(long jarg1, CallbackObjectPointerWrapper jarg1_);
  public final static native long new_CallbackManager();
  public final static native void delete_CallbackManager(long jarg1);
  public final static native void CallbackManager_addObserver(long jarg1, CallbackManager jarg1_, long jarg2, Callee jarg2_);
  public final static native void CallbackManager_removeObserver(long jarg1, CallbackManager jarg1_, long jarg2, Callee jarg2_);
  public final static native void CallbackManager_callbackOnMessageReceived(long jarg1, CallbackManager jarg1_, long jarg2, CallbackObject jarg2_);
  public final static native void CallbackManager_callbackOnConnectionStateChanged(long jarg1, CallbackManager jarg1_, int jarg2, String jarg3);
  public final static native void CallbackManager_callbackOnConnectionError(long jarg1, CallbackManager jarg1_, int jarg2, String jarg3, String jarg4);
  public final static native long new_Callee();
  public final static native void delete_Callee(long jarg1);
  public final static native void Callee_onCallback(long jarg1, Callee jarg1_, long jarg2, CallbackObjectPointerWrapper jarg2_);
  public final static native void Callee_onConnectionStateChanged(long jarg1, Callee jarg1_, int jarg2, String jarg3);
  public final static native void Callee_onConnectionError(long jarg1, Callee jarg1_, int jarg2, String jarg3, String jarg4);
  /**
   * Links a Java Callee to its native object so that native virtual calls come back to Java
   * overrides. The flags pass memory ownership and ask for a weak global reference.
   */
  public final static native void Callee_director_connect(Callee obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void Callee_change_ownership(Callee obj, long cptr, boolean take_or_release);
  /**
   * These explicit base-class versions serve a Java subclass that calls super, so the call does
   * not loop back into the Java override.
   */
  public final static native void Callee_onCallbackSwigExplicitCallee(long jarg1, Callee jarg1_, long jarg2, CallbackObjectPointerWrapper jarg2_);
  public final static native void Callee_onConnectionStateChangedSwigExplicitCallee(long jarg1, Callee jarg1_, int jarg2, String jarg3);
  public final static native void Callee_onConnectionErrorSwigExplicitCallee(long jarg1, Callee jarg1_, int jarg2, String jarg3, String jarg4);

  /**
   * The pointer is wrapped without ownership, so deleting or finalizing the wrapper never frees
   * the native object.
   */
  public static void SwigDirector_Callee_onCallback(Callee obj, long jarg1) {
    obj.onCallback(new CallbackObjectPointerWrapper(jarg1, false));
  }

  /**
   * swigToEnum throws IllegalArgumentException for any value outside 0 to 4, and that exception
   * reaches this upcall.
   */
  public static void SwigDirector_Callee_onConnectionStateChanged(Callee obj, int jarg1, String jarg2) {
    obj.onConnectionStateChanged(Callee.ConnectionState.swigToEnum(jarg1), jarg2);
  }

  public static void SwigDirector_Callee_onConnectionError(Callee obj, int jarg1, String jarg2, String jarg3) {
    obj.onConnectionError(Callee.ConnectionState.swigToEnum(jarg1), jarg2, jarg3);
  }

}
