package com.eldania.ishop.object;

/**
 * The same record as ProviceCity, under the name PrefectureDialog uses.
 */
public class Prefecture extends ProviceCity {

    public Prefecture(int id, String name, int parentid) {
        super(id, name, parentid);
    }
}
