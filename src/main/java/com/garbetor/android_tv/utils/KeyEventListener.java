/*
 * Lets an object receive key-down events with Android's onKeyDown signature.
 */
package com.garbetor.android_tv.utils;

import android.view.KeyEvent;

public interface KeyEventListener {
    boolean onKeyDown(int keyCode, KeyEvent event);
}
