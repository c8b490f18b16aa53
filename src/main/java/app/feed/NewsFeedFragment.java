/*
 * Shows a scrolling list of news stories mixed with native ads, with a search card opened from a
 * floating button and pull-to-refresh. Data flows from repository LiveData, observed in
 * onViewCreated, into NewsCursorAdapter.changeCursor; for each row getItemViewType picks a story
 * or ad layout, newView builds the row and caches its subviews in a holder, and bindView fills it.
 * Typed query text goes to NewsFeedViewModel.setQuery, which reloads the cursor, and a refresh
 * swipe drops all ads and requests new ads and feeds. The binding, adapter and view model fields
 * are usable only between onCreateView/onViewCreated and onDestroyView. Ad assignments live in the
 * view model, so an ad row keeps its ad while the view model lives.
 */
package app.feed;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.databinding.FragmentNewsSearchBindingBase;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.snackbar.Snackbar;

import evtaren.app.ItemViewActivity;
import evtaren.app.NewsFeedRepository;
import evtaren.app.R;
import evtaren.app.EvtaRenApplication;

public class NewsFeedFragment extends ListFragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Shared loader used by bindView for story images and by the list's scroll listener.
     */
    public final ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * adapter and viewModel are assigned in onViewCreated and set to null in onDestroyView, so
     * they exist only while the view does.
     */
    public NewsCursorAdapter adapter;
    public NewsFeedViewModel viewModel;
    public FragmentNewsSearchBindingBase binding;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The binding is kept in a field and read by every later callback; onDestroyView() sets it to null, so
        // callbacks that touch it must not run after that.
        binding = androidx.databinding.DataBindingUtil.inflate(inflater, R.layout.activity_news_feed_landing, container, false);
        return binding.getRoot();
    }

    @Override
    public final void onPause() {
        // Clearing focus here keeps the search field from holding input focus while the fragment
        // is paused.
        binding.searchView.clearFocus();
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(EvtaRenApplication.appContext);
        // The "search" preference defaults to true; when it is off, the query is emptied and both
        // the search card and the button are hidden.
        if (!settings.getBoolean("search", true)) {
            // setQuery("") fires onQueryTextChange, which passes "" to viewModel.setQuery and
            // resets any filter; it is skipped when the field is already empty.
            if (!TextUtils.isEmpty(binding.searchView.getQuery()))
                binding.searchView.setQuery("", false);
            binding.cardView.setVisibility(View.GONE);
            binding.fab.hide();
        } else {
            // The button comes back only when both it and the card are gone, as after search is
            // switched back on; an open card keeps the button hidden.
            if (binding.cardView.getVisibility() == View.GONE && binding.fab.getVisibility() == View.GONE)
                binding.fab.show();
        }
    }

    @Override
    public final void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        // ViewModelProvider(this) scopes the view model to this fragment, so its ads and query
        // state outlive view recreation.
        viewModel = new ViewModelProvider(this)
                .get(NewsFeedViewModel.class);

        SearchManager searchManager = (SearchManager) requireActivity().getSystemService(Context.SEARCH_SERVICE);
        // The searchable configuration comes from the host activity's component.
        binding.searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));
        binding.searchView.setOnQueryTextListener(this);
        binding.searchView.setOnCloseListener(this);

        binding.fab.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Swaps the button for the search card and expands the SearchView; onClose
                        // does the reverse.
                        binding.fab.hide();
                        binding.cardView.setVisibility(View.VISIBLE);
                        binding.searchView.setIconified(false);
                    }
                }
        );

        // Spinner colours come from theme attributes resolved against the root view.
        binding.swipeRefresh.setColorSchemeColors(MaterialColors.getColor(root, R.attr.colorOnPrimary));
        binding.swipeRefresh.setProgressBackgroundColorSchemeColor(MaterialColors.getColor(root, R.attr.colorPrimary));
        binding.swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Every held ad is destroyed before new ones are asked for; setting the ad
                        // LiveData to null pushes nothing, because the view model's observer skips
                        // null values. Then isRefreshing is set to true so the spinner shows while
                        // updateAllFeeds runs.
                        viewModel.clearAds();
                        NativeAdLiveData adLoader = viewModel.repository.adLoader;
                        adLoader.setValue(null);
                        adLoader.loadAds(adLoader.context, Boolean.FALSE);
                        NewsFeedRepository repository = viewModel.repository;
                        repository.isRefreshing.setValue(Boolean.TRUE);
                        repository.updateAllFeeds();
                    }
                }
        );

        // The adapter starts with no cursor; rows appear once cursorData delivers its first
        // cursor.
        adapter = new NewsCursorAdapter(requireActivity());
        setListAdapter(adapter);
        // Pauses image loading while the list is scrolled or flung.
        getListView().setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));

        // Lets LiveData expressions in the layout follow the view's lifecycle.
        binding.setLifecycleOwner(getViewLifecycleOwner());
        viewModel.cursorData.observe(getViewLifecycleOwner(),
                new Observer() {
                    @Override
                    public void onChanged(Object o) {
                        // changeCursor swaps in the new cursor and closes the old one; an empty
                        // cursor shows the no-results text.
                        Cursor data = (Cursor) o;
                        adapter.changeCursor(data);
                        if (data.getCount() == 0)
                            binding.noResultsText.setVisibility(View.VISIBLE);
                        else
                            binding.noResultsText.setVisibility(View.GONE);
                    }
                }
        );
        viewModel.loadingState.observe(getViewLifecycleOwner(),
                new Observer() {
                    @Override
                    public void onChanged(Object o) {
                        boolean data = (Boolean) o;
                        // While loading, the no-results text is hidden; when loading ends only the
                        // progress bar goes, and the cursor observer decides the no-results text.
                        if (data) {
                            binding.progressIndicator.setVisibility(View.VISIBLE);
                            binding.noResultsText.setVisibility(View.GONE);
                        } else {
                            binding.progressIndicator.setVisibility(View.GONE);
                        }
                    }
                }
        );
        viewModel.refreshingState.observe(getViewLifecycleOwner(),
                new Observer() {
                    @Override
                    public void onChanged(Object o) {
                        Boolean data = (Boolean) o;
                        // A null refreshing value is treated as false, which stops the spinner.
                        if (data != null) {
                            binding.swipeRefresh.setRefreshing(data);
                        } else {
                            binding.swipeRefresh.setRefreshing(false);
                        }
                    }
                }
        );
        // The searching state drives the same progress and no-results views as the loading state.
        viewModel.searchingState.observe(getViewLifecycleOwner(),
                new Observer() {
                    @Override
                    public void onChanged(Object o) {
                        boolean data = (Boolean) o;
                        if (data) {
                            binding.progressIndicator.setVisibility(View.VISIBLE);
                            binding.noResultsText.setVisibility(View.GONE);
                        } else {
                            binding.progressIndicator.setVisibility(View.GONE);
                        }
                    }
                }
        );
        // Connectivity is checked once per view creation; the indefinite snackbar stays until its
        // OK action is tapped.
        if (!EvtaRenApplication.isNetworkAvailable()) {
            Snackbar snackbar = Snackbar.make(root, R.string.no_connection_text, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(android.R.string.ok, new SnackbarDismissListener());
            snackbar.show();
        }
    }

    @Override
    public final void onViewStateRestored(Bundle bundle) {
        super.onViewStateRestored(bundle);
        // A non-empty restored query reopens the search card with the same steps as the button
        // click.
        if (!TextUtils.isEmpty(binding.searchView.getQuery())) {
            binding.fab.hide();
            binding.cardView.setVisibility(View.VISIBLE);
            binding.searchView.setIconified(false);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onDestroyView() {
        // Listeners are detached while the binding still exists; observers added with
        // getViewLifecycleOwner() are removed by LiveData when the view lifecycle is destroyed, so
        // they do not touch the nulled fields.
        binding.searchView.setOnQueryTextListener(null);
        binding.searchView.setOnCloseListener(null);
        binding.swipeRefresh.setOnRefreshListener(null);
        binding = null;
        setListAdapter(null);
        adapter = null;
        viewModel = null;
        super.onDestroyView();
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final boolean onQueryTextChange(String query) {
        String userQuery;
        // A null or empty query becomes "", so the view model always compares non-null strings.
        userQuery = TextUtils.isEmpty(query) ? "" : query;
        viewModel.setQuery(userQuery);
        return true;
    }

    @Override
    public final boolean onClose() {
        // The SearchView calls this only when its text is empty; returning false lets it go on to
        // collapse itself.
        binding.cardView.setVisibility(View.GONE);
        binding.fab.show();
        return false;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        // Returning true stops the SearchView from sending its search intent; results are already
        // filtered as the text changes.
        binding.searchView.clearFocus();
        return true;
    }

    /**
     * Gives the snackbar's OK action a listener; the snackbar dismisses itself when the action is
     * tapped, so onClick has nothing to do.
     */
    public static final class SnackbarDismissListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Builds and binds two row kinds from one cursor: story rows and native ad rows, where ads
     * come from the view model's ad map and spare list.
     */
    public final class NewsCursorAdapter extends CursorAdapter {
        public final DisplayImageOptions displayOptions;
        public final LayoutInflater inflater;

        /**
         * Gives the inner adapter and listener access to the fragment's image loader, resources
         * and activity.
         */
        final NewsFeedFragment getFragment() {
            return NewsFeedFragment.this;
        }

        public NewsCursorAdapter(FragmentActivity context) {
            super(context, null, 0);
            // Images are cached in memory and on disk, and resetViewBeforeLoading clears a
            // recycled image view before its new image loads.
            displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                    .resetViewBeforeLoading(true).build();
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getViewTypeCount() {
            // Matches the two values getItemViewType returns (0 story, 1 ad); ListView recycles
            // views per type, so bindView never gets an ad view for a story row.
            return 2;
        }

        // rows with a negative _id are ad slots (type 1), all others are stories (type 0)
        @Override
        public int getItemViewType(int position) {
            boolean isAd = false;
            Cursor cursor = getCursor();
            // A new cursor still before its first row is read at position too, so a row past its
            // end is the only one treated as a story.
            if (position < cursor.getCount()) {
                // CursorAdapter has already moved the cursor to the row being built or bound, so
                // after reading another row the cursor is moved back and later reads stay on that
                // row.
                int savedPosition = cursor.getPosition();
                if (savedPosition != position) {
                    cursor.moveToPosition(position);
                    long adID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    isAd = adID < 0;
                    cursor.moveToPosition(savedPosition);
                } else {
                    long adID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    isAd = adID < 0;
                }
            }
            final int viewType = isAd ? 1 : 0;
            return viewType;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup root) {
            View retView = null;
            Object holder;
            // The cursor's current position is the row being created, so the type decides which
            // layout to inflate.
            int itemViewType = getItemViewType(cursor.getPosition());
            if (itemViewType == 1) {
                retView = inflater.inflate(R.layout.news_list_native_ad, root, false);
                // Ad subviews are looked up and their fonts set once here, since bindView reuses
                // the view for other ad rows.
                holder = new NativeAdLiveData.NativeAdViews();
                ((NativeAdLiveData.NativeAdViews) holder).cardView = retView.findViewById(R.id.ad_root_container);
                ((NativeAdLiveData.NativeAdViews) holder).iconView = retView.findViewById(R.id.ad_app_icon);
                ((NativeAdLiveData.NativeAdViews) holder).headlineView = retView.findViewById(R.id.ad_headline);
                ((NativeAdLiveData.NativeAdViews) holder).advertiserView = retView.findViewById(R.id.ad_advertiser);
                ((NativeAdLiveData.NativeAdViews) holder).ratingBar = retView.findViewById(R.id.ad_stars);
                ((NativeAdLiveData.NativeAdViews) holder).bodyView = retView.findViewById(R.id.ad_body);
                ((NativeAdLiveData.NativeAdViews) holder).mediaView = retView.findViewById(R.id.ad_media);
                ((NativeAdLiveData.NativeAdViews) holder).priceView = retView.findViewById(R.id.ad_price);
                ((NativeAdLiveData.NativeAdViews) holder).storeView = retView.findViewById(R.id.ad_store);
                ((NativeAdLiveData.NativeAdViews) holder).callToActionView = retView.findViewById(R.id.ad_call_to_action);
                ((NativeAdLiveData.NativeAdViews) holder).advertiserView.setTypeface(EvtaRenApplication.robotoLight);
                ((NativeAdLiveData.NativeAdViews) holder).headlineView.setTypeface(EvtaRenApplication.robotoMedium);
                ((NativeAdLiveData.NativeAdViews) holder).bodyView.setTypeface(EvtaRenApplication.robotoMedium);
                ((NativeAdLiveData.NativeAdViews) holder).priceView.setTypeface(EvtaRenApplication.robotoLight);
                ((NativeAdLiveData.NativeAdViews) holder).storeView.setTypeface(EvtaRenApplication.robotoLight);
            } else if (itemViewType == 0) {
                retView = inflater.inflate(R.layout.news_list_item, root, false);
                // Story subviews and their fonts are likewise set up once per inflated view.
                holder = new ItemViewHolder();
                ((ItemViewHolder) holder).cardView =
                        retView.findViewById(R.id.news_list_card_view);
                ((ItemViewHolder) holder).imageView =
                        retView.findViewById(R.id.listimage);
                ((ItemViewHolder) holder).titleView =
                        retView.findViewById(R.id.title);
                ((ItemViewHolder) holder).dateView =
                        retView.findViewById(R.id.pubdate);
                ((ItemViewHolder) holder).iconView =
                        retView.findViewById(R.id.feedicon);
                ((ItemViewHolder) holder).dateView.setTypeface(EvtaRenApplication.robotoLight);
                ((ItemViewHolder) holder).titleView.setTypeface(EvtaRenApplication.robotoMedium);
            } else {
                return null;
            }
            // The holder is stored as the view's tag and read back in bindView.
            retView.setTag(holder);
            return retView;
        }

        /**
         * Binds a cursor row either to a native ad view holder or to a story view holder.
         * Each ad row keeps the ad it was first given, taken from the spare ads list.
         *
         * @param view    A particular view to bind
         * @param context the onscreen context
         * @param cursor  the cursor to bind to the view
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // The search query is trimmed and lowercased before titles are highlighted against it.
            String squishedQuery = viewModel.repository.searchQuery.trim().toLowerCase();
            int viewType = getItemViewType(cursor.getPosition());
            if ((viewType == 1)) {
                final long adID = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                NativeAd nativeAd;
                // An ad row keeps the ad mapped to its id, so scrolling back shows the same ad. A
                // new row takes the newest spare ad, since push and pop both act on the list's
                // head; with none left, the card is hidden until the row is bound again.
                if (viewModel.nativeAds.containsKey(adID)) {
                    nativeAd = viewModel.nativeAds.get(adID);
                } else {
                    if (viewModel.spareAds.size() > 0) {
                        nativeAd = viewModel.spareAds.pop();
                        viewModel.nativeAds.put(adID, nativeAd);
                    } else {
                        nativeAd = null;
                    }
                }
                NativeAdLiveData.NativeAdViews adViewHolder = (NativeAdLiveData.NativeAdViews) view.getTag();
                if (nativeAd != null) {
                    // Each missing asset is made INVISIBLE rather than GONE, so it keeps its space
                    // and the card layout does not shift.
                    if (nativeAd.getHeadline() == null) {
                        adViewHolder.headlineView.setVisibility(View.INVISIBLE);
                    } else {
                        adViewHolder.headlineView.setText(nativeAd.getHeadline());
                        adViewHolder.headlineView.setVisibility(View.VISIBLE);
                    }
                    if (nativeAd.getMediaContent() == null) {
                        adViewHolder.mediaView.setVisibility(View.INVISIBLE);
                    } else {
                        adViewHolder.mediaView.setMediaContent(nativeAd.getMediaContent());
                        adViewHolder.mediaView.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
                        adViewHolder.mediaView.setVisibility(View.VISIBLE);
                    }

                    NativeAd.Image icon = nativeAd.getIcon();
                    if (icon == null) {
                        adViewHolder.iconView.setVisibility(View.INVISIBLE);
                    } else {
                        adViewHolder.iconView.setImageDrawable(icon.getDrawable());
                        adViewHolder.iconView.setVisibility(View.VISIBLE);
                    }

                    String advertiser = nativeAd.getAdvertiser();
                    if (advertiser == null) {
                        adViewHolder.advertiserView.setVisibility(View.INVISIBLE);
                    } else {
                        adViewHolder.advertiserView.setText(advertiser);
                        adViewHolder.advertiserView.setVisibility(View.VISIBLE);
                    }
                    Double starRating = nativeAd.getStarRating();
                    if (starRating == null) {
                        adViewHolder.ratingBar.setVisibility(View.INVISIBLE);
                    } else {
                        adViewHolder.ratingBar.setRating(starRating.floatValue());
                        adViewHolder.ratingBar.setVisibility(View.VISIBLE);
                    }

                    String body = nativeAd.getBody();
                    if (body == null) {
                        adViewHolder.bodyView.setVisibility(View.INVISIBLE);
                    } else {
                        adViewHolder.bodyView.setText(body);
                        adViewHolder.bodyView.setVisibility(View.VISIBLE);
                    }
                    String price = nativeAd.getPrice();
                    if (price == null) {
                        adViewHolder.priceView.setVisibility(View.INVISIBLE);
                    } else {
                        adViewHolder.priceView.setText(price);
                        adViewHolder.priceView.setVisibility(View.VISIBLE);
                    }

                    String store = nativeAd.getStore();
                    if (store == null) {
                        adViewHolder.storeView.setVisibility(View.INVISIBLE);
                    } else {
                        adViewHolder.storeView.setText(store);
                        adViewHolder.storeView.setVisibility(View.VISIBLE);
                    }

                    String callToAction = nativeAd.getCallToAction();
                    if (callToAction == null) {
                        adViewHolder.callToActionView.setVisibility(View.INVISIBLE);
                    } else {
                        adViewHolder.callToActionView.setText(callToAction);
                        adViewHolder.callToActionView.setVisibility(View.VISIBLE);
                    }

                    // The ad layout's root must be a NativeAdView; each asset view is registered
                    // with it before the ad is attached by setNativeAd.
                    NativeAdView adView = (NativeAdView) view;
                    adView.setHeadlineView(adViewHolder.headlineView);
                    adView.setMediaView(adViewHolder.mediaView);
                    adView.setIconView(adViewHolder.iconView);
                    adView.setAdvertiserView(adViewHolder.advertiserView);
                    adView.setStarRatingView(adViewHolder.ratingBar);
                    adView.setBodyView(adViewHolder.bodyView);
                    adView.setPriceView(adViewHolder.priceView);
                    adView.setStoreView(adViewHolder.storeView);
                    adView.setCallToActionView(adViewHolder.callToActionView);
                    adView.setNativeAd(nativeAd);
                    adViewHolder.cardView.setVisibility(View.VISIBLE);
                } else {
                    // With no ad for this row the whole card collapses.
                    adViewHolder.cardView.setVisibility(View.GONE);
                }

            } else {
                if (viewType == 0) {
                    ItemViewHolder viewHolder = (ItemViewHolder) view.getTag();
                    int columnIndex = cursor.getColumnIndexOrThrow("image");
                    String imageUrl = cursor.getString(columnIndex);

                    ImageLoader localImageLoader = getFragment().imageLoader;
                    // Without a URL, displayImage is still called with null so any load still
                    // pending for this recycled image view is dropped.
                    if (imageUrl != null) {
                        localImageLoader.displayImage(imageUrl, viewHolder.imageView, displayOptions);
                    } else {
                        ImageView imageView = viewHolder.imageView;
                        localImageLoader.displayImage(null, new ImageViewAware(imageView), (DisplayImageOptions) null);
                    }
                    int column = cursor.getColumnIndexOrThrow("title");
                    String newsTitle = cursor.getString(column);

                    SpannableStringBuilder coloredStringBuilder = new SpannableStringBuilder(newsTitle);
                    // Highlighting runs only for a non-empty query; otherwise the title is shown
                    // plain.
                    if (!TextUtils.isEmpty(squishedQuery)) {
                        EvtaRenApplication.highlightMatches(
                                view,
                                squishedQuery,
                                newsTitle,
                                coloredStringBuilder
                        );
                    }
                    viewHolder.titleView.setText(coloredStringBuilder);

                    int date = cursor.getColumnIndexOrThrow("pubdate");
                    long longDate = cursor.getLong(date);
                    // The pubdate column is read as epoch milliseconds and formatted with the
                    // pattern from resources.
                    CharSequence humanReadableDate =
                            DateFormat.format(getFragment().getResources().getText(
                                            R.string.human_date_display_pattern),
                                    longDate);
                    viewHolder.dateView.setText(humanReadableDate);

                    int icon = cursor.getColumnIndexOrThrow("icon");
                    Bitmap itemViewIcon = null;
                    byte[] iconRaw = cursor.getBlob(icon);

                    if (iconRaw != null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // inScaled false keeps the decoded size equal to the stored pixels, with
                        // no density scaling, before the manual scale below.
                        options.inScaled = false;
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                        itemViewIcon = BitmapFactory.decodeByteArray(iconRaw, 0, iconRaw.length, options);
                        if (itemViewIcon != null) {
                            int height = itemViewIcon.getHeight();
                            int width = itemViewIcon.getWidth();

                            Matrix m = new Matrix();
                            DisplayMetrics metrics = new DisplayMetrics();
                            Display display = getFragment().requireActivity().getWindowManager().getDefaultDisplay();
                            display.getMetrics(metrics);
                            // scale the longer side down to 24dp
                            final float scaleThumb = (int) (TypedValue.applyDimension((TypedValue.COMPLEX_UNIT_DIP),
                                    24f, metrics));

                            // Scaling is skipped when a side is zero, which keeps the ratio
                            // finite.
                            if (height > 0 && width > 0) {
                                float scaleX = scaleThumb / (width >= height ? width : height);

                                m.setScale(scaleX, scaleX);

                                itemViewIcon = Bitmap.createBitmap(itemViewIcon, 0, 0, width, height, m, true);
                            }
                            viewHolder.iconView.setImageBitmap(itemViewIcon);
                        } else {
                            // An icon blob that fails to decode clears the icon, as a missing blob
                            // does, so a recycled view shows no earlier icon.
                            viewHolder.iconView.setImageBitmap(null);
                        }
                    } else {
                        viewHolder.iconView.setImageBitmap(null);
                    }
                    MaterialCardView card = viewHolder.cardView;
                    // A new listener per bind carries this row's docid, since the card view is
                    // reused for other rows.
                    ItemClickListener listener = new ItemClickListener();
                    int id = cursor.getColumnIndexOrThrow("docid");
                    listener.docId = cursor.getLong(id);
                    card.setOnClickListener(listener);
                }
            }
        }

        public final class ItemClickListener implements View.OnClickListener {
            /**
             * Holds -1 until bindView sets the row's docid.
             */
            public long docId = -1L;

            @Override
            public void onClick(View v) {
                // Opens the story screen, passing the row's docid as the "evtaren.app.docid"
                // extra.
                Intent intent = new Intent(getFragment().requireActivity(), ItemViewActivity.class);
                intent.putExtra("evtaren.app.docid",
                        docId);
                getFragment().startActivity(intent);
            }
        }
    }

    /**
     * Story row subviews, found once in newView and reused by bindView.
     */
    public static final class ItemViewHolder {
        public MaterialCardView cardView;
        public ImageView imageView;
        public TextView titleView;
        public TextView dateView;
        public ImageView iconView;
    }
}
