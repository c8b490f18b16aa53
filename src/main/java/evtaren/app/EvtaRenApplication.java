/*
 * Sets up process-wide state when the app starts and offers static helpers that depend on it.
 * onCreate stores the application context, applies the saved dark-mode choice, blanks the
 * http.agent property, loads three Roboto typefaces, configures Universal Image Loader and creates
 * a cached thread pool plus a main-thread handler. executeAsync runs a Callable on that pool and
 * hands its result back through the handler, so callbacks run on the main thread. highlightMatches
 * and isNetworkAvailable read the stored context, so every helper needs onCreate to have run
 * first.
 */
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

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.HandlerCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.color.MaterialColors;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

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
        // Set before the rest of startup because the static helpers read this field; a helper
        // called before onCreate finds it null.
        appContext = getApplicationContext();
        String darkMode = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("darkmode", "system_default");
        // No UiModeManager is passed, so on Android 12 and later this call changes nothing; only
        // the AppCompat branch below Android 12 takes effect here.
        applyDarkMode(darkMode, null);
        // Replaces the JVM-wide default user-agent property with an empty value, so HTTP clients
        // that read http.agent do not send the platform default.
        System.setProperty("http.agent", "");

        AssetManager assets = getAssets();
        robotoLight = Typeface.createFromAsset(assets, "fonts/Roboto-Light.ttf");
        robotoRegular = Typeface.createFromAsset(assets, "fonts/Roboto-Regular.ttf");
        robotoMedium = Typeface.createFromAsset(assets, "fonts/Roboto-Medium.ttf");

        // Default for every display call that passes no options of its own: the view is cleared
        // before loading and images are cached in memory and on disk.
        DisplayImageOptions defaultDisplayOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(true).build();
        // Disk cache files are named by the MD5 hash of the image URI, so any URI maps to a valid
        // file name.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .defaultDisplayImageOptions(defaultDisplayOptions).build();
        ImageLoader.getInstance().init(config);
        // Unbounded pool: idle threads are reused, and PoolThreadFactory makes a new one whenever
        // all are busy.
        executor = Executors.newCachedThreadPool(new PoolThreadFactory());
        // Messages from an async handler are not held back by the main looper's synchronization
        // barriers; they keep their order among themselves but not relative to other handlers.
        mainHandler = HandlerCompat.createAsync(Looper.getMainLooper());
    }

    /**
     * Builds pool threads that are non-daemon and run at normal priority, whatever the creating
     * thread's settings.
     */
    public static final class PoolThreadFactory implements ThreadFactory {

        /**
         * Static, so it is shared by all factories: the first factory takes pool number 1, the
         * second 2.
         */
        public static final java.util.concurrent.atomic.AtomicInteger poolNumber =
                new java.util.concurrent.atomic.AtomicInteger(1);
        public final java.util.concurrent.atomic.AtomicInteger threadNumber =
                new java.util.concurrent.atomic.AtomicInteger(1);
        public final ThreadGroup group;
        public final String namePrefix;

        public PoolThreadFactory() {
            SecurityManager mgr = System.getSecurityManager();
            // With a security manager installed its thread group is used, otherwise the group of
            // the thread constructing the factory.
            this.group = mgr != null ? mgr.getThreadGroup() : Thread.currentThread().getThreadGroup();
            // Names look like evtaren.app.pool-1-thread-3. The thread counter is per factory.
            this.namePrefix = "evtaren.app.pool-" +
                    poolNumber.getAndIncrement() +
                    "-thread-";
        }

        @Override
        public Thread newThread( Runnable r ) {
            Thread thread = new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
            // New threads inherit daemon status and priority from the thread that creates them, so
            // both are reset here.
            if(thread.isDaemon())
                thread.setDaemon(false);
            if(thread.getPriority() != Thread.NORM_PRIORITY)
                thread.setPriority(Thread.NORM_PRIORITY);
            return thread;
        }
    }

    /**
     * Runs callable on the shared executor and posts its result, which may be null, to the main
     * thread. If call() throws, the exception is only logged and callback is not invoked, so the
     * caller gets no signal. Needs executor and mainHandler from onCreate.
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
     * Maps the darkmode preference value to a night mode: "light" forces it off, "dark" on, and
     * "system_default" or any unknown value follows the system, except below Android 10 where it
     * turns night mode off. A null darkMode throws NullPointerException from the string switch.
     */
    public static void applyDarkMode(String darkMode, UiModeManager uiModeManager) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            switch(darkMode) {
                case "light":
                    // Night mode off
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case "dark":
                    // Night mode on
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
                case "system_default":
                default:
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        // Follow the system setting
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    else
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
            }
        } else if(uiModeManager != null) {
            switch(darkMode) {
                case "light":
                    uiModeManager.setApplicationNightMode(UiModeManager.MODE_NIGHT_NO);
                    break;
                case "dark":
                    uiModeManager.setApplicationNightMode(UiModeManager.MODE_NIGHT_YES);
                    break;
                case "system_default":
                default:
                    uiModeManager.setApplicationNightMode(UiModeManager.MODE_NIGHT_AUTO);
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
     * Adds a span in the view theme's textColorHighlight to textSB over each occurrence of each
     * space-separated query word in content. Only content is lowercased; query words are compared
     * as given. Span positions index content, so textSB must hold that same text. Does nothing
     * when the "highlight" preference, on by default, is off.
     */
    public static void highlightMatches( View view, String query, String content,
                                         SpannableStringBuilder textSB) {
        Context appContext = EvtaRenApplication.appContext;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        if(prefs.getBoolean("highlight", true)) {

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
                    // Trace for word "ab" in "ab ab": pos 0, offset 2, span 0..2, rest " ab"; then
                    // pos 3, offset 5, span 3..5, rest "" ends the loop. Matches never overlap:
                    // "aa" in "aaa" gets only 0..2.
                    pos = normalized.indexOf(word, offset);
                    len = word.length();
                    offset = pos + len;
                    if(pos >= 0 && offset <= normalized.length()) {
                        bcs = new BackgroundColorSpan(
                                MaterialColors.getColor(view, android.R.attr.textColorHighlight));
                        textSB.setSpan(bcs, pos, offset, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // Keeping toCompare as the text from offset on makes the loop condition test
                    // exactly the part indexOf searches next.
                    toCompare = normalized.substring(offset);
                }
            }
        }
    }

    /**
     * Reports whether an active network exists and claims internet access; it does not test that a
     * host is reachable. No ConnectivityManager, no active network or no capabilities all give
     * false.
     */
    public static boolean isNetworkAvailable() {
        final ConnectivityManager cm =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(cm != null) {
                NetworkCapabilities capabilities =
                        cm.getNetworkCapabilities(cm.getActiveNetwork());
                if(capabilities != null)
                    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            }
        } else if(cm != null) {
            @SuppressWarnings("deprecation") final NetworkInfo info = cm.getActiveNetworkInfo();
            if(info != null)
                return info.isConnected();
        }
        return false;
    }
}
