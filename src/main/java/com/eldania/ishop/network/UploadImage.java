/*
 * Holds one image to upload: its local path, the cloud URL it ends up with and the pixel size of
 * the uploaded version, all filled in place by ShareUploader.
 */
package com.eldania.ishop.network;

public class UploadImage{
    String localfile;
    String cloud_url;
    int imgWidth,imgHeight;

    public UploadImage(String localfile, String cloud_url) {
        this.localfile = localfile;
        this.cloud_url = cloud_url;
    }

    public UploadImage setDimension(int width,int height){
        this.imgWidth = width;
        this.imgHeight = height;
        return this;
    }

    public String getLocalfile() {
        return localfile;
    }

    public String getCloudUrl() {
        return cloud_url;
    }

    public int getImgWidth() {
        return imgWidth;
    }

    public int getImgHeight() {
        return imgHeight;
    }

    /**
     * Returns a new object with the same four field values, so changes to the copy leave this one
     * untouched.
     */
    public UploadImage getCopy(){
        UploadImage newimg = new UploadImage(this.localfile,this.cloud_url);
        newimg.imgWidth=imgWidth;
        newimg.imgHeight=imgHeight;
        return newimg;
    }
}
