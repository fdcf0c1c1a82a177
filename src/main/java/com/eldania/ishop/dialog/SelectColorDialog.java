/*
 * A dialog that lists strings in a vertical RecyclerView and reports the tapped one to an
 * OnColorListener. Tapping records the choice, notifies the listener, refreshes the highlight and
 * cancels the dialog. The listener is read at click time, so it can be set at any point before a
 * tap.
 */
package com.eldania.ishop.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldania.ishop.R;

import java.util.List;

public class SelectColorDialog extends BaseWrapDialog {

    private RecyclerView recyclerView;
    private OnColorListener colorListener;

    public SelectColorDialog(@NonNull Context context) {
        this(context, R.style.index_dialog);
    }

    public SelectColorDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);

        setContentView(R.layout.dialog_selectcolor);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
    }

    /**
     * Holds the selected index for as long as it is attached; it starts at 0, so the first row is
     * highlighted until another is tapped.
     */
    private class ColorAdapter extends RecyclerView.Adapter<ColorHolder> {

        private List<String> datalist;
        private int selcted;

        public ColorAdapter(List<String> datalist) {
            this.datalist = datalist;
            this.selcted = 0;
        }

        @Override
        public ColorHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_standard_lable, parent, false);

            return new ColorHolder(view);
        }

        @Override
        public void onBindViewHolder(ColorHolder holder, final int position) {

            final String color = datalist.get(position);

            holder.lable.setText(color);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The position comes from bind time. notifyDataSetChanged rebinds the rows so
                    // the highlight moves before cancel closes the dialog.
                    selcted = position;
                    if (colorListener != null) {
                        colorListener.onColorPicked(color);
                    }
                    notifyDataSetChanged();
                    cancel();
                }
            });
            // Marks only the row whose position matches the stored index as selected.
            holder.itemView.setSelected(selcted == position);
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }

    }

    static class ColorHolder extends RecyclerView.ViewHolder {

        private TextView lable;

        public ColorHolder(View itemView) {
            super(itemView);
            lable = (TextView) itemView.findViewById(R.id.lable);
        }
    }

    public void setOnColorListener(OnColorListener colorListener) {
        this.colorListener = colorListener;
    }

    /**
     * Each call builds a fresh adapter, so the selection resets to the first row.
     */
    public void setColorList(List<String> datalist) {
        ColorAdapter adapter = new ColorAdapter(datalist);
        recyclerView.setAdapter(adapter);
    }

    public interface OnColorListener {
        void onColorPicked(String color);
    }
}
