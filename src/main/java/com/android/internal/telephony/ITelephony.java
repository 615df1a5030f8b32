package com.android.internal.telephony;

import android.os.RemoteException;

/**
 * The phone's hidden telephony binder interface as TucsyHelpers.CallController sees it: the object
 * that TelephonyManager's hidden getITelephony() returns (reached by reflection) is cast to this
 * type to answer or end a call on devices older than the public TelecomManager calls. It carries
 * the framework's own name: on a device the framework's interface is the one loaded, so the cast
 * holds, while under any other name it could never succeed.
 */
public interface ITelephony {
    /**
     * Answers the currently ringing call.
     */
    void answerRingingCall() throws RemoteException;

    /**
     * Ends the current call. Returns true if a call was ended.
     */
    boolean endCall() throws RemoteException;
}
