/*
 * A one-method listener interface whose onDone takes no arguments and returns nothing.
 */
package com.er.mo.apps.screenlock;

public interface Callback {

    void onDone();
}
