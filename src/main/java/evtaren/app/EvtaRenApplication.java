package evtaren.app;

import android.app.ActivityManager;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.h_2;
import androidx.fragment.app.u0_2;

import com.google.android.gms.internal.ads.fc;
import com.google.android.gms.internal.ads.hd;
import com.google.android.gms.internal.ads.vi2;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class EvtaRenApplication extends Application {

    public interface ResultCallback<T> {
        void onResult(T result);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // "system_default" is used when the preference was never set.
        String darkMode = getSharedPreferences(androidx.preference.f_2.a(this),
                MODE_PRIVATE)
                .getString("darkmode", "system_default");
        // No UiModeManager is passed here, so on S and later nothing is applied at startup.
        applyDarkMode(darkMode, null);
        System.setProperty("http.agent", "");

        AssetManager assets = getAssets();
        robotoLight = Typeface.createFromAsset(assets, "fonts/Roboto-Light.ttf");
        robotoRegular = Typeface.createFromAsset(assets, "fonts/Roboto-Regular.ttf");
        robotoMedium = Typeface.createFromAsset(assets, "fonts/Roboto-Medium.ttf");

        b5.c_2.a_2 optionsBuilder = new b5.c_2.a_2();
        optionsBuilder.h = true;
        optionsBuilder.i = true;
        optionsBuilder.g = true;
        b5.c_2 defaultDisplayOptions = new b5.c_2(optionsBuilder);
        b5.e_2.a_2 configBuilder = new b5.e_2.a_2(this);
        z4.b_2 fileNameGenerator = new z4.b_2();
        if(configBuilder.g != null)
            b1.a_2.d(5, null, "diskCache() and diskCacheFileNameGenerator() calls overlap each other");
        configBuilder.h = fileNameGenerator;
        configBuilder.k = defaultDisplayOptions;
        // Fill in defaults for everything that was not configured:
        if(configBuilder.b == null)
            configBuilder.b = b5.a_2.a(3, 3, 1);
        else
            configBuilder.d = true;
        if(configBuilder.c == null)
            configBuilder.c = b5.a_2.a(3, 3, 1);
        else
            configBuilder.e = true;
        y4.b_2 diskCache = configBuilder.g;
        Context context = configBuilder.a;
        if(diskCache == null) {
            if(configBuilder.h == null)
                configBuilder.h = new d3.b_2();
            z4.a_2 nameGenerator = configBuilder.h;
            File cacheDir = b3.b_2.d(context, false);
            File imagesDir = new File(cacheDir, "uil-images");
            // Falls back to the cache directory itself when the uil-images subdirectory neither
            // exists nor can be created.
            File reserveDir = imagesDir.exists() || imagesDir.mkdir() ? imagesDir : cacheDir;
            File individualCacheDir = b3.b_2.d(context, true);
            configBuilder.g = new y4.b_2(individualCacheDir, reserveDir, nameGenerator);
        }
        if(configBuilder.f == null) {
            ActivityManager activityManager =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Memory class is in megabytes, so it is multiplied by 1048576 to get bytes. For
            // example, 256 MB gives 33554432, which is 32 MiB. A class of 2048 MB or more would
            // overflow int.
            int memoryClass = activityManager.getMemoryClass();
            boolean largeHeap = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
            // An eighth of the available heap:
            int memoryCacheSize = (largeHeap ? activityManager.getLargeMemoryClass() : memoryClass)
                    * 1048576 / 8;
            configBuilder.f = new a5.a_2(memoryCacheSize);
        }
        if(configBuilder.i == null)
            configBuilder.i = new f5.a_2(context);
        if(configBuilder.j == null)
            configBuilder.j = new e5.a_2();
        if(configBuilder.k == null) {
            b5.c_2.a_2 emptyOptionsBuilder = new b5.c_2.a_2();
            configBuilder.k = new b5.c_2(emptyOptionsBuilder);
        }
        b5.e_2 config = new b5.e_2(configBuilder);
        b5.d_2 loader = b5.d_2.c();
        // Only the first configuration takes effect. A second call just logs a warning and leaves
        // the existing one in place.
        synchronized(loader) {
            if(loader.a == null) {
                b1.a_2.b("Initialize ImageLoader with configuration");
                loader.b = new b5.g_2(config);
                loader.a = config;
            } else {
                b1.a_2.d(5, null,
                        "Try to initialize ImageLoader which had already been initialized before. To re-init ImageLoader with new configuration call ImageLoader.destroy() at first.");
            }
        }
        // executeAsync and the main-thread post depend on these fields, so they must not run
        // before onCreate sets them.
        executor = Executors.newCachedThreadPool(new PoolThreadFactory());
        mainHandler = i0.f_2.a(Looper.getMainLooper());
    }

    public static final class PoolThreadFactory implements ThreadFactory {

        /**
         * Shared by all factories, so each new factory gets a distinct pool number in its thread
         * names.
         */
        public static final java.util.concurrent.atomic.AtomicInteger poolNumber =
                new java.util.concurrent.atomic.AtomicInteger(1);
        public final java.util.concurrent.atomic.AtomicInteger threadNumber =
                new java.util.concurrent.atomic.AtomicInteger(1);
        public final ThreadGroup group;
        public final String namePrefix;

        public PoolThreadFactory() {
            SecurityManager mgr = System.getSecurityManager();
            this.group = mgr != null ? mgr.getThreadGroup() : Thread.currentThread().getThreadGroup();
            // Names look like evtaren.app.pool-1-thread-3. The thread counter is per factory.
            this.namePrefix = "evtaren.app.pool-" +
                    poolNumber.getAndIncrement() +
                    "-thread-";
        }

        @Override
        public Thread newThread( Runnable r ) {
            // A stack size of 0 means the platform default. The thread inherits daemon status and
            // priority from its creator, so both are reset below.
            Thread thread = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
            if(thread.isDaemon())
                thread.setDaemon(false);
            if(thread.getPriority() != Thread.NORM_PRIORITY)
                thread.setPriority(Thread.NORM_PRIORITY);
            return thread;
        }
    }

    /**
     * The callback runs on the main looper. If the callable throws, the error is only logged and
     * the callback never runs.
     */
    public static <T> void executeAsync( final Callable<T> callable,
                                         final ResultCallback<T> callback ) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = callable.call();
                    // Now, that our async job is finally done - switch to
                    // the UI thread and perform callback with the result:
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(result);
                        }
                    });
                } catch(Exception e) {
                    Log.e("evtaren.app.", "Uh-oh... uncaught error while executing a thread: ", e);
                }
            }
        });
    }

    /**
     * Any unrecognized value is treated as system_default. From S on, nothing happens without a
     * UiModeManager.
     */
    public static void applyDarkMode(String darkMode, UiModeManager uiModeManager) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            switch(darkMode) {
                case "light":
                    // Night mode off
                    h_2.y(1);
                    break;
                case "dark":
                    // Night mode on
                    h_2.y(2);
                    break;
                case "system_default":
                default:
                    // Before Q the default falls back to the same mode as "light".
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        // Follow the system setting
                        h_2.y(-1);
                    else
                        h_2.y(1);
                    break;
            }
        } else if(uiModeManager != null) {
            switch(darkMode) {
                case "light":
                    hd.b(uiModeManager);
                    break;
                case "dark":
                    fc.b(uiModeManager);
                    break;
                case "system_default":
                default:
                    vi2.b(uiModeManager);
                    break;
            }
        }
    }

    public static Typeface robotoLight,
            robotoRegular,
            robotoMedium;

    public static Handler mainHandler;
    public static ExecutorService executor;

    /**
     * Global application context.
     */
    public static Context appContext;

    /**
     * Does nothing when the "highlight" preference is off; it defaults to on. Spans are set on
     * textSB at offsets into content, so textSB must hold the same text.
     */
    public static void highlightMatches( View view, String query, String content,
                                         SpannableStringBuilder textSB) {
        Context appContext = EvtaRenApplication.appContext;
        String key = androidx.preference.f_2.a(appContext);
        SharedPreferences prefs = appContext.getSharedPreferences(key, MODE_PRIVATE);

        if(prefs.getBoolean("highlight", true)) {

            // Only content is lowercased. A query word with capitals will never match.
            String normalized = content.toLowerCase();
            String toCompare = normalized;
            BackgroundColorSpan bcs;
            // Find all words presented in content string:
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(' ');
            splitter.setString(query);

            Iterator<String> it = splitter.iterator();
            int pos, len, offset = 0;
            while(it.hasNext()) {
                String word = it.next();
                // Repeated spaces give empty words, which would match forever:
                if(word.isEmpty())
                    continue;
                toCompare = normalized;
                offset = 0;
                // instead of using regular expressions all indexes in a text are looked up
                // with the standard indexOf() function - in loop get the next index, cut the
                // rest of string after this index (plus word length) and go on while it still
                // contains the word.
                // Every match gets a new span to highlight it:
                while(toCompare.contains(word)) {
                    // Each search starts after the previous match, so matches never overlap. For
                    // example, "aa" in "aaaa" gives spans [0,2) and [2,4).
                    pos = normalized.indexOf(word, offset);
                    len = word.length();
                    offset = pos + len;
                    if(pos >= 0 && offset <= normalized.length()) {
                        bcs = new BackgroundColorSpan(
                                a3.e_2.e(view, android.R.attr.textColorHighlight));
                        textSB.setSpan(bcs, pos, offset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // The remainder after offset contains the word exactly when indexOf from
                    // offset finds it, so the loop ends after the last match.
                    toCompare = normalized.substring(offset);
                }
            }
        }
    }

    public static boolean isNetworkAvailable() {
        final ConnectivityManager cm =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when there is no connectivity service, no active network, or no
        // capabilities or info for it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(cm != null) {
                NetworkCapabilities capabilities =
                        cm.getNetworkCapabilities(cm.getActiveNetwork());
                if(capabilities != null)
                    return u0_2.k(capabilities);
            }
        } else if(cm != null) {
            @SuppressWarnings("deprecation") final NetworkInfo info = cm.getActiveNetworkInfo();
            if(info != null)
                return info.isConnected();
        }
        return false;
    }
}
