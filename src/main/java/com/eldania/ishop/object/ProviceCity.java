package com.eldania.ishop.object;

/**
 * One province, city or area of res/raw/province. parentId is the id of the entry above it, 0 for
 * a province.
 */
public class ProviceCity {

    public int id;
    public String name;
    public int parentId;

    public ProviceCity(int id, String name, int parentid) {
        this.id = id;
        this.name = name;
        this.parentId = parentid;
    }
}
