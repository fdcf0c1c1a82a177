/*
 * Full-screen dialog that shows a count taken from a GoodsRank list, a task number and a goods
 * title. The constructor inflates achieved_dialog, makes the status bar translucent, fits the
 * PercentLayout to the screen and wires the button to dismiss. setPostList must run after
 * construction; it fills the text and returns the dialog for chaining.
 */
package com.eldania.ishop.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.eldania.ishop.R;
import com.eldania.ishop.parser.GoodsRank;
import com.eldania.ishop.status.StatusBarCompat;
import com.eldania.ishop.widget.PercentLayout;

import java.util.List;

public class AchievedDialog extends Dialog {

    private TextView killPersion;
    private TextView postTaskNo;
    private TextView goodsTitle;
    private Button enterButton;

    private List<GoodsRank> postlist;

    public AchievedDialog(@NonNull Context context) {
        this(context, R.style.ishop_dialog);
    }

    public AchievedDialog(@NonNull Context context, boolean cancelable,
                          @Nullable DialogInterface.OnCancelListener cancelListener) {
        // Delegates to the themed constructor first, so the views exist before the cancel settings
        // are applied.
        this(context, R.style.ishop_dialog);
        setOnCancelListener(cancelListener);
        setCancelable(cancelable);
    }

    public AchievedDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.achieved_dialog);

        StatusBarCompat.translucentStatusBar(this, true);

        PercentLayout scaleLayout = (PercentLayout) findViewById(R.id.scaleLayout);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) scaleLayout.getLayoutParams();
        // 获取父布局的宽度，挂在在最外层dialog
        int width_pixel = context.getResources().getDisplayMetrics().widthPixels - lp.leftMargin - lp.rightMargin;
        // Available height is the screen height minus the statusbarHeight dimension.
        int heightPixel = context.getResources().getDisplayMetrics().heightPixels;
        heightPixel -= context.getResources().getDimensionPixelSize(R.dimen.statusbarHeight);
        // 获取长宽比例
        float viewAspect = scaleLayout.getViewAspect();
        // The height the layout would need at full width; e.g. a width of 1000 with an aspect of
        // 0.5 needs 2000.
        float scaleHeight = width_pixel / viewAspect;
        // If that height is more than the room available, say 1800, the width shrinks to 1800 *
        // 0.5 = 900 so the whole layout fits vertically; otherwise the layout params are left
        // untouched.
        if (scaleHeight > heightPixel) {
            lp.width = (int) (heightPixel * viewAspect);
            scaleLayout.setLayoutParams(lp);
        }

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

    public AchievedDialog setPostList(List<GoodsRank> list, String title, String taskNo) {
        postlist = list;
        // The count is the list size minus one, e.g. a list of 5 shows 4.
        killPersion.setText("成功秒杀" + (postlist.size() - 1) + "人、获得宝贝");
        postTaskNo.setText(taskNo);
        goodsTitle.setText(title);
        return this;
    }
}
