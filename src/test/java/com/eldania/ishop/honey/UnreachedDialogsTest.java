/*
 * Builds three dialogs directly, with no screen leading to them, and checks what each renders from
 * a hand-made ranking list or a failing request. rank() turns a few values into a GoodsRank by
 * passing a JSON object through the parser, so the dialogs receive the same objects a server
 * answer would produce. text() reads a label out of a shown dialog. The test logs in and gets the
 * host before building any dialog, and each dialog is shown before its labels are read.
 */
package com.eldania.ishop.honey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityMainHost;
import com.eldania.ishop.dialog.AchievedDialog;
import com.eldania.ishop.dialog.CompleteDialog;
import com.eldania.ishop.dialog.PostUserDialog;
import com.eldania.ishop.parser.GoodsRank;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** No current screen opens these three dialogs; they open and show what they are given. */
@RunWith(RobolectricTestRunner.class)
public class UnreachedDialogsTest extends ScreenTest {

    /**
     * id and userid take the same value, while addtime and photo are fixed, so only price, rank,
     * nickname and isget vary between entries.
     */
    private static GoodsRank rank(String userid, String nickname, float price, int rank, int isget) throws Exception {
        GoodsRank r = new GoodsRank();
        r.parseJson(new JSONObject().put("id", userid).put("price", price).put("addtime", "0").put("isget", isget)
                .put("rank", rank).put("nickname", nickname).put("userid", userid).put("photo", ""));
        return r;
    }

    /**
     * A missing view fails with NullPointerException and a view of another type with
     * ClassCastException, so a changed layout fails loudly.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void resultAndBidderDialogsOpen() throws Exception {
        // This login yields userid 1001 (HttpRequestTest checks the same account), the second
        // entry below, which is why CompleteDialog reports a 120.0 bid at rank 2.
        TestSupport.login("13800000001", "123456");
        ActivityMainHost host = Steps.host();
        List<GoodsRank> ranks = new ArrayList<>();
        // Only the first entry has isget 1, so the achieved dialog counts one winner.
        ranks.add(rank("1002", "阿花", 150, 1, 1));
        ranks.add(rank("1001", "小蜜蜂", 120, 2, 0));

        AchievedDialog achieved = new AchievedDialog(host).setPostList(ranks, "蓝牙耳机", "1010001");
        achieved.show();
        assertEquals("成功秒杀1人、获得宝贝", text(achieved, R.id.killPersion));

        CompleteDialog complete = new CompleteDialog(host).setPostList(ranks, "蓝牙耳机", "1010001");
        complete.show();
        // Prices are stored as float, so 150 is rendered as 150.0.
        assertEquals("阿花,出价150.0元", text(complete, R.id.winerTitle));
        assertEquals("您的出价120.0元，排位第2名", text(complete, R.id.login_rank));

        PostUserDialog bidders = new PostUserDialog(host);
        bidders.show();
        // The task id matches nothing, so the request fails; the test waits for the network error
        // toast and then checks the dialog stayed open.
        bidders.setTaskId("no-such-task");
        TestSupport.waitFor("failure", () -> "网络异常、请稍后重试".equals(Steps.toast()));
        assertTrue(bidders.isShowing());
    }
}
