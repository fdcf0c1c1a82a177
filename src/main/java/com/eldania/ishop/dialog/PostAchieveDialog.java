/*
 * A wrap-size result dialog that shows a count, a task number and a goods title, all filled by
 * setPostList. Its only button just dismisses it. The constructor that takes a cancel listener
 * first runs the themed constructor and then applies the cancel settings.
 */
package com.eldania.ishop.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.eldania.ishop.R;
import com.eldania.ishop.parser.GoodsRank;

import java.util.List;

public class PostAchieveDialog extends BaseWrapDialog {
    private TextView killPersion;
    private TextView postTaskNo;
    private TextView goodsTitle;
    private Button enterButton;
    /**
     * The list is stored but nothing else in this class reads it.
     */
    private List<GoodsRank> postlist;

    public PostAchieveDialog(@NonNull Context context) {
        this(context, R.style.index_dialog);
    }

    public PostAchieveDialog(@NonNull Context context,
                             boolean cancelable,
                             @Nullable DialogInterface.OnCancelListener cancelListener) {
        // The dialog is fully built with the default style before the cancel listener and the
        // cancelable flag are applied on top.
        this(context, R.style.index_dialog);
        setOnCancelListener(cancelListener);
        setCancelable(cancelable);
    }

    public PostAchieveDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);

        setContentView(R.layout.dialog_postachieve);

        killPersion = (TextView) findViewById(R.id.killPersion);
        postTaskNo = (TextView) findViewById(R.id.postTaskNo);
        goodsTitle = (TextView) findViewById(R.id.goodsTitle);
        enterButton = (Button) findViewById(R.id.enterButton);

        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Returns this so the call can be chained with show(). The count in the text is the list size
     * minus one, so a list of 5 entries shows 4. The list must be non-null because size() is
     * called on it.
     */
    public PostAchieveDialog setPostList(List<GoodsRank> list, String title, String taskNo) {
        this.postlist = list;
        killPersion.setText("成功秒杀" + (postlist.size() - 1) + "人、获得宝贝");
        postTaskNo.setText(taskNo);
        goodsTitle.setText(title);
        return this;
    }
}
