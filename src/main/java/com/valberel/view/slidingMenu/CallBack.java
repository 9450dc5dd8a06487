/*
 * Declares a single no-argument notification, onCompute, which MySlidingMenu can hold through
 * setCallBack.
 */
package com.valberel.view.slidingMenu;

public interface CallBack {

	void onCompute();
}
