/*
 * Shows a text document from a raw resource as a scrolling list, one row per line. Optional tags
 * in each line set that row's color and alignment. onCreate parses the whole file into TextDetail
 * records before the adapter is attached, and TextAdapter binds each record to one inflated
 * TextView.
 */
package com.eldania.ishop.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldania.ishop.R;
import com.eldania.ishop.status.StatusBarCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ActivityProtocol extends AppBaseActivity {

    private RecyclerView recyclerView;
    private ImageView returnIcon;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol);
        View headerView = findViewById(R.id.headerView);
        StatusBarCompat.translucentStatusBar(this, true);
        StatusBarCompat.fistSystemWidthPadding(this, headerView);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        returnIcon = (ImageView) findViewById(R.id.returnIcon);

        // Any exception while reading is caught, so the list still shows the lines parsed before
        // it.
        List<TextDetail> datalist = new ArrayList<>();
        try {
            InputStream is = getResources().openRawResource(R.raw.protocol);
            InputStreamReader ir = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(ir);
            String line;
            while ((line = br.readLine()) != null) {
                TextDetail data;
                int color = Color.WHITE;
                int gravity;
                // a line may start with "[color#RRGGBB]" to set its text color
                if (line.startsWith("[color")) {
                    // The color is the seven characters after "[color" and one more character. For
                    // "[color=#FF0000]Title", pref is "[color=#FF0000]", text is "#FF0000" and
                    // line becomes "Title". A color that Color.parseColor rejects throws, and the
                    // catch below stops reading the remaining lines.
                    int index = line.indexOf("]") + 1;
                    String pref = line.substring(0, index);
                    String text = pref.substring(7, 14);
                    line = line.substring(index);
                    color = Color.parseColor(text);
                }

                // "[center]" anywhere in the line centers it and is removed. All other lines are
                // left-aligned and indented by four spaces.
                if (line.contains("[center]")) {
                    gravity = Gravity.CENTER;
                    line = line.replace("[center]", "");
                } else {
                    gravity = Gravity.LEFT;
                    line = "    " + line;
                }
                data = new TextDetail(color, gravity, line);
                datalist.add(data);
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        LinearLayoutManager manager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(manager);
        TextAdapter adapter = new TextAdapter(getLayoutInflater(), datalist);
        recyclerView.setAdapter(adapter);

        returnIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * The item layout's root must be a TextView, because onBindViewHolder casts itemView to one.
     */
    static class TextAdapter extends RecyclerView.Adapter<TextHolder> {

        private LayoutInflater inflater;
        private List<TextDetail> datalist;

        public TextAdapter(LayoutInflater inflater, List<TextDetail> datalist) {
            this.inflater = inflater;
            this.datalist = datalist;
        }

        @Override
        public TextHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.item_usrprotocol, parent, false);
            TextHolder holder = new TextHolder(itemView);
            return holder;
        }

        @Override
        public void onBindViewHolder(TextHolder holder, int position) {
            TextView text = (TextView) holder.itemView;
            TextDetail data = datalist.get(position);
            // Gravity, color and text are all set on every bind, so a reused row never keeps the
            // previous line's style.
            text.setGravity(data.gravity);
            text.setTextColor(data.color);
            text.setText(data.content);
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }
    }

    static class TextHolder extends RecyclerView.ViewHolder {

        public TextHolder(View itemView) {
            super(itemView);
        }
    }

    static class TextDetail {
        public final int color;
        public final int gravity;
        public final String content;

        public TextDetail(int color, int gravity, String content) {
            this.color = color;
            this.gravity = gravity;
            this.content = content;
        }
    }
}
