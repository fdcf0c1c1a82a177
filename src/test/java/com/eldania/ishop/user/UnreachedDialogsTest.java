/*
 * Opens three dialogs that no screen shows at present, over a plain ActivitySettings, and checks
 * that each refuses to save an empty field with its own toast; for RecAccountDialog the account
 * type also sets the input hint.
 */
package com.eldania.ishop.user;

import static com.eldania.ishop.user.UserScreens.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.eldania.ishop.R;
import com.eldania.ishop.activity.user.ActivitySettings;
import com.eldania.ishop.dialog.RecAccountDialog;
import com.eldania.ishop.dialog.TelephoneDialog;
import com.eldania.ishop.dialog.UsrPhoneDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** UsrPhoneDialog, TelephoneDialog and RecAccountDialog: no current screen shows them, but they open and check their field. */
@RunWith(RobolectricTestRunner.class)
public class UnreachedDialogsTest {

    @Test
    public void eachOpensAndRefusesAnEmptyField() {
        // ActivitySettings serves only as the screen the dialogs are shown over.
        Activity screen = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        assertRefusesEmpty(new UsrPhoneDialog(screen), "手机号码不能为空");
        assertRefusesEmpty(new TelephoneDialog(screen), "手机号码不能为空");
        RecAccountDialog account = new RecAccountDialog(screen).setAccountType("支付宝");
        assertEquals("请输入支付宝账号", ((TextView) account.findViewById(R.id.editText)).getHint().toString());
        assertRefusesEmpty(account, "收款账号不能为空");
    }

    /**
     * Shows the dialog, taps save with nothing typed, reads the toast, then dismisses so the next
     * dialog is checked on its own.
     */
    private static void assertRefusesEmpty(Dialog dialog, String message) {
        dialog.show();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.saveBttn).performClick();
        assertEquals(message, toast());
        dialog.dismiss();
    }
}
