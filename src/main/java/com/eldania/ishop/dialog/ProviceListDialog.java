/*
 * Lets the user pick a province, then a city, then optionally an area from a tree read once from a
 * raw JSON resource, and reports the picks through OptionListener. The constructor flattens the
 * tree into the shared prefectures array and records each node's parent id; each later list is
 * built by scanning that array for children of the current pick. Three tab labels and three
 * RecyclerViews are paired by index 0, 1, 2 in switchSelected, which shows one list at a time. A
 * pick at one level resets the levels below it, and the dialog closes once an area, or a city
 * without areas, is chosen.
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
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.object.ProviceCity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProviceListDialog extends BaseMatchDialog {

    /**
     * Count of filled slots in prefectures; readPrefecture uses it as its write index, and every
     * scan stops here rather than at the array's length.
     */
    private int arrayLength;
    private OptionListener listener;

    /**
     * Current picks; a null lower level means nothing has been chosen there since the level above
     * last changed.
     */
    private ProviceCity select_prov;
    private ProviceCity select_city;
    private ProviceCity select_area;

    /**
     * Flat, depth-first copy of the whole JSON tree; only the first arrayLength entries are valid.
     */
    private ProviceCity[] prefectures;
    private List<ProviceCity> provDataList = new ArrayList<>();
    private List<ProviceCity> cityDataList = new ArrayList<>();
    private List<ProviceCity> areaDataList = new ArrayList<>();

    private TextView provTextView;
    private TextView cityTextView;
    private TextView areaTextView;

    private RecyclerView provRecycler;
    private RecyclerView cityRecycler;
    private RecyclerView areaRecycler;

    public ProviceListDialog(@NonNull Context context) {
        this(context, R.style.index_dialog);
    }

    public ProviceListDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_provicelist);

        provTextView = (TextView) findViewById(R.id.provTextView);
        cityTextView = (TextView) findViewById(R.id.cityTextView);
        areaTextView = (TextView) findViewById(R.id.areaTextView);
        provRecycler = (RecyclerView) findViewById(R.id.provRecycler);
        cityRecycler = (RecyclerView) findViewById(R.id.cityRecycler);
        areaRecycler = (RecyclerView) findViewById(R.id.areaRecycler);
        provRecycler.setLayoutManager(new LinearLayoutManager(context));
        cityRecycler.setLayoutManager(new LinearLayoutManager(context));
        areaRecycler.setLayoutManager(new LinearLayoutManager(context));

        // If reading or parsing fails, the exception is printed and arrayLength keeps the number
        // of nodes read so far, so the province list holds only those.
        try {
            InputStream is = context.getResources().openRawResource(R.raw.province);
            String content = CommonUtil.getString(is);
            is.close();

            JSONArray array = new JSONArray(content);

            prefectures = new ProviceCity[20000];
            readPrefecture(array, 0, prefectures);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must run after readPrefecture: top-level nodes were stored with parent id 0, so they
        // form the province list.
        for (int i = 0; i < arrayLength; i++) {
            ProviceCity data = prefectures[i];
            if (data.parentId == 0) {
                provDataList.add(data);
            }
        }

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

        // Tapping the current province again keeps its city list and only switches to the city
        // tab; a different province rebuilds the list.
        OptionAdapter adapter = new OptionAdapter(provDataList, new SelectListener() {
            @Override
            public void onOptionClick(ProviceCity option) {
                if (select_prov != option) {
                    select_prov = option;
                    changeCityList();
                }
                switchSelected(1);
            }
        });
        provRecycler.setAdapter(adapter);
    }

    public void setOptionListener(OptionListener listener) {
        this.listener = listener;
    }

    /**
     * Depth-first walk that stores each node before its children, passing the node's own id as
     * parentid when it recurses into "son". Example: [{id:1,name:A,son:[{id:11,name:B}]}] read
     * with parentid 0 stores (1,A,0) and then (11,B,1). Throws if an element lacks "id" or "name".
     */
    public void readPrefecture(JSONArray array, int parentid, ProviceCity[] prefectures) throws Exception {
        int length = array.length();
        for (int i = 0; i < length; i++) {
            JSONObject json = array.getJSONObject(i);

            int id = json.getInt("id");
            String name = json.getString("name");
            prefectures[arrayLength++] = new ProviceCity(id, name, parentid);

            if (json.has("son")) {
                JSONArray son = json.getJSONArray("son");
                readPrefecture(son, id, prefectures);
            }
        }
    }

    /**
     * Rebuilds the city list for select_prov, clears the city and area picks, hides the area tab
     * and resets both lower captions.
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
            ProviceCity p = prefectures[i];
            if (p.parentId == select_prov.id) {
                cityDataList.add(p);
            }
        }

        OptionAdapter adapter = new OptionAdapter(cityDataList, new SelectListener() {
            @Override
            public void onOptionClick(ProviceCity option) {
                // Reruns changeAreaList for the same city when the area list is empty, so tapping
                // a city without areas again reports the selection again instead of only switching
                // tabs.
                if (select_city != option || areaDataList.isEmpty()) {
                    select_city = option;
                    changeAreaList();
                }
                switchSelected(2);
            }
        });
        cityRecycler.setAdapter(adapter);
        // Drops the previous province's area list so it cannot be shown under the new cities.
        areaRecycler.setAdapter(null);
        // Shows the province list; the province click handler switches to the city tab right after
        // this returns.
        switchSelected(0);
    }

    /**
     * Collects the areas of select_city. With none, the pick is final: the listener gets a null
     * area and the dialog closes. Otherwise an area list is installed, and tapping an entry closes
     * the dialog and reports all three levels.
     */
    private void changeAreaList() {
        areaTextView.setVisibility(View.VISIBLE);
        cityTextView.setText(select_city.name);
        areaTextView.setText("请选择");
        select_area = null;
        areaDataList.clear();

        for (int i = 0; i < arrayLength; i++) {
            ProviceCity p = prefectures[i];
            if (p.parentId == select_city.id) {
                areaDataList.add(p);
            }
        }

        if (areaDataList.isEmpty()) {
            if (listener != null) {
                listener.onOptionSelect(select_prov, select_city, select_area);
            }
            dismiss();
        } else {
            OptionAdapter adapter = new OptionAdapter(areaDataList, new SelectListener() {
                @Override
                public void onOptionClick(ProviceCity option) {
                    select_area = option;
                    dismiss();
                    if (listener != null) {
                        listener.onOptionSelect(select_prov, select_city, select_area);
                    }
                }
            });
            areaRecycler.setAdapter(adapter);
        }
    }

    /**
     * Index 0, 1 or 2 selects province, city or area: only the matching list is visible and only
     * the matching tab is marked selected.
     */
    private void switchSelected(int index) {
        provRecycler.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        cityRecycler.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
        areaRecycler.setVisibility(index == 2 ? View.VISIBLE : View.GONE);

        provTextView.setSelected(index == 0);
        cityTextView.setSelected(index == 1);
        areaTextView.setSelected(index == 2);
    }

    /**
     * Single-choice list; selected holds the highlighted position and is -1 until a row is tapped.
     */
    private class OptionAdapter extends RecyclerView.Adapter<OptionHolder> {
        private List<ProviceCity> datalist;
        private SelectListener listener;
        private int selected;

        public OptionAdapter(List<ProviceCity> datalist, SelectListener listener) {
            this.datalist = datalist;
            this.listener = listener;
            selected = -1;
        }

        @Override
        public OptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemtView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_standard_lable, parent, false);
            return new OptionHolder(itemtView);
        }

        @Override
        public void onBindViewHolder(OptionHolder holder, final int position) {
            ProviceCity data = datalist.get(position);
            holder.lable.setText(data.name);
            holder.lable.setSelected(position == selected);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rebinds the previously highlighted row and the tapped row so only the new
                    // one shows as selected.
                    if (selected >= 0) {
                        notifyItemChanged(selected);
                    }

                    selected = position;
                    notifyItemChanged(selected);

                    ProviceCity option = datalist.get(selected);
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

    static class OptionHolder extends RecyclerView.ViewHolder {
        private TextView lable;

        public OptionHolder(View itemView) {
            super(itemView);
            lable = (TextView) itemView.findViewById(R.id.lable);
        }
    }

    public interface SelectListener {
        void onOptionClick(ProviceCity option);
    }

    public interface OptionListener {
        void onOptionSelect(ProviceCity prov, ProviceCity city, ProviceCity area);
    }
}
