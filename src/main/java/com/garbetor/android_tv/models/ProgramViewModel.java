/*
 * Empty ViewModel that holds only a log tag.
 */
package com.garbetor.android_tv.models;

import androidx.lifecycle.ViewModel;

public class ProgramViewModel extends ViewModel {
    private static final String TAG = "ProgramViewModel";
}
