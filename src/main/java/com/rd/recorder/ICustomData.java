/*
 * Supplies the overlay bitmap the renderer polls after each drawn frame.
 */
package com.rd.recorder;

import android.graphics.Bitmap;

/**
 * 自定义数据
 */
public interface ICustomData {
	Bitmap getBmp();
}
