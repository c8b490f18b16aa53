/*
 * Builds the settings screens. The activity shows MainSettingsFragment in settings_container and,
 * when a preference names a fragment, swaps that fragment in on the back stack under the
 * preference title; the title is saved across recreation and reset once the back stack empties.
 * NewsFeedSettingsFragment lists one switch per feed from the view model's repository, writes each
 * switch change straight to the feeds table, and wires the add-source field to its listeners and
 * to the view model's addedFeed observer.
 */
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.SwitchPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.appbar.MaterialToolbar;

import app.feed.AppViewModel;
import app.feed.ItemInfo;
import app.feed.NewsFeedDbAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public class SettingsActivity extends AppCompatActivity
        implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    public static class NewsFeedSettingsFragment extends PreferenceFragmentCompat {
        public static final int DEFAULT_INDEX = 0;
        /**
         * Set in onCreatePreferences and cleared in onDestroyView; the switch listeners reach the
         * database through it.
         */
        public AppViewModel viewModel;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.news_feed_settings, rootKey);

            viewModel = new ViewModelProvider(this).get(AppViewModel.class);
            // Get the list of feeds to add them in the prefs:
            ArrayList<ItemInfo> feeds = viewModel.repository.getFeeds();
            // Order the feeds so that disabled ones are always at bottom:
            int numFeeds = feeds.size();
            // Walking backwards moves each disabled feed past the indices still to visit, so every
            // feed is checked once. With states A0 B1 C0 D1, C moves giving A B D C, then A moves
            // giving B D C A: enabled feeds keep their order, disabled ones end reversed.
            while(--numFeeds >= 0) {
                if(feeds.get(numFeeds).state == 0)
                    feeds.add(feeds.remove(numFeeds));
            }
            Context applicationContext = getPreferenceManager().getContext();
            // Add feeds to the preferences list:
            Iterator<ItemInfo> it = feeds.iterator();
            ItemInfo item;
            // May be null; the switches are then built but not shown.
            PreferenceCategory feedsCategory = findPreference("news_sources_list_category");
            while(it.hasNext()) {
                item = it.next();
                addSourcePreference(applicationContext, item, feedsCategory);
            }
            // Set up other listeners:
            EditTextPreference etPref = findPreference("add_source");
            // The listeners and the addedFeed observer are attached only when the XML has an
            // add_source entry; the observer follows this fragment's lifecycle.
            if(etPref != null) {
                etPref.setOnBindEditTextListener(new EmptyTextListener());
                etPref.setOnPreferenceChangeListener(new FeedUrlListener(this));
                viewModel.addedFeed.observe(this, new FeedAddObserver(
                        this, applicationContext,
                        feedsCategory, etPref));
            }
        }

        @Override
        public void onDestroyView() {
            this.viewModel = null;
            super.onDestroyView();
        }

        /**
         * Builds one switch per feed, keyed by its id as a decimal string and checked only when
         * state is 1; the change listener turns the key back into the row id.
         */
        public void addSourcePreference( final Context appContext, final ItemInfo item,
                                          final PreferenceCategory category ) {
            final long id = item.id;
            byte[] icoData = item.data;
            String title = item.title;
            BitmapDrawable icon = null;
            SwitchPreference pref = new SwitchPreference(appContext, null);
            pref.setKey(Long.toString(id));
            pref.setTitle(title);
            pref.setChecked(item.state == 1);

            DisplayMetrics metrics = new DisplayMetrics();
            requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Decode the feed icon and scale it down to 24dp:
            if(icoData != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at the image's own pixel size, without density scaling, so the scale
                // below starts from the real width and height.
                options.inScaled = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = BitmapFactory.decodeByteArray(icoData, 0, icoData.length, options);
                // Bytes that do not decode leave the preference without an icon.
                if(bitmap != null) {
                    int height = bitmap.getHeight();
                    int width = bitmap.getWidth();
                    Matrix matrix = new Matrix();
                    if(height > 0 && width > 0) {
                        // Scales so the longer side becomes 24dp, truncated to whole pixels. At
                        // density 2.0, 24dp is 48px: a 96x64 icon gets 0.5 and becomes 48x32, a
                        // 16x16 icon gets 3.0 and becomes 48x48.
                        float scale = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24.0F, metrics)
                                / (width >= height ? (float) width : height);
                        matrix.setScale(scale, scale);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                    }
                    icon = new BitmapDrawable(EvtaRenApplication.appContext.getResources(), bitmap);
                }
            }
            if(icon != null)
                pref.setIcon(icon);

            pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    long docId = Long.parseLong(pref.getKey());
                    boolean enabled = (Boolean) newValue;
                    NewsFeedDbAdapter adapter = viewModel.repository.dbAdapter;
                    // Locks the adapter so this write does not interleave with other code
                    // synchronizing on the same object.
                    synchronized(adapter) {
                        ContentValues values = new ContentValues();
                        values.put("enabled", enabled ? 1 : 0);
                        adapter.database.beginTransaction();
                        try {
                            adapter.database.update("feeds", values, "docid=?",
                                    new String[]{Long.toString(docId)});
                            adapter.database.setTransactionSuccessful();
                        } finally {
                            // If update throws before setTransactionSuccessful, endTransaction
                            // rolls the change back.
                            adapter.database.endTransaction();
                        }
                    }
                    // Returning true lets the switch keep its new checked state.
                    return true;
                }
            });

            if(category != null)
                category.addPreference(pref);
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        getDelegate().setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Only on first creation: after recreation the fragment manager restores the fragments
        // itself, and only the saved title must be put back.
        if(savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new MainSettingsFragment()).commit();
        } else
            setTitle(savedInstanceState.getCharSequence("SettingsActivity"));
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Back at the root screen, so the sub-screen title gives way to the main one.
                if(getSupportFragmentManager().getBackStackEntryCount() == 0)
                    setTitle(R.string.setting_activity_title);
            }
        };
        fragmentManager.addOnBackStackChangedListener(backStackListener);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up first leaves a sub-screen; only at the root does it fall back to default up
        // navigation.
        if(getSupportFragmentManager().popBackStackImmediate())
            return true;
        return super.onSupportNavigateUp();
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState(outState);
        // Saved so a sub-screen title survives recreation; onCreate reads it under the same key.
        outState.putCharSequence("SettingsActivity", getTitle());
    }

    /**
     * Instantiates the fragment class named by the preference, passes its extras as arguments and
     * the caller as target, and replaces the current screen. Returning true tells the preference
     * framework the navigation is handled.
     */
    @Override
    public boolean onPreferenceStartFragment( PreferenceFragmentCompat caller,
                            Preference pref ) {
        Bundle args = pref.getExtras();
        Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                .instantiate(getClassLoader(), pref.getFragment());
        fragment.setArguments(args);
        fragment.setTargetFragment(caller, 0);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.settings_container, fragment);
        // Add the transaction to the back stack:
        transaction.addToBackStack(null);
        transaction.commit();
        setTitle(pref.getTitle());
        return true;
    }

    /**
     * Root settings screen; darkmode list changes go to ThemePreferenceListener when that entry
     * exists.
     */
    public static class MainSettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences( Bundle savedInstanceState, String rootKey ) {
            setPreferencesFromResource(R.xml.main_settings, rootKey);
            ListPreference pref = findPreference("darkmode");
            if(pref != null)
                pref.setOnPreferenceChangeListener(new ThemePreferenceListener(this));
        }
    }
}
