/*
 * Base of the action classes; its package-private constructor keeps subclasses inside this
 * package.
 */
package com.solrinex.tucsy.a5.actions;

public abstract class ViewAction {

    ViewAction(int tag, int viewId) {
    }

}
