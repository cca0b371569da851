/*
 * Stand-in for the device's hidden telephony interface, which SDK 35 holds without endCall(). It
 * is here only so the code compiles; the test runner has the host load this copy.
 */
package com.android.internal.telephony;

public interface ITelephony {
    boolean endCall();
}
