/*
 * Action for the reflection-without-params type, built from a view id and a method name.
 */
package com.solrinex.tucsy.a5.actions;

import com.solrinex.tucsy.remoteviews.ViewActionType;

public class ReflectionWithoutParamsAction extends ViewAction {

    public ReflectionWithoutParamsAction(int viewId, String methodName) {
        super(ViewActionType.REFLECTION_WITHOUT_PARAMS.getTag(), viewId);
    }

}
