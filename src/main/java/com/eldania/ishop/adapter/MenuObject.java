/*
 * Immutable menu entry holding id, image and label strings; DefaultMenuAdapter displays only the
 * label.
 */
package com.eldania.ishop.adapter;

public class MenuObject {
    public final String id;
    public final String image;
    public final String lable;

    public MenuObject(String id,String image, String lable) {
        this.id = id;
        this.image = image;
        this.lable = lable;
    }
}
