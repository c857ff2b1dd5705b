/*
 * Java handle for a native callback object, created with a sequence id; it exposes the object's
 * payload bytes and its id.
 */
package com.bytedance.common.wschannel.pushmanager;

public class CallbackObject {
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;

  public CallbackObject(int seq_id) {
    this(CallbackJNI.new_CallbackObject(seq_id), true);
  }

  protected CallbackObject(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CallbackObject obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Zeroing the pointer after the free makes repeated delete and finalize calls no-ops. A
   * non-owning handle only forgets the pointer.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CallbackJNI.delete_CallbackObject(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public byte[] payload() {
    return CallbackJNI.CallbackObject_payload(swigCPtr, this);
  }

  public void setPayload(String payload) {
    CallbackJNI.CallbackObject_setPayload(swigCPtr, this, payload);
  }

  public int seqId() {
    return CallbackJNI.CallbackObject_seqId(swigCPtr, this);
  }

}
