/*
 * Full-size dialog that lists the user's weekly prize entries. The first show fetches the list
 * with a myweekprize request and caches it in historylist. Later shows keep the existing adapter
 * and send no new request. Each row shows an order number, a date from the entry's timestamp and a
 * status chosen from the result code. dismiss destroys the stored HttpRequest before closing.
 */
package com.eldania.ishop.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.eldania.ishop.R;
import com.eldania.ishop.adapter.WeekPrizeHolder;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.ListCallback;
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.WeekHistory;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeekEarlyDialog extends BaseMatchDialog {
    private TextView dialogPrompt;
    private RecyclerView recyclerView;
    private Button closeButton;
    /**
     * Null until the first successful response. A failed request leaves it null, so the next show
     * retries.
     */
    private List<WeekHistory> historylist;
    private HttpRequest httpRequest;

    public WeekEarlyDialog(@NonNull Context context) {
        this(context, R.style.index_dialog);
    }

    public WeekEarlyDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_weekearly);
        dialogPrompt = (TextView) findViewById(R.id.dialogPrompt);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        closeButton = (Button) findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        if(historylist == null){
            requestlist();
        }
    }

    @Override
    public void dismiss() {
        // Runs before the window closes, on the request created by the first requestlist call.
        httpRequest.destroy();
        super.dismiss();
    }

    private void requestlist(){
        ListCallback<WeekHistory> callback = new ListCallback<WeekHistory>() {
            @Override
            public WeekHistory create() {
                return new WeekHistory();
            }

            @Override
            public JSONArray array(JSONObject response) throws Exception {
                // Entries are read from the "datas" array of the response body.
                return response.getJSONArray("datas");
            }

            @Override
            public void onSuccess(List<WeekHistory> list) {
                historylist = list;
                recyclerView.setAdapter(new WeekAdapter(list));
                // An empty list still gets an adapter with no rows, and the prompt text becomes
                // visible.
                if(historylist.isEmpty()){
                    dialogPrompt.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(int errorCode, String err) {
                ToastHelper.show(err);
            }
        };
        httpRequest = HttpRequest.newInstance()
        .add("action", "myweekprize")
        .getlist(callback);
    }

    public class WeekAdapter extends RecyclerView.Adapter<WeekPrizeHolder> {
        private List<WeekHistory> datalist;

        public WeekAdapter(List<WeekHistory> datalist) {
            this.datalist = datalist;
        }

        @Override
        public WeekPrizeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_week_early, parent, false);
            return new WeekPrizeHolder(itemView);
        }

        @Override
        public void onBindViewHolder(WeekPrizeHolder holder, int position) {
            WeekHistory data = datalist.get(position);
            holder.weekcode.setText(data.orderno);
            // addtime is in seconds. Multiplying by 1000L does the arithmetic in long, because a
            // seconds value around 1.7 billion times 1000 would overflow int's maximum of about
            // 2.1 billion.
            holder.datetime.setText(CommonUtil.timestamp2date(data.addtime*1000L, "yyyy-MM-dd"));
            // result 0 and 1 map to the first two labels. Any other value, such as 2 or -1, gets
            // the third.
            holder.weekstat.setText(data.result == 0 ? "未开奖" : (data.result == 1 ? "已中奖" : "未中奖"));
            // Set on every bind, not only for winners, because recycled holders keep the
            // visibility from their previous row.
            holder.weekicon.setVisibility(data.result == 1 ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }
    }
}
