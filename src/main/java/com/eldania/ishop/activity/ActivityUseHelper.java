/*
 * Shows the app's guide images as pages in a pager, with a button that closes the screen. The
 * image URLs come from the SystemBoot data held by App. When that data is not loaded yet, the
 * pager stays empty until a SYSTEM_BOOT_DONE message arrives. That message reaches onGlobalMsg
 * through the EventBus registration done in AppBaseActivity.
 */
package com.eldania.ishop.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.App;
import com.eldania.ishop.Msg;
import com.eldania.ishop.R;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.parser.SystemBoot;
import com.eldania.ishop.status.StatusBarCompat;
import com.eldania.ishop.widget.EasyPagerView;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivityUseHelper extends AppBaseActivity
{
    private ImageView returnImage;
    private EasyPagerView pagerView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acitivity_usehelper);

        returnImage=(ImageView)findViewById(R.id.returnImage);
        pagerView=(EasyPagerView)findViewById(R.id.pagerView);

        StatusBarCompat.translucentStatusBar(this,true);
        // Shifts the return button down by the status bar height, because the translucent status
        // bar lets the layout extend beneath it.
        StatusBarCompat.fitSystemWithMargin(this,returnImage);

        SystemBoot boot=App.getInstance().getSystemBoot();
        if (boot!=null){
            ImageAdapter adapter=new ImageAdapter(boot.guides);
            pagerView.setAdapter(adapter);
        }

        returnImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                     finish();
            }
        });
    }

    /**
     * Runs on the main thread because it replaces the pager's adapter; any other message type is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGlobalMsg(Msg msg){
        if (msg.getType()==Msg.SYSTEM_BOOT_DONE.getType()){
            SystemBoot boot=App.getInstance().getSystemBoot();
            ImageAdapter adapter=new ImageAdapter(boot.guides);
            pagerView.setAdapter(adapter);
        }
    }

    private class ImageAdapter extends BaseAdapter{
        private List<String> urls;

        public ImageAdapter(List<String> urls) {
            this.urls=urls;
        }

        @Override
        public int getCount() {
            return urls.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Inflates only when there is no view to reuse; the layout's root must be a
            // SimpleDraweeView because it is cast directly below.
            if (convertView==null){
                convertView=LayoutInflater.from(parent.getContext()).inflate(R.layout.item_guideview, parent, false);
            }
            SimpleDraweeView image=(SimpleDraweeView)convertView;
            // Requests the guide image decoded at about 960x1280, a portrait full-screen size.
            ImageHelper.initImageUri(image,urls.get(position),960,1280);
            return convertView;
        }
    }
}
