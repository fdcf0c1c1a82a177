/*
 * Base RecyclerView adapter that stores an optional ClickListener and lets subclasses forward item
 * clicks through onClickChild.
 */
package com.eldania.ishop.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class OnClickAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private ClickListener listener;

    public interface ClickListener{
        void onClickChild(int postion, View view);
    }
    public OnClickAdapter(ClickListener listener) {
        super();
        this.listener = listener;
    }
    /**
     * A null listener is allowed, and clicks are then dropped without any call.
     */
    protected void onClickChild(int postion, View view){
        if(listener != null){
            listener.onClickChild(postion, view);
        }
    }
}
