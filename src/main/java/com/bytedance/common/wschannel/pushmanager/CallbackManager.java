/*
 * Java handle for a native callback manager. Observers are added or removed by their native
 * pointers, and the callbackOn methods pass events to the native side with states converted to
 * their integer values.
 */
package com.bytedance.common.wschannel.pushmanager;

public class CallbackManager {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  public CallbackManager() {
    this(CallbackJNI.new_CallbackManager(), true);
  }

  protected CallbackManager(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CallbackManager obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees native memory only when this handle owns it, then zeroes the pointer so a second delete
   * or the finalizer does nothing. The method is synchronized so an explicit delete and the
   * finalizer cannot both free the memory.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CallbackJNI.delete_CallbackManager(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void addObserver(Callee callee) {
    // A null callee is passed as pointer 0.
    CallbackJNI.CallbackManager_addObserver(swigCPtr, this, Callee.getCPtr(callee), callee);
  }

  public void removeObserver(Callee callee) {
    CallbackJNI.CallbackManager_removeObserver(swigCPtr, this, Callee.getCPtr(callee), callee);
  }

  public void callbackOnMessageReceived(CallbackObject callbackObject) {
    CallbackJNI.CallbackManager_callbackOnMessageReceived(swigCPtr, this, CallbackObject.getCPtr(callbackObject), callbackObject);
  }

  public void callbackOnConnectionStateChanged(Callee.ConnectionState state, String url) {
    CallbackJNI.CallbackManager_callbackOnConnectionStateChanged(swigCPtr, this, state.swigValue(), url);
  }

  public void callbackOnConnectionError(Callee.ConnectionState state, String url, String information) {
    CallbackJNI.CallbackManager_callbackOnConnectionError(swigCPtr, this, state.swigValue(), url, information);
  }

}
