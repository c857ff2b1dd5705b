/*
 * Java side of a native callback receiver. Subclasses override onCallback,
 * onConnectionStateChanged and onConnectionError. Native code reaches those overrides through
 * CallbackJNI's director methods once the public constructor has connected the object.
 * ConnectionState maps the native integer states to named constants.
 */
package com.bytedance.common.wschannel.pushmanager;

public class Callee {
  private transient long swigCPtr;
  private transient boolean swigCMemOwn;
  
  protected Callee(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(Callee obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CallbackJNI.delete_Callee(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public void onCallback(CallbackObjectPointerWrapper cop) {
    // An exact Callee calls the native method normally. A subclass calling super goes to the
    // explicit base version instead, which runs the native base behavior without dispatching back
    // to the Java override.
    if (getClass() == Callee.class) CallbackJNI.Callee_onCallback(swigCPtr, this, CallbackObjectPointerWrapper.getCPtr(cop), cop); else CallbackJNI.Callee_onCallbackSwigExplicitCallee(swigCPtr, this, CallbackObjectPointerWrapper.getCPtr(cop), cop);
  }

  public void onConnectionStateChanged(ConnectionState state, String url) {
    if (getClass() == Callee.class) CallbackJNI.Callee_onConnectionStateChanged(swigCPtr, this, state.swigValue(), url); else CallbackJNI.Callee_onConnectionStateChangedSwigExplicitCallee(swigCPtr, this, state.swigValue(), url);
  }

  public void onConnectionError(ConnectionState state, String url, String information) {
    if (getClass() == Callee.class) CallbackJNI.Callee_onConnectionError(swigCPtr, this, state.swigValue(), url, information); else CallbackJNI.Callee_onConnectionErrorSwigExplicitCallee(swigCPtr, this, state.swigValue(), url, information);
  }

  public Callee() {
    this(CallbackJNI.new_Callee(), true);
    // Connects this object to its native counterpart so native calls reach Java overrides. The
    // final true asks for a weak global reference.
    CallbackJNI.Callee_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  /**
   * Both sides are updated, so the Java flag and the native object agree on which side frees the
   * memory.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    CallbackJNI.Callee_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    CallbackJNI.Callee_change_ownership(this, swigCPtr, true);
  }

  /**
   * Ownership is cleared before delete, so the native object is not freed here; only the pointer
   * is forgotten.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  /**
   * The constants get values 0 to 4 in declaration order, and these are the integers that
   * swigValue returns and swigToEnum accepts.
   */
  public static final class ConnectionState {
    public final static ConnectionState ConnectUnknown = new ConnectionState("ConnectUnknown");
    public final static ConnectionState Connecting = new ConnectionState("Connecting");
    public final static ConnectionState ConnectFailed = new ConnectionState("ConnectFailed");
    public final static ConnectionState ConnectClosed = new ConnectionState("ConnectClosed");
    public final static ConnectionState Connected = new ConnectionState("Connected");

    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    public static ConnectionState swigToEnum(int swigValue) {
      // The fast path indexes by value: for example, 3 returns swigValues[3], ConnectClosed. The
      // loop handles arrays whose values differ from their indexes, and an unknown value such as 7
      // throws.
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + ConnectionState.class + " with value " + swigValue);
    }

    private ConnectionState(String swigName) {
      this.swigName = swigName;
      this.swigValue = swigNext++;
    }

    private ConnectionState(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }

    private ConnectionState(String swigName, ConnectionState swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    /**
     * This array is declared after the constants, so static initialization has already built them
     * when it is filled.
     */
    private static ConnectionState[] swigValues = { ConnectUnknown, Connecting, ConnectFailed, ConnectClosed, Connected };
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

}
