/*
 * Checks storage read permission on start and asks for it when missing; only a grant leads to
 * loadAlbums. loadAlbums reads every external image row from the media store, newest first, folds
 * the rows into one Album per bucket and gives the list to AlbumAdapter. A tapped row calls
 * openAlbum, which starts ActivityPickImage with the caller's countLimit and the bucket's id and
 * name. A completed pick then closes this screen as well, so both screens leave together.
 */
package com.eldania.ishop.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldania.ishop.R;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.status.StatusBarCompat;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the device's image albums (media-store buckets). A tapped album opens ActivityPickImage,
 * whose RESULT_OK intent ("list" of file paths) goes back to the caller unchanged.
 */
public class ActivityPickAlbum extends AppBaseActivity {

    /**
     * Codes for this screen's own picker launch and permission prompt, kept apart from the request
     * code the caller passed to open.
     */
    private static final int REQUEST_PICK_IMAGE = 1;
    private static final int REQUEST_READ_ALBUM = 2;

    /**
     * Read once from the launch intent, 1 when absent, and passed on unchanged to
     * ActivityPickImage.
     */
    private int countLimit;
    private RecyclerView recyclerView;

    /** countLimit: how many images the caller takes at most. */
    public static void open(Activity activity, int requestCode, int countLimit) {
        Intent intent = new Intent(activity, ActivityPickAlbum.class);
        intent.putExtra("countLimit", countLimit);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_album);
        StatusBarCompat.translucentStatusBar(this, true);
        StatusBarCompat.fistSystemWidthPadding(this, findViewById(R.id.headerView));
        countLimit = getIntent().getIntExtra("countLimit", 1);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ImageView backImage = (ImageView) findViewById(R.id.backImage);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Checked on every creation, so a screen recreated after the grant loads at once without
        // asking again.
        int permission = ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            loadAlbums();
        } else {
            // Until the answer comes the list has no adapter and shows nothing; a refusal leaves
            // it that way.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_ALBUM);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read, since a single permission was asked for; an empty array
        // loads nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) loadAlbums();
    }

    /**
     * One row per bucket, newest image first: the first image met is the bucket's cover.
     */
    private void loadAlbums() {
        // This column order fixes the indices read below: 0 bucket id, 1 bucket name, 2 file path.
        String[] projection = new String[]{MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATA};
        // Insertion order is kept, so buckets appear in the order of their newest image: rows A,
        // B, A give A (count 2) before B (count 1).
        Map<String, Album> albums = new LinkedHashMap<>();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        // A null cursor skips the loop, and an empty list is shown.
        while (cursor != null && cursor.moveToNext()) {
            String bucketId = cursor.getString(0);
            Album album = albums.get(bucketId);
            if (album == null) {
                // Only the bucket's first row, its newest image under the descending sort, sets
                // the name and cover.
                album = new Album(bucketId, cursor.getString(1), cursor.getString(2));
                albums.put(bucketId, album);
            }
            // Counted for every row, the first one included, since count starts at 0.
            album.count++;
        }
        if (cursor != null) cursor.close();
        // A new adapter on each call, so a repeated load replaces the list instead of adding to
        // it.
        recyclerView.setAdapter(new AlbumAdapter(new ArrayList<>(albums.values())));
    }

    public void openAlbum(Album album) {
        Intent intent = new Intent(this, ActivityPickImage.class);
        intent.putExtra("countLimit", countLimit);
        intent.putExtra("bucket_id", album.bucketId);
        intent.putExtra("bucketName", album.name);
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick keeps this screen open so that another album can be chosen.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    class AlbumAdapter extends RecyclerView.Adapter<AlbumHolder> {
        private List<Album> datalist;

        public AlbumAdapter(List<Album> datalist) {
            this.datalist = datalist;
        }

        @Override
        public AlbumHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album_bucket, parent, false);
            return new AlbumHolder(itemView);
        }

        @Override
        public void onBindViewHolder(AlbumHolder holder, int position) {
            final Album data = datalist.get(position);
            // cover is a file-system path from the DATA column, hence the file scheme prefix.
            ImageHelper.initImageUri(holder.cover, "file://" + data.cover, 160, 160);
            holder.name.setText(data.name);
            holder.count.setText(data.count + "张");
            // Set on every bind because holders are reused; the captured data makes a recycled row
            // open the album it now shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAlbum(data);
                }
            });
        }

        @Override
        public int getItemCount() {
            return datalist.size();
        }
    }

    /**
     * Looks up the row's three views once per inflated row, so binding only sets values.
     */
    static class AlbumHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView cover;
        private TextView name;
        private TextView count;

        public AlbumHolder(View itemView) {
            super(itemView);
            cover = (SimpleDraweeView) itemView.findViewById(R.id.cover);
            name = (TextView) itemView.findViewById(R.id.name);
            count = (TextView) itemView.findViewById(R.id.count);
        }
    }

    /** One media-store bucket: its id, name, newest image and image count. */
    static class Album {
        /**
         * count is the only mutable field; loadAlbums raises it during the scan, and it is settled
         * before the adapter gets the list.
         */
        public final String bucketId;
        public final String name;
        public final String cover;
        public int count;

        public Album(String bucketId, String name, String cover) {
            this.bucketId = bucketId;
            this.name = name;
            this.cover = cover;
        }
    }
}
