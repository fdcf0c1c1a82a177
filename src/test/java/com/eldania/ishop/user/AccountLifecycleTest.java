/*
 * Drives one new phone number through its whole account life on a main host: registration with the
 * SMS code ShopServer issues, logout while a usercenter answer is still pending, login again with
 * the same password, then avatar, nickname, gender and payout account edits. Screens are reached
 * only through UserScreens, which records each one so closeScreens can end them after the test.
 * Every edit is checked twice, on the open profile and on a freshly loaded one, so a change that
 * only updated the view and was never saved would fail the second check.
 */
package com.eldania.ishop.user;

import static com.eldania.ishop.user.UserScreens.next;
import static com.eldania.ishop.user.UserScreens.text;
import static com.eldania.ishop.user.UserScreens.toast;
import static com.eldania.ishop.user.UserScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.eldania.ishop.App;
import com.eldania.ishop.Msg;
import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityMainHost;
import com.eldania.ishop.activity.ActivityPickAlbum;
import com.eldania.ishop.activity.user.ActivityInitCode;
import com.eldania.ishop.activity.user.ActivityUserInfo;
import com.eldania.ishop.activity.user.ActivityUsrLogin;
import com.eldania.ishop.activity.user.PageUsrCenter;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import stubs.ShopServer;

