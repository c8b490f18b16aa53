package evtaren.app;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.appcompat.app.g_2;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.a0_2;
import androidx.fragment.app.j0_2;
import androidx.fragment.app.n_2;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreference;
import androidx.preference.c_2;

import com.google.android.material.appbar.MaterialToolbar;

import app.feed.AppViewModel;
import app.feed.ItemInfo;
import app.feed.NewsFeedDbAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public class SettingsActivity extends g_2
        implements c_2.e_2 {

    public static class NewsFeedSettingsFragment extends c_2 {
        public static final int DEFAULT_INDEX = 0;
        public AppViewModel viewModel;

        @Override
        public void e0(String rootKey) {
            f0(R.xml.news_feed_settings, rootKey);

            viewModel = new androidx.lifecycle.j0_2(this).a(AppViewModel.class);
            // Get the list of feeds to add them in the prefs:
            ArrayList<ItemInfo> feeds = viewModel.feedStore.getFeeds();
            // Order the feeds so that disabled ones are always at bottom:
            int numFeeds = feeds.size();
            // Walks from the end so moving a disabled feed to the tail never skips an unvisited
            // item. For example, [A off, B on, C off] becomes [B, C, A]: enabled feeds keep their
            // order, and disabled ones end up reversed.
            while(--numFeeds >= 0) {
                if(feeds.get(numFeeds).state == 0)
                    feeds.add(feeds.remove(numFeeds));
            }
            Context applicationContext = f0.a;
            // Add feeds to the preferences list:
            Iterator<ItemInfo> it = feeds.iterator();
            ItemInfo item;
            // The category may be null. Feeds are still built in that case but never attached, as
            // checked in addSourcePreference.
            PreferenceCategory feedsCategory = (PreferenceCategory) b("news_sources_list_category");
            while(it.hasNext()) {
                item = it.next();
                addSourcePreference(applicationContext, item, feedsCategory);
            }
            // Set up other listeners:
            EditTextPreference etPref = (EditTextPreference) b("add_source");
            if(etPref != null) {
                etPref.c0 = new EmptyTextListener();
                etPref.l = new FeedUrlListener(this);
                viewModel.state.d(this, new FeedAddObserver(
                        this, applicationContext,
                        feedsCategory, etPref));
            }
        }

        @Override
        public void I() {
            this.viewModel = null;
            super.I();
        }

        public void addSourcePreference( final Context appContext, final ItemInfo item,
                                          final PreferenceCategory category ) {
            // The feed id becomes the switch's key in decimal. The change listener parses it back
            // to find the database row.
            final long id = item.id;
            byte[] icoData = item.data;
            String title = item.title;
            BitmapDrawable icon = null;
            SwitchPreference pref = new SwitchPreference(appContext, null);
            // Set the key with the same check the preference does for a required key:
            String key = pref.s = Long.toString(id);
            if(pref.y && TextUtils.isEmpty(key)) {
                if(TextUtils.isEmpty(pref.s))
                    throw new IllegalStateException("Preference does not have a key assigned.");
                pref.y = true;
            }
            if(!TextUtils.equals(title, pref.o)) {
                pref.o = title;
                pref.g();
            }
            // Only state 1 shows as on. State 0, and any other value, shows as off.
            pref.w(item.state == 1);

            DisplayMetrics metrics = new DisplayMetrics();
            U().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Decode the feed icon and scale it down to 24dp:
            if(icoData != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at the source pixel size without density scaling, so the scale computed
                // below applies to the true width and height.
                options.inScaled = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = BitmapFactory.decodeByteArray(icoData, 0, icoData.length, options);
                if(bitmap != null) {
                    int height = bitmap.getHeight();
                    int width = bitmap.getWidth();
                    Matrix matrix = new Matrix();
                    // A zero-sized bitmap is used unscaled. If decoding fails, bitmap is null and
                    // the preference gets no icon.
                    if(height > 0 && width > 0) {
                        // The 24dp size is truncated to whole pixels before dividing by the longer
                        // side. For example, at density 2.0 that is 48px, so a 96x64 icon gets
                        // scale 0.5 and becomes 48x32.
                        float scale = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24.0F, metrics)
                                / (width >= height ? (float) width : height);
                        matrix.setScale(scale, scale);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                    }
                    icon = new BitmapDrawable(EvtaRenApplication.appContext.getResources(), bitmap);
                }
            }
            // Only an icon that was actually decoded replaces the current one and triggers a
            // refresh.
            if(icon != null && pref.r != icon) {
                pref.r = icon;
                pref.q = 0;
                pref.g();
            }

            pref.l = new Preference.c_2() {
                @Override
                public void a(Preference pref, Serializable newValue) {
                    long docId = Long.parseLong(pref.s);
                    boolean enabled = (Boolean) newValue;
                    NewsFeedDbAdapter adapter = viewModel.feedStore.dbAdapter;
                    // Locks the shared adapter so this write does not interleave with other code
                    // that locks the same adapter.
                    synchronized(adapter) {
                        ContentValues values = new ContentValues();
                        values.put("enabled", Integer.valueOf(enabled ? 1 : 0));
                        adapter.db.beginTransaction();
                        // The transaction is always ended, even if update throws. It is only
                        // committed when update returns normally.
                        try {
                            adapter.db.update("feeds", values, "docid=?",
                                    new String[]{Long.toString(docId)});
                            adapter.db.setTransactionSuccessful();
                        } finally {
                            adapter.db.endTransaction();
                        }
                    }
                }
            };

            if(category != null)
                category.w(pref);
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
        E().z(toolbar);
        androidx.appcompat.app.a_2 actionBar = F();
        Objects.requireNonNull(actionBar);
        actionBar.m(true);
        // Only a first launch adds the main fragment. On recreation the fragment manager restores
        // the fragments, and the title comes back from the saved state.
        if(savedInstanceState == null) {
            j0_2 manager = C();
            androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(manager);
            transaction.d(R.id.settings_container, new SettingsActivity.MainSettingsFragment());
            transaction.f(false);
        } else
            setTitle(savedInstanceState.getCharSequence("SettingsActivity"));
        FragmentManager fragmentManager = C();
        // Once the back stack is empty again, the title resets to the settings title, undoing the
        // title set when a sub-screen opened.
        FragmentManager.k_2 backStackListener = new FragmentManager.k_2() {
            @Override
            public void onBackStackChanged() {
                ArrayList<androidx.fragment.app.a_2> backStack = C().d;
                if((backStack != null ? backStack.size() : 0) == 0)
                    setTitle(R.string.setting_activity_title);
            }
        };
        // The listener list is created lazily, so it may be null until the first registration.
        if(fragmentManager.l == null)
            fragmentManager.l = new ArrayList<>();
        fragmentManager.l.add(backStackListener);
    }

    @Override
    public boolean G() {
        if(C().P())
            return true;
        return super.G();
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence("SettingsActivity", getTitle());
    }

    @Override
    public void s( c_2 caller,
                            Preference pref ) {
        // Creates and stores a Bundle when the preference has none, so the new fragment always
        // receives non-null arguments.
        Bundle args = pref.v;
        if(args == null) {
            args = new Bundle();
            pref.v = args;
        }
        a0_2 fragmentFactory = C().F();
        getClassLoader();
        n_2 fragment = fragmentFactory.a(pref.u);
        fragment.a0(args);
        fragment.b0(caller);
        j0_2 manager = C();
        androidx.fragment.app.a_2 transaction = new androidx.fragment.app.a_2(manager);
        transaction.d(R.id.settings_container, fragment);
        // Add the transaction to the back stack:
        if(!transaction.h)
            throw new IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.");
        transaction.g = true;
        transaction.i = null;
        transaction.f(false);
        // Uses the preference's title for the opened screen. onSaveInstanceState keeps it across
        // recreation.
        setTitle(pref.o);
    }

    public static class MainSettingsFragment extends c_2 {
        @Override
        public void e0( String rootKey ) {
            f0(R.xml.main_settings, rootKey);
            ListPreference pref = (ListPreference) b("darkmode");
            if(pref != null)
                pref.l = new ThemePreferenceListener(this);
        }
    }
}
