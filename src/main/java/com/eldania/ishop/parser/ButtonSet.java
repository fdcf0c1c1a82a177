/*
 * Holds a status string and flags that tell which action buttons to show. The flags come from one
 * of two shapes: the constructor reads a flat button object, and parseJson reads datas.status and
 * datas.buttons, each only when present. A flag is true only when its integer is 1.
 */
package com.eldania.ishop.parser;

import android.util.Log;

import com.eldania.ishop.network.ParseObject;

import org.json.JSONObject;

/**
 * 判断显示某个按钮
 */
public class ButtonSet extends ParseObject {

   public String status;
   public boolean showPostprice;
   public boolean showAccountlog;
   public boolean showSetaddr;
   public boolean showConfirm;
   public boolean showCancel;
   public boolean showMention;
   public boolean showPay;
   public boolean showCommnet;
   public boolean showService;
   public boolean showDetail;

   /**
    * Used before parseJson, so all flags start false and status starts null.
    */
   public ButtonSet() {
   }

   /**
    * Expects all ten keys directly on the given object, and any missing one throws. status is not
    * set on this path.
    */
   public ButtonSet(JSONObject jsonObject) throws Exception {
      showPostprice = jsonObject.getInt("showPostprice") == 1;
      showAccountlog = jsonObject.getInt("showAccountlog") == 1;
      showSetaddr = jsonObject.getInt("showSetaddr") == 1;
      showConfirm = jsonObject.getInt("showConfirm") == 1;
      showCancel = jsonObject.getInt("showCancel") == 1;
      showMention = jsonObject.getInt("showMention") == 1;
      showPay = jsonObject.getInt("showPay") == 1;
      showCommnet = jsonObject.getInt("showCommnet") == 1;
      showService = jsonObject.getInt("showService") == 1;
      showDetail = jsonObject.getInt("showDetail") == 1;
   }

   @Override
   public void parseJson(JSONObject jsonObject) throws Exception {
      JSONObject datas = jsonObject.getJSONObject("datas");

      // The has() checks keep absent keys from throwing, so status stays null when it is omitted.
      if (datas.has("status")) {
         this.status = datas.getString("status");
      }

      // Without a buttons object every flag keeps its previous value, which is false on a fresh
      // instance.
      if (datas.has("buttons")) {
         JSONObject buttonSet = datas.getJSONObject("buttons");
         showPostprice = buttonSet.getInt("showPostprice") == 1;
         showAccountlog = buttonSet.getInt("showAccountlog") == 1;
         showSetaddr = buttonSet.getInt("showSetaddr") == 1;
         showConfirm = buttonSet.getInt("showConfirm") == 1;
         showCancel = buttonSet.getInt("showCancel") == 1;
         showMention = buttonSet.getInt("showMention") == 1;
         showPay = buttonSet.getInt("showPay") == 1;
         showCommnet = buttonSet.getInt("showCommnet") == 1;
         showService = buttonSet.getInt("showService") == 1;
         showDetail = buttonSet.getInt("showDetail") == 1;
      }

      Log.i("buttonSet", this.toString());
   }

   @Override
   public String toString() {
      // Prints eight flags; status, showService and showDetail are not part of the output.
      return "ButtonSet{" + "showPostprice=" + showPostprice + ", showAccountlog=" + showAccountlog
              + ", showSetaddr=" + showSetaddr + ", showConfirm=" + showConfirm + ", showCancel="
              + showCancel + ", showMention=" + showMention + ", showCommnet=" + showCommnet
              + ", showPay=" + showPay + "}";
   }
}
