/*
 * Shows a three-level region picker (province, then city, then area) built from a nested JSON tree
 * in a raw resource. The constructor flattens that tree depth-first into the prefectures array,
 * where each entry keeps its parent's id. Every later list is found by scanning the filled part of
 * that array for a matching parentId. Picking a province rebuilds the city list, and picking a
 * city rebuilds the area list, while the three tab labels switch which RecyclerView is visible.
 * The OptionListener gets the chosen triple when an area is tapped, or gets a null area when the
 * city has no children, and the dialog then closes.
 */
package com.eldania.ishop.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldania.ishop.R;
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.object.Prefecture;
import com.eldania.ishop.status.StatusBarCompat;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrefectureDialog extends Dialog {

    private TextView provTextView, cityTextView, areaTextView;
    private RecyclerView provRecycler, cityRecycler, areaRecycler;
    private List<Prefecture> provDataList, cityDataList, areaDataList;
    /**
     * Current choice at each level. A new choice higher up resets the lower ones to null in
     * changeCityList and changeAreaList.
     */
    private Prefecture select_prov, select_city, select_area;

    /**
     * Flattened region tree in depth-first order, so a node is stored before its children. Only
     * indexes below arrayLength hold entries.
     */
    private Prefecture prefectures[];
    /**
     * Count of filled slots in prefectures, which is also the next free index for readPrefecture.
     * Every scan loops only up to it.
     */
    private int arrayLength;

    public PrefectureDialog(@NonNull Context context) {
        this(context, R.style.ishop_dialog);
    }

    public PrefectureDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        provDataList = new ArrayList<>();
        cityDataList = new ArrayList<>();
        areaDataList = new ArrayList<>();

        setContentView(R.layout.dialog_prefecture);
        StatusBarCompat.translucentStatusBar(this, true);

        provTextView = (TextView) this.findViewById(R.id.provTextView);
        cityTextView = (TextView) this.findViewById(R.id.cityTextView);
        areaTextView = (TextView) this.findViewById(R.id.areaTextView);

        provRecycler = (RecyclerView) this.findViewById(R.id.provRecycler);
        cityRecycler = (RecyclerView) this.findViewById(R.id.cityRecycler);
        areaRecycler = (RecyclerView) this.findViewById(R.id.areaRecycler);

        provRecycler.setLayoutManager(new LinearLayoutManager(context));
        cityRecycler.setLayoutManager(new LinearLayoutManager(context));
        areaRecycler.setLayoutManager(new LinearLayoutManager(context));


        try {
            InputStream is = context.getResources().openRawResource(R.raw.province);
            String json = CommonUtil.getString(is);
            is.close();
            JSONArray array = new JSONArray(json);
            // Fixed capacity: the JSON tree must hold no more nodes than this.
            prefectures = new Prefecture[20000];
            // Top-level nodes get parent id 0, which is how the loop below picks out provinces. If
            // opening or parsing fails before anything is stored, the trace is printed,
            // arrayLength stays 0 and the province list is empty.
            readPrefecture(array, 0, prefectures);
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < arrayLength; i++) {
            Prefecture data = prefectures[i];
            if (data.parentId == 0) {
                provDataList.add(data);
            }

        }

        // Tab labels only switch which list is shown; they change no selection.
        provTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchSelected(0);
            }
        });

        cityTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchSelected(1);
            }
        });

        areaTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchSelected(2);
            }
        });

        OptionAdapter adapter = new OptionAdapter(provDataList, new SelectListener() {
            @Override
            public void onOptionClick(Prefecture option) {
                // Tapping the same province again keeps the city list and any city choice as they
                // are, and only moves to the city tab.
                if (select_prov != option) {
                    select_prov = option;
                    changeCityList();
                }
                switchSelected(1);
            }
        });
        provRecycler.setAdapter(adapter);

    }

    private OptionListener listener;

    public void setOptionListener(OptionListener listener) {
        this.listener = listener;
    }

    /**
     * Recursive pre-order walk. Each object needs an int "id" and a string "name", and an optional
     * "son" array holds its children, which are read with this id as their parent. Example:
     * [{id:1,name:A,son:[{id:2,name:B}]}] fills slot 0 with (1,A,0) and slot 1 with (2,B,1). A
     * missing id or name makes getInt or getString throw, which ends the whole read.
     */
    public void readPrefecture(JSONArray array, int parentid, Prefecture[] prefectures) throws Exception {
        int length = array.length();
        for (int i = 0; i < length; i++) {
            JSONObject json = array.getJSONObject(i);
            int id = json.getInt("id");
            String name = json.getString("name");
            prefectures[arrayLength++] = new Prefecture(id, name, parentid);
            if (json.has("son")) {
                JSONArray son = json.getJSONArray("son");
                readPrefecture(son, id, prefectures);
            }
        }
    }

    /**
     * Rebuilds the city level for select_prov. It shows the city tab, hides the area tab until a
     * city is picked, resets the lower choices and labels, and collects every entry whose parent
     * is the province.
     */
    private void changeCityList() {
        cityTextView.setVisibility(View.VISIBLE);
        areaTextView.setVisibility(View.GONE);
        provTextView.setText(select_prov.name);
        cityTextView.setText("请选择");
        areaTextView.setText("请选择");
        cityDataList.clear();
        select_city = null;
        select_area = null;

        for (int i = 0; i < arrayLength; i++) {
            Prefecture p = prefectures[i];
            if (p.parentId == select_prov.id) {
                cityDataList.add(p);
            }
        }

        // cityDataList is the same list each time, cleared and refilled, so a new adapter is set
        // here to start with no highlighted row.
        OptionAdapter adapter = new OptionAdapter(cityDataList, new SelectListener() {
            @Override
            public void onOptionClick(Prefecture option) {
                // The isEmpty check lets a second tap on the same city still rebuild. For example,
                // a city with no areas fires the listener and closes the dialog; if the dialog is
                // shown again and that city is tapped, it fires again.
                if (select_city != option || areaDataList.isEmpty()) {
                    select_city = option;
                    changeAreaList();
                }
                switchSelected(2);
            }
        });
        cityRecycler.setAdapter(adapter);
        areaRecycler.setAdapter(null);
        // Shows the province list; the province click handler then switches to the city list right
        // after this returns.
        switchSelected(0);
    }

    /**
     * Rebuilds the area level for select_city the same way. A city with no children ends the
     * selection at once instead of showing an empty list.
     */
    private void changeAreaList() {
        areaTextView.setVisibility(View.VISIBLE);
        cityTextView.setText(select_city.name);
        areaTextView.setText("请选择");
        select_area = null;

        areaDataList.clear();
        for (int i = 0; i < arrayLength; i++) {
            Prefecture p = prefectures[i];
            if (p.parentId == select_city.id) {
                areaDataList.add(p);
            }

        }

        if (areaDataList.isEmpty()) {
            if (listener != null) {
                // select_area is null on this path, so listeners must accept a null area.
                listener.onOptionSelect(select_prov, select_city, select_area);
            }
            dismiss();
        } else {
            OptionAdapter adapter = new OptionAdapter(areaDataList, new SelectListener() {
                @Override
                public void onOptionClick(Prefecture option) {
                    select_area = option;
                    // Here the dialog is dismissed before the listener runs, which is the reverse
                    // of the no-area path above.
                    PrefectureDialog.this.dismiss();
                    if (listener != null) {
                        listener.onOptionSelect(select_prov, select_city, select_area);
                    }
                }
            });
            areaRecycler.setAdapter(adapter);
        }

    }

    /**
     * 0, 1 and 2 mean province, city and area. The matching list is shown and its tab label is
     * marked selected; any other value hides all three lists.
     */
    private void switchSelected(int index) {
        provRecycler.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        cityRecycler.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
        areaRecycler.setVisibility(index == 2 ? View.VISIBLE : View.GONE);

        provTextView.setSelected(index == 0);
        cityTextView.setSelected(index == 1);
        areaTextView.setSelected(index == 2);
    }

    static class OptionHolder extends RecyclerView.ViewHolder {

        private TextView lable;

        public OptionHolder(View itemView) {
            super(itemView);
            lable = (TextView) itemView.findViewById(R.id.lable);
        }
    }

    /**
     * Lists one level of regions and keeps at most one highlighted row. The list is held by
     * reference, so the dialog's clearing and refilling shows through.
     */
    private class OptionAdapter extends RecyclerView.Adapter<OptionHolder> {

        private List<Prefecture> datalist;
        /**
         * Adapter position of the highlighted row, or -1 until a row is tapped.
         */
        private int selected;
        private SelectListener listener;

        public OptionAdapter(List<Prefecture> datalist, SelectListener listener) {
            this.datalist = datalist;
            this.listener = listener;
            selected = -1;
        }

        @Override
        public OptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemtView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_prefecture_view, parent, false);
            OptionHolder holder = new OptionHolder(itemtView);
            return holder;
        }

        @Override
        public void onBindViewHolder(OptionHolder holder, final int position) {
            Prefecture data = datalist.get(position);
            holder.lable.setText(data.name);
            holder.lable.setSelected(position == selected);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Rebinds both the old and the new row so onBindViewHolder moves the
                    // highlight. For example, tapping row 3 after row 1 redraws rows 1 and 3.
                    if (selected >= 0) {
                        notifyItemChanged(selected);
                    }
                    selected = position;
                    notifyItemChanged(selected);

                    Prefecture option = datalist.get(selected);
                    if (listener != null) {
                        listener.onOptionClick(option);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }
    }


    public interface SelectListener {
        void onOptionClick(Prefecture option);
    }

    /**
     * Result callback. area is null when the chosen city has no sub-areas, and the callback is not
     * called if the dialog is closed any other way.
     */
    public interface OptionListener {
        void onOptionSelect(Prefecture prov, Prefecture city, Prefecture area);
    }
}
