/*
 * MyCamera's public iState field holds this callback for a state with a bitmap.
 */
package com.tutk.kalay.camera;

import android.graphics.Bitmap;

/**
 * Told when the tile of a camera should be drawn again.
 */
public interface IState {
    void getState(int state, Bitmap bmp);
}
