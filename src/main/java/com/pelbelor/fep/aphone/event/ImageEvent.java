/*
 * Carries a reference to one ImageView widget in a public field.
 */
package com.pelbelor.fep.aphone.event;

import android.widget.ImageView;

/**
 * 携带图片控件的事件
 *
 */
public class ImageEvent {

	public ImageView image;

	public ImageEvent(ImageView image){
        this.image = image;
    }
}
