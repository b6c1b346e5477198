/*
 * Shows a grid of the stored photos for one activity, loaded by the ActivityID extra. Tapping a
 * photo opens FullPhotoActivity with the tapped position and the same activity id. Images are
 * fetched by a single Picasso instance whose OkHttp client adds a Cookie header to every request.
 * The header value comes from the CurrentAccount preferences. The instance is created at the first
 * row bind and shut down in onDestroy.
 */
package com.melridor.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;
import com.melridor.bluetooth.pairing.DataRepository;
import com.melridor.customizeclass.model.ActivityPhoto;
import com.melridor.fit.ncsist.R;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Show the photo list of activity.
 */
public class PhotoActivity extends BaseTitleActivity {

    private ArrayList<ActivityPhoto> activityPhotos;
    private int activityId;
    /** The rows' one image loader, built by the first row and shut down with the screen. */
    private Picasso picasso;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        init();
    }

    @Override
    protected void onDestroy() {
        // A loader exists only if at least one row was bound.
        if (picasso != null) {
            picasso.shutdown();
        }
        super.onDestroy();
    }

    private void init() {
        GridView gridView = (GridView) findViewById(R.id.grid_view);

        activityId = getIntent().getIntExtra("ActivityID", 0);
        // The photo list is read once, so the grid does not pick up later changes.
        activityPhotos = new DataRepository().loadActivity(this, activityId).getPhotos();
        gridView.setAdapter(new PhotoAdapter());

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid index is passed as the position, and it matches the index into the same
                // activity's photo list.
                startActivity(new Intent(PhotoActivity.this, FullPhotoActivity.class)
                        .putExtra("position", position)
                        .putExtra("ActivityID", activityId));
            }
        });
    }

    public class PhotoAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return activityPhotos.size();
        }

        @Override
        public Object getItem(int position) {
            return activityPhotos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = View.inflate(PhotoActivity.this, R.layout.gridview_photo, null);
                viewHolder = new ViewHolder();
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.image);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Built at the first row bind, with authInterceptor added.
            if (picasso == null) {
                OkHttpClient client = new OkHttpClient();
                client.interceptors().add(authInterceptor);

                picasso = new Picasso.Builder(PhotoActivity.this)
                        .downloader(new com.squareup.picasso.OkHttpDownloader(client)).build();
            }
            // The launcher icon shows until the download completes. Loading into a recycled
            // ImageView cancels the earlier request for that view.
            picasso.load(activityPhotos.get(position).getUrl()).placeholder(R.mipmap.ic_launcher)
                    .into(viewHolder.imageView);

            return convertView;
        }

        class ViewHolder {
            ImageView imageView;
        }
    }
    /**
     * Runs for every request the loader makes. The token is read from preferences each time, so a
     * changed token applies to later downloads.
     */
    private final Interceptor authInterceptor = new Interceptor() {
        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request.Builder requestBuilder = chain.request().newBuilder();
            SharedPreferences preferences = getSharedPreferences("CurrentAccount", MODE_PRIVATE);
            String authToken = preferences.getString("AuthToken","");

            // header replaces any Cookie header already on the request; the stored value is sent
            // as it is.
            requestBuilder.header("Cookie", authToken);

            Request request = requestBuilder.build();

            return chain.proceed(request);
        }
    };
}
