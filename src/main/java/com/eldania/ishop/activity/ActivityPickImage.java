/*
 * Lets the user pick images from one media-store album and returns their file paths to the caller.
 * onCreate reads the album id, album name and selection limit from the launching intent. It then
 * queries the album's images, sorts them newest first and shows them in a two-column staggered
 * grid. Tapping a cell goes through onCheck, which flips the shared check flag on the ImageDetail
 * in imagelist and redraws that cell. complete() gathers the checked paths into the result intent.
 */
package com.eldania.ishop.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.eldania.ishop.R;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.status.StatusBarCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActivityPickImage extends AppBaseActivity
{
    /**
     * Maximum number of images that may be checked at once; read from the "countLimit" extra,
     * which getInt turns into 0 when it is absent, leaving nothing selectable.
     */
    private int countLimit;
    private RecyclerView recyclerView;
    private ImageAdapter imageAdapter;
    /**
     * Single list shared by the adapter, onCheck, getCheckCount and complete; selection state
     * lives in each element's check flag rather than in the adapter.
     */
    private List<ImageDetail> imagelist;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_image);
        StatusBarCompat.translucentStatusBar(this,true);
        View target=findViewById(R.id.headerView);
        StatusBarCompat.fistSystemWidthPadding(this,target);

        countLimit=getIntent().getExtras().getInt("countLimit");
        String bucket_id=getIntent().getExtras().getString("bucket_id");
        String bucketName=getIntent().getExtras().getString("bucketName");

        TextView albumName=(TextView)findViewById(R.id.albumName);
        albumName.setText(bucketName);

        recyclerView=(RecyclerView)findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL));

        // Gives both columns equal outer and middle gutters: with space=16 the even span gets 16
        // left and 8 right, the odd span 8 left and 16 right, so the middle gap is 8+8=16. Integer
        // division makes an odd space leave a slightly narrower middle, for example 15 gives
        // 7+7=14.
        final int space=getResources().getDimensionPixelSize(R.dimen.item_default_space);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
            {
                super.getItemOffsets(outRect, view, parent, state);
                StaggeredGridLayoutManager.LayoutParams params=(StaggeredGridLayoutManager.LayoutParams)view.getLayoutParams();
                if (params.getSpanIndex()%2==0){
                     outRect.left=space;
                     outRect.right=space/2;
                }else{
                    outRect.left=space/2;
                    outRect.right=space;
                }
                outRect.bottom=space;
            }
        });

        String[] projection=new String[]{ MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT };

        imagelist=new ArrayList<>();
        // Uses the bucket id as a selection argument, so only images in the chosen album are
        // returned, with no sort order; ordering is done afterwards by ImageComparator.
        Cursor cursor=getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,projection,  "bucket_id = ?",new String[]{String.valueOf(bucket_id)},null);
        while (cursor.moveToNext()){
             String id=cursor.getString(0);
             String data=cursor.getString(1);
             int width=cursor.getInt(2);
             int height=cursor.getInt(3);
             // The date comes from the file itself rather than the media store; File.lastModified
             // returns 0 when the file cannot be read, which sorts such images last.
             long modify=new File(data).lastModified();
             imagelist.add(new ImageDetail(id,data,width,height,modify,false));
        }
        // The cursor is closed only after every row has been copied into ImageDetail objects,
        // since values cannot be read from it afterwards.
        cursor.close();

        Collections.sort(imagelist,new ImageComparator());
        imageAdapter=new ImageAdapter(imagelist);
        recyclerView.setAdapter(imageAdapter);

        TextView textEnter=(TextView)findViewById(R.id.textEnter);
        textEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 complete();
            }
        });
        ImageView backImage=(ImageView)findViewById(R.id.backImage);
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 finish();
            }
        });
    }

    public void complete()
    {
        // Paths are collected in list order, which is newest first, not the order in which the
        // user tapped them.
        ArrayList<String> list=new ArrayList<String>();
        for (ImageDetail img:imagelist){
            if (img.check) list.add(img.data);
        }

        if (list.isEmpty()){
            ToastHelper.show("您还未选择图片");
        }else{
            // Reuses the launching intent as the result but empties its extras first, so
            // countLimit, bucket_id and bucketName are not sent back and the caller sees only the
            // "list" string array.
            Intent intent=getIntent();
            if (intent.getExtras()!=null){
                intent.replaceExtras(new Bundle());
            }
            Bundle bundle=new Bundle();
            bundle.putStringArrayList("list",list);
            intent.putExtras(bundle);
            setResult(RESULT_OK,intent);
            finish();
        }
    }

    /**
     * Unchecking is always allowed, while checking is refused once the limit is reached. With
     * countLimit=3 and three images checked, tapping a fourth shows a toast with the count and
     * leaves it unchecked, but tapping a checked one still unchecks it.
     */
    public void onCheck(ImageDetail img,int position)
    {
         int count=getCheckCount();
         if (img.check){
             img.check=!img.check;
             imageAdapter.notifyItemChanged(position);
         }else if (count>=countLimit){
             ToastHelper.show("最多能选"+count+"张");
         }else{
             img.check=!img.check;
             imageAdapter.notifyItemChanged(position);
         }
    }

    /**
     * Recounts by scanning the whole list on every tap instead of keeping a running total, so the
     * count can never drift from the flags.
     */
    public int getCheckCount()
    {
        int count=0;
        for (ImageDetail img:imagelist){
             if (img.check) count++;
        }
        return count;
    }

    static class ImageComparator implements Comparator<ImageDetail>
    {
        @Override
        public int compare(ImageDetail o1, ImageDetail o2)
        {
            // Sorts in descending order of modification time: with o1.modify=100 and o2.modify=200
            // it returns 1, so the 200 image comes first; equal times return 0.
            return o1.modify<o2.modify?1:(o1.modify==o2.modify?0:-1);
        }
    }

    class ImageAdapter extends RecyclerView.Adapter<ImageHolder>
    {
        private List<ImageDetail> datalist;

        public ImageAdapter(List<ImageDetail> datalist)
        {
             this.datalist=datalist;
        }

        @Override
        public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemView= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album_image,parent,false);
            return new ImageHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ImageHolder holder, final int position)
        {
            final ImageDetail data=datalist.get(position);
            String file_url="file://"+data.data;
            int width=320, height=320;
            // ResizeOptions makes the pipeline decode each thumbnail down to about 320x320 instead
            // of full size, which keeps memory use low in the grid.
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(file_url))
                    .setResizeOptions(new ResizeOptions(width, height))
                    .build();
            // Passing the holder's old controller lets Fresco reuse it when a recycled cell is
            // rebound to another image.
            PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                    .setOldController(holder.image.getController())
                    .setImageRequest(request)
                    .build();

            // The shadow and check mark are both driven by the same flag, so after onCheck calls
            // notifyItemChanged they appear or vanish together.
            holder.shadow.setVisibility(data.check?View.VISIBLE:View.GONE);
            holder.check.setVisibility(data.check?View.VISIBLE:View.GONE);
            holder.image.setController(controller);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                     onCheck(data,position);
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return datalist.size();
        }
    }

    class ImageHolder extends RecyclerView.ViewHolder
    {
        private SimpleDraweeView image;
        private View shadow;
        private ImageView check;

        public ImageHolder(View itemView)
        {
            super(itemView);
            image=(SimpleDraweeView)itemView.findViewById(R.id.image);
            shadow=itemView.findViewById(R.id.shadow);
            check=(ImageView)itemView.findViewById(R.id.check);
        }
    }

    /**
     * Snapshot of one media-store row plus its mutable selection flag; all fields except check are
     * fixed at construction.
     */
    static class ImageDetail
    {
         public final String id;
         public final String data;
         public final int width;
         public final int height;
         public final long modify;
         public boolean check;

         public ImageDetail(String id, String data, int width, int height, long modify,boolean check)
         {
              this.id=id;
              this.data=data;
              this.width=width;
              this.height=height;
              this.modify=modify;
              this.check=check;
         }
    }
}
