/*
 * Red-packet result dialog. setBagData fills in the amount, title, notes and button text from a
 * GetRedBag. The continue button closes the dialog and, for a member who is not a VIP, opens the
 * VIP purchase screen, based on the member info cached in App.
 */
package com.eldania.ishop.dialog;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.vip.ActivityVipOpen;
import com.eldania.ishop.parser.GetRedBag;
import com.eldania.ishop.parser.MemberInfo;

public class OpenPacketDialog extends BaseWrapDialog {

    private TextView tvBagMoney;
    private TextView tvBagTitle;
    private TextView tvVipLable;
    private TextView tvTipLable;
    private Button btContinue;

    public OpenPacketDialog(@NonNull Context context) {
        this(context, R.style.index_dialog);
    }

    public OpenPacketDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_openpacket);

        tvBagMoney = (TextView) findViewById(R.id.tvBagMoney);
        tvBagTitle = (TextView) findViewById(R.id.tvBagTitle);
        tvVipLable = (TextView) findViewById(R.id.tvVipLable);
        tvTipLable = (TextView) findViewById(R.id.tvTipLable);
        btContinue = (Button) findViewById(R.id.btContinue);

        btContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MemberInfo memberInfo = App.getInstance().getMemberInfo();
                // With no cached member info the click does nothing, and the dialog stays open.
                if (memberInfo != null) {
                    // Both branches dismiss the dialog; only a non-VIP member is also sent on to
                    // the VIP purchase activity.
                    if (memberInfo.isvip) {
                        OpenPacketDialog.this.dismiss();

                    } else {
                        OpenPacketDialog.this.dismiss();
                        Intent intent = new Intent(context, ActivityVipOpen.class);
                        context.startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Returns this so it can be chained before show(); the button's label comes from the server
     * data, replacing whatever the layout set.
     */
    public OpenPacketDialog setBagData(GetRedBag bag) {
        // The unit 元 is appended to the price.
        tvBagMoney.setText(bag.price + "元");
        tvBagTitle.setText(bag.title);
        tvVipLable.setText(bag.vipremark);
        tvTipLable.setText(bag.remark);
        btContinue.setText(bag.button);
        return this;
    }

}
