package app.fonts;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import q1.o_2;

/**
 * Process-wide singleton holding one request queue and one image loader with its bitmap cache.
 */
public class RequestManager {
    private static Context appContext;
    private o_2 requestQueue;

    private static RequestManager instance;
    private com.android.volley.toolbox.a_2 imageLoader;

    private RequestManager(Context ctx) {
        // Static field. Only the context from the first getInstance call is kept; later ones are
        // ignored.
        appContext = ctx;
        requestQueue = getRequestQueue();
        imageLoader = new com.android.volley.toolbox.a_2(requestQueue,
                new com.android.volley.toolbox.a_2.e_2() {
                    // sizeOf is not overridden, so the limit of 20 counts entries, not bytes. The
                    // least recently used bitmap is evicted first.
                    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

                    @Override
                    public Bitmap a(String url) {
                        return cache.get(url);
                    }

                    @Override
                    public void b(String url, Bitmap bitmap) {
                        cache.put(url, bitmap);
                    }
                });
    }

    /**
     * synchronized so concurrent first calls create only one instance.
     */
    public static synchronized RequestManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new RequestManager(ctx);
        }
        return instance;
    }

    public o_2 getRequestQueue() {
        if (requestQueue == null) {
            // Built from the application context so the queue does not keep an activity alive.
            requestQueue = r1.m_2.a(appContext.getApplicationContext());
        }
        return requestQueue;
    }

    public void addToRequestQueue(q1.n_2 req, String tag) {
        req.X(tag);
        getRequestQueue().a(req);
    }
}
