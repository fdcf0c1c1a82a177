/*
 * Gets the UploadImage on success, or nothing on failure.
 */
package com.eldania.ishop.network;

public interface ShareCallBack
{
    void onSuccess(UploadImage uploadImage);

    void onFailure();
}