/**
 * Register with the SMS code, log out, log in again and edit the profile: each change shows
 * again after the profile is reloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountLifecycleTest {
    /**
     * Runs even when an assertion fails, so a failed test leaves no screen running into the next.
     */
    @After
    public void closeScreens() {
        UserScreens.closeScreens();
    }

    /**
     * An unregistered number: the login screen sends it to the code screen for registration, not
     * to the password screen.
     */
    private static final String TEL = "13912345678";

    @Test
    public void newPhoneRegistersLogsOutLogsInAgainAndEditsItsProfile() throws Exception {
        ActivityMainHost host = UserScreens.mainHost();
        register(host);
        // Kept to prove that logging in again later yields the same account, not a second
        // registration.
        String userid = UserScreens.userid();
        PageUsrCenter me = UserScreens.openMe(host);
        // A new member's default name is 用户 followed by the last four digits of TEL: 13912345678
        // gives 用户5678.
        assertEquals("用户5678", text(me.findViewById(R.id.tvUserName)));

        me.findViewById(R.id.frLoginOut).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定要退出登录吗?", text(confirm.findViewById(R.id.textMessage)));
        // Posted before confirming, so the refresh it triggers is still outstanding when the
        // logout happens.
        EventBus.getDefault().post(Msg.BALANCE_CHANGED);   // a usercenter answer is still on its way
        confirm.findViewById(R.id.bttnConfirm).performClick();
        assertNull(UserScreens.userid());
        Thread.sleep(500);
        TestSupport.pass(100);   // the answer comes after the logout
        // Name and balance must stay cleared although the late answer has arrived; a page that
        // applied it would show the member again.
        assertEquals("", text(me.findViewById(R.id.tvUserName)));
        assertEquals("0", text(me.findViewById(R.id.tvUserMoney)));
        // Logging out returns the host to its first tab, index 0.
        assertEquals(0, host.getViewPager().getCurrentItem());

        // Same number and the password set at registration, abc123; the number is now registered,
        // so the login screen leads to the password screen.
        UserScreens.enterPassword(UserScreens.passwordScreen(host, TEL), "abc123");
        assertEquals(userid, UserScreens.userid());

        me = UserScreens.openMe(host);
        me.findViewById(R.id.ivUserLogo).performClick();
        ActivityUserInfo info = loadedProfile(host);
        changeAvatar(info);
        editNickGenderAndAccount(info);

        // Closing and reopening makes the profile load again instead of reusing the edited views.
        info.finish();
        me.findViewById(R.id.ivUserLogo).performClick();
        ActivityUserInfo reloaded = loadedProfile(host);
        assertEquals("蜜蜂新号", text(reloaded.findViewById(R.id.personNick)));
        assertEquals("男", text(reloaded.findViewById(R.id.userGender)));
        assertEquals("pay@example.com", text(reloaded.findViewById(R.id.recAccount)));
        // The account dialog was opened through weiPayment, so that choice must still be selected
        // after the reload.
        assertTrue(reloaded.findViewById(R.id.weiPayment).isSelected());
        reloaded.finish();
        UserScreens.backToMainHost();
        // The resume in backToMainHost lets the user centre refresh the logged-in user; its photo
        // then contains /files/.
        TestSupport.waitFor("uploaded avatar on the user centre", () -> App.getInstance().getLoginUser().photo.contains("/files/"));
    }

    /** A new number gets a code from the stand-in; a wrong or missing code is refused. */
    private void register(ActivityMainHost host) {
        ActivityUsrLogin login = UserScreens.loginScreen(host, TEL);
        // For an unregistered number, confirming leads to ActivityInitCode.
        login.findViewById(R.id.confirmImage).performClick();
        ActivityInitCode init = next(login, ActivityInitCode.class);
        // Reads the code ShopServer issued for TEL, as the SMS would bring it.
        String code = ShopServer.start().smsCode(TEL);
        // The password is filled first so that the code is the only missing field.
        type(init, R.id.usrPassword, "abc123");
        init.findViewById(R.id.confirmBttn).performClick();
        // Checked at once, with no wait: the empty-code check runs before any request.
        assertEquals("验证码不能为空", toast());
        // Picks a code that cannot match the issued one: if it is 1111 the test types 2222,
        // otherwise 1111.
        type(init, R.id.messageCode, code.equals("1111") ? "2222" : "1111");
        init.findViewById(R.id.confirmBttn).performClick();
        // Waited for because the refusal comes back from the server.
        TestSupport.waitFor("wrong code refused", () -> "验证码错误".equals(toast()));
        type(init, R.id.messageCode, code);
        init.findViewById(R.id.confirmBttn).performClick();
        // The code screen finishes once registration succeeds and the user is logged in.
        TestSupport.waitFor("registered", init::isFinishing);
        assertEquals(TEL, App.getInstance().getLoginUser().tel);
    }

    private ActivityUserInfo loadedProfile(ActivityMainHost host) {
        ActivityUserInfo info = next(host, ActivityUserInfo.class);
        // The scroll view turning visible is the sign the test takes that the profile data has
        // loaded.
        TestSupport.waitFor("profile", () -> info.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
        return info;
    }

    /** The album hands back one picture; it is cropped, uploaded and saved as the photo. */
    private void changeAvatar(ActivityUserInfo info) throws Exception {
        info.findViewById(R.id.modifyLogo).performClick();
        // The intent is kept so the album's answer can be delivered to it below.
        Intent album = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(ActivityPickAlbum.class.getName(), album.getComponent().getClassName());
        // countLimit 1: the avatar takes a single picture.
        assertEquals(1, album.getIntExtra("countLimit", 0));
        // A real 400x300 JPEG in the cache dir, so cropping and upload have a decodable file.
        File picture = new File(info.getCacheDir(), "me.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<String> list = new ArrayList<>();
        list.add(picture.getPath());
        // Cleared so the null check at the end sees only toasts raised after the album result.
        ShadowToast.reset();
        shadowOf(info).receiveResult(album, Activity.RESULT_OK, new Intent().putStringArrayListExtra("list", list));
        // The loading dialog shown while the picture is processed; its closing marks the save as
        // done.
        Dialog loading = ShadowDialog.getLatestDialog();
        TestSupport.waitFor("avatar uploaded and saved", () -> !loading.isShowing());
        // No toast at all means nothing reported an error.
        assertNull(toast());
    }

    /** The profile's dialogs, each with a mistake its check catches first. */
    private void editNickGenderAndAccount(ActivityUserInfo info) {
        info.findViewById(R.id.modifyNick).performClick();
        Dialog nick = ShadowDialog.getLatestDialog();
        // Saving with the field empty is refused before any request, so the toast needs no wait.
        nick.findViewById(R.id.saveBttn).performClick();
        assertEquals("昵称不能为空", toast());
        // Ten characters, two over the limit of 8.
        typeIn(nick, "蜜蜂新号的名字太长了");
        nick.findViewById(R.id.saveBttn).performClick();
        assertEquals("昵称不能超过8位", toast());
        // Four characters, within the limit.
        typeIn(nick, "蜜蜂新号");
        nick.findViewById(R.id.saveBttn).performClick();
        TestSupport.waitFor("nickname saved", () -> "昵称修改成功".equals(toast()));
        assertEquals("蜜蜂新号", text(info.findViewById(R.id.personNick)));

        info.findViewById(R.id.modify_sex).performClick();
        // Choosing textMan saves at once; the gender dialog has no save button to press.
        ShadowDialog.getLatestDialog().findViewById(R.id.textMan).performClick();
        TestSupport.waitFor("gender saved", () -> "男".equals(text(info.findViewById(R.id.userGender))));

        info.findViewById(R.id.weiPayment).performClick();
        Dialog account = ShadowDialog.getLatestDialog();
        account.findViewById(R.id.saveBttn).performClick();
        assertEquals("收款账号不能为空", toast());
        typeIn(account, "pay@example.com");
        account.findViewById(R.id.saveBttn).performClick();
        TestSupport.waitFor("account saved", () -> "修改收款账号成功".equals(toast()));
        assertEquals("pay@example.com", text(info.findViewById(R.id.recAccount)));
    }

    /**
     * Each profile dialog used here keeps its input in R.id.editText.
     */
    private static void typeIn(Dialog dialog, String text) {
        ((android.widget.TextView) dialog.findViewById(R.id.editText)).setText(text);
    }
}
