/*
 * Shows a horizontal row of share categories taken from App and hosts one PageFoundList for the
 * selected category inside frContainer. Choosing a category, either the first one at start or a
 * tapped label, destroys the hosted page and builds a new one. The new page is driven by hand
 * through install, onCreate and onResume. This page's own onResume, onPause and onDestroy are
 * passed on to it. EventBus messages rebuild the categories after boot and reload the avatar after
 * login.
 */
package com.eldania.ishop.activity.found;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.App;
import com.eldania.ishop.Msg;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.user.ActivityUsrLogin;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.ShareClass;
import com.eldania.ishop.pager.PageModel;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.status.StatusBarCompat;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PageFoundView extends PageModel implements View.OnClickListener {

    private SimpleDraweeView imgUserLogo;

    private ClassAdapter classAdapter;
    private ShareClass selectClass;
    /**
     * Child page owned by this page; its lifecycle is driven only from here.
     */
    private PageFoundList foundPager;

    private RecyclerView classViewer;
    private FrameLayout frContainer;

    @Override
    public void onCreate(Bundle savedIntanceState) {
        super.onCreate(savedIntanceState);
        this.setContentView(R.layout.page_foundview);
        StatusBarCompat.fitSystemWithMargin(getActivity(), findViewById(R.id.headerBar));
        classViewer = (RecyclerView) findViewById(R.id.classViewer);
        imgUserLogo = (SimpleDraweeView) findViewById(R.id.imgUserLogo);
        frContainer = (FrameLayout) findViewById(R.id.frContainer);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        final int index_space = getResources().getDimensionPixelSize(R.dimen.item_default_space);

        classViewer.setLayoutManager(layoutManager);
        // Every item except the first gets a left gap, so position 0 sits flush. A view with no
        // adapter position reports -1 and also gets no gap.
        classViewer.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int index = parent.getChildAdapterPosition(view);
                if (index > 0) {
                    outRect.left = index_space;
                }
            }
        });
        imgUserLogo.setOnClickListener(this);

        List<ShareClass> list = App.getInstance().getShareClass();
        // Categories may not be loaded yet; the row then stays empty until SYSTEM_BOOT_DONE
        // rebuilds it.
        if (list != null) {
            classAdapter = new ClassAdapter(list);
            classViewer.setAdapter(classAdapter);
            if (list.size() > 0) {
                selectClass = list.get(0);
                showClassFound();
            }
        }
        LoginUser usr = App.getInstance().getLoginUser();
        if (usr != null) {
            ImageHelper.initImageUri(imgUserLogo, usr.photo, 80, 80);
        }
        // Registered last and unregistered first in onDestroy, so events only arrive while the
        // views are set up.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The isResume checks stop the child from being resumed or paused twice.
        if (foundPager != null && (foundPager.isResume() == false)) {
            foundPager.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (foundPager != null && foundPager.isResume()) {
            foundPager.onPause();
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (foundPager != null) {
            foundPager.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imgUserLogo) {
            // Logged-out users go to login; logged-in users go to their own found page.
            if (App.getInstance().getLoginUser() == null) {
                Intent intent = new Intent(getActivity(), ActivityUsrLogin.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), ActivityUsrFound.class);
                startActivity(intent);
            }
        }
    }

    private class ClassAdapter extends RecyclerView.Adapter<ClassHolder> {

        private List<ShareClass> datalist;
        /**
         * Defaults to 0, matching the first category chosen in onCreate and onGlobalAction.
         */
        private int selected;

        public ClassAdapter(List<ShareClass> datalist) {
            this.datalist = datalist;
        }

        @Override
        public ClassHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_find_classify, parent, false);

            return new ClassHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ClassHolder holder, final int position) {
            final ShareClass data = datalist.get(position);
            holder.lable.setText(data.lable);
            holder.lable.setSelected(position == selected);
            holder.lable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the already selected label does nothing. Otherwise the whole row is
                    // rebound to move the highlight, and the list page is rebuilt for the new
                    // category.
                    if (position != selected) {
                        selectClass = data;
                        selected = position;
                        ClassAdapter.this.notifyDataSetChanged();
                        showClassFound();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }
    }

    private class ClassHolder extends RecyclerView.ViewHolder {
        private TextView lable;

        public ClassHolder(View itemView) {
            super(itemView);
            lable = (TextView) itemView.findViewById(R.id.lable);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGlobalAction(Msg msg) {
        // A new adapter restarts selected at 0, in line with selecting list element 0 here.
        if (msg.getType() == Msg.SYSTEM_BOOT_DONE.getType()) {
            List<ShareClass> list = App.getInstance().getShareClass();
            classAdapter = new ClassAdapter(list);
            classViewer.setAdapter(classAdapter);
            if (list.size() > 0) {
                selectClass = list.get(0);
                showClassFound();
            }
        } else if (msg.getType() == Msg.USR_LOGIN_ACTION.getType()) {
            LoginUser usr = App.getInstance().getLoginUser();
            // Reloads the avatar for the user who has just logged in.
            ImageHelper.initImageUri(imgUserLogo, usr.photo, 80, 80);
        }
    }

    /**
     * Requires selectClass to be set. The old page is paused if running and then destroyed, which
     * also destroys its pending request, before a new page is installed into frContainer and
     * started.
     */
    public void showClassFound() {
        if (foundPager != null) {
            if (foundPager.isResume()) {
                foundPager.onPause();
            }
            foundPager.onDestroy();
        }
        foundPager = new PageFoundList(selectClass.id);
        foundPager.install(null, getActivity(), frContainer);
        foundPager.onCreate(null);
        foundPager.onResume();
    }
}
