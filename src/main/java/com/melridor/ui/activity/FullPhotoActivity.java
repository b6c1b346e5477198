/*
 * Shows the photos of one stored activity full screen in a swipeable pager, opening at a chosen
 * index. onCreate loads the photo list from DataRepository using the "ActivityID" extra and moves
 * the pager to the "position" extra. PhotoPagerAdapter creates one ImageView per page and loads
 * its URL through a shared Picasso instance. That instance's OkHttp client adds the saved auth
 * cookie to every request, and onDestroy shuts Picasso down.
 */
package com.melridor.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.melridor.bluetooth.pairing.DataRepository;
import com.melridor.customizeclass.model.ActivityPhoto;
import com.melridor.fit.ncsist.R;

import java.io.IOException;
import java.util.ArrayList;

public class FullPhotoActivity extends BaseTitleActivity {

    private ArrayList<ActivityPhoto> photos;
    /** The pages' one image loader, built by the first page and shut down with the screen. */
    private Picasso picasso;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_photo);
        // The activity id defaults to 0 when the extra is missing; getCount later relies on this
        // list.
        photos = new DataRepository().loadActivity(this, getIntent().getIntExtra("ActivityID", 0)).getPhotos();

        int startingPosition = getIntent().getIntExtra("position", 0);

        ViewPager horizontalViewPager = (ViewPager)findViewById(R.id.viewpager);
        PhotoPagerAdapter pagerAdapter = new PhotoPagerAdapter();
        horizontalViewPager.setAdapter(pagerAdapter);
        // Called after setAdapter so the starting index is checked against the loaded pages.
        horizontalViewPager.setCurrentItem(startingPosition);
    }

    @Override
    protected void onDestroy() {
        // Null when no page was ever created, for example when the activity has no photos.
        if (picasso != null) {
            picasso.shutdown();
        }
        super.onDestroy();
    }

    private class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page's key object is its ImageView itself, because instantiateItem returns the
            // view it adds.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(FullPhotoActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setAdjustViewBounds(true);
            // Built once on the first page and reused by every later page.
            if (picasso == null) {
                OkHttpClient httpClient = new OkHttpClient();
                // The client has authInterceptor, so every page's image request goes through the
                // interceptor below.
                httpClient.interceptors().add(authInterceptor);
                picasso = new Picasso.Builder(FullPhotoActivity.this)
                        .downloader(new OkHttpDownloader(httpClient)).build();
            }
            picasso.load(photos.get(position).getUrl())
                    .placeholder(R.mipmap.ic_launcher)
                    .into(imageView);
            // The view has to be added to the container here and removed in destroyItem, because
            // the pager does not do it.
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }


    private final Interceptor authInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            Request.Builder newRequestBuilder = request.newBuilder();

            // Read on every request, so a token changed in preferences applies from the next image
            // request onward.
            SharedPreferences prefs = getSharedPreferences("CurrentAccount", Context.MODE_PRIVATE);
            String authCookie = prefs.getString("AuthToken", "");
            newRequestBuilder.header("Cookie", authCookie);

            Request newRequest = newRequestBuilder.build();

            return chain.proceed(newRequest);
        }
    };
}
