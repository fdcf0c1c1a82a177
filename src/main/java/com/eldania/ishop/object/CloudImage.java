package com.eldania.ishop.object;

/**
 * An image on the server: its url and its size in pixels.
 */
public class CloudImage {

    public String url;
    public int width;
    public int height;

    public CloudImage(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }
}
