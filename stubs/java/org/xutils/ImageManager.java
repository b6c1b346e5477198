/*
 * Stands in for xUtils3 image loading (org.xutils.x.image()), which the app shows avatars and
 * photos with. Only what the app calls is here.
 */
package org.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import org.xutils.image.ImageOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads a picture into an ImageView on a background thread: an http(s) address over
 * HttpURLConnection (kept in the cache folder), anything else as a file path. Loaded pictures are
 * kept in memory too. If a view is bound again before its picture arrives, only the last address
 * is shown.
 */
public class ImageManager {
    private static final String CACHE_DIR = "xutils_img_cache";

    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> memCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private final Map<ImageView, String> boundUrls = new WeakHashMap<>();
    private volatile Context appContext;

    public void bind(ImageView view, String url) {
        bind(view, url, ImageOptions.DEFAULT);
    }

    public void bind(final ImageView view, final String url, final ImageOptions options) {
        appContext = view.getContext().getApplicationContext();
        synchronized (boundUrls) {
            boundUrls.put(view, url);
        }
        if (options.getLoadingDrawableId() != 0) {
            view.setScaleType(options.getPlaceholderScaleType());
            view.setImageResource(options.getLoadingDrawableId());
        }
        if (url == null || url.isEmpty()) return;
        final int width = view.getWidth(), height = view.getHeight();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = shape(load(url), options, width, height);
                if (bitmap == null) return;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (boundUrls) {
                            if (!url.equals(boundUrls.get(view))) return;
                        }
                        if (options.getImageScaleType() != null) view.setScaleType(options.getImageScaleType());
                        view.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    /** Deletes the downloaded pictures. */
    public void clearCacheFiles() {
        // The context is taken only from the views passed to bind, so before the first bind
        // nothing is deleted; in xUtils the context comes from x.Ext.init and the cache can be
        // cleared at any time.
        Context context = appContext;
        if (context == null) return;
        File[] files = new File(context.getCacheDir(), CACHE_DIR).listFiles();
        if (files == null) return;
        for (File file : files) file.delete();
    }

    public void clearMemCache() {
        memCache.evictAll();
    }

    private Bitmap load(String url) {
        Bitmap bitmap = memCache.get(url);
        if (bitmap != null) return bitmap;
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                File file = new File(new File(appContext.getCacheDir(), CACHE_DIR), Integer.toHexString(url.hashCode()));
                if (!file.exists()) download(url, file);
                bitmap = decode(file);
            } else {
                bitmap = decode(new File(url.startsWith("file://") ? url.substring(7) : url));
            }
        } catch (Exception e) {
            return null;
        }
        if (bitmap != null) memCache.put(url, bitmap);
        return bitmap;
    }

    private static Bitmap decode(File file) throws Exception {
        if (!file.exists()) return null;
        InputStream in = new FileInputStream(file);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    private static void download(String url, File file) throws Exception {
        file.getParentFile().mkdirs();
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            } finally {
                out.close();
                in.close();
            }
            part.renameTo(file);
        } finally {
            connection.disconnect();
        }
    }

    /** Cuts the picture to the view's shape (crop) and rounds its corners (radius). */
    private static Bitmap shape(Bitmap source, ImageOptions options, int width, int height) {
        if (source == null) return null;
        Bitmap bitmap = source;
        if (options.isCrop() && width > 0 && height > 0) {
            float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
            int cropWidth = Math.min(source.getWidth(), Math.round(width / scale));
            int cropHeight = Math.min(source.getHeight(), Math.round(height / scale));
            Bitmap cut = Bitmap.createBitmap(source, (source.getWidth() - cropWidth) / 2, (source.getHeight() - cropHeight) / 2, cropWidth, cropHeight);
            bitmap = Bitmap.createScaledBitmap(cut, width, height, true);
        }
        if (options.getRadius() <= 0) return bitmap;
        // The radius is given for the view's size; a picture of another size gets the same share.
        float radius = width > 0 ? options.getRadius() * (float) bitmap.getWidth() / width : options.getRadius();
        Bitmap rounded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(rounded).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return rounded;
    }
}
