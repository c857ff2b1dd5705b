/*
 * Java handle for a native wrapper around a CallbackObject pointer. Callbacks receive this wrapper
 * and unwrap it with getPtr.
 */
package com.bytedance.common.wschannel.pushmanager;

public class CallbackObjectPointerWrapper {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CallbackObjectPointerWrapper(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CallbackObjectPointerWrapper obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CallbackJNI.delete_CallbackObjectPointerWrapper(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public CallbackObjectPointerWrapper(CallbackObject ptr) {
    this(CallbackJNI.new_CallbackObjectPointerWrapper(CallbackObject.getCPtr(ptr), ptr), true);
  }

  public CallbackObject getPtr() {
    long cPtr = CallbackJNI.CallbackObjectPointerWrapper_getPtr(swigCPtr, this);
    // A zero native pointer yields null. Otherwise the result is a new handle that owns the
    // pointer and frees it on delete or finalization.
    return (cPtr == 0) ? null : new CallbackObject(cPtr, true);
  }

}
