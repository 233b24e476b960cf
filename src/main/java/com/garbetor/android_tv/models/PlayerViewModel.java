/*
 * Holds a single HDMI-disconnect flag in LiveData for observers; setHDMIDisconnected calls
 * setValue, so it must run on the main thread.
 */
package com.garbetor.android_tv.models;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class PlayerViewModel extends ViewModel {
    private final MutableLiveData<Boolean> hdmiDisconnect = new MutableLiveData<>();

    public LiveData<Boolean> getHDMIDisconnect() {
        return hdmiDisconnect;
    }

    public void setHDMIDisconnected(boolean isDisconnected) {
        hdmiDisconnect.setValue(isDisconnected);
    }
}
