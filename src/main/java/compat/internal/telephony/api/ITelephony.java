package compat.internal.telephony.api;

import android.os.RemoteException;

/**
 * The phone's hidden telephony binder interface as TucsyHelpers.CallController sees it: the object
 * that TelephonyManager's hidden getITelephony() returns (reached by reflection) is cast to this
 * type to answer or end a call on devices older than the public TelecomManager calls.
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
