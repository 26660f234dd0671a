/*
 * Callback for a finished picture selection, given as bytes and a path.
 */
package com.selvirel.select.picture.listener;

/**
 * 选择照片结果回调
 */
public interface ISelectPictureListener{
    public void onPictureSelected(byte[] bytes, String path);
}
