/*
 * Shows tweet rows and native ad rows in a ListFragment, with a search card, a floating button
 * that opens it, and pull-to-refresh. onCreateView creates the binding, and onViewCreated attaches
 * the menu, the search listeners, the refresh handler, the adapter and the LiveData observers. The
 * observers refill the TweetAdapter and switch the progress, empty-result and refresh indicators.
 * The adapter picks a row layout from the sign of each item's docId, binds ads from the view
 * model's ad collections, and builds tweet text with clickable link and hashtag spans plus search
 * highlights. The listeners and spans on each row turn the ids they hold into a web address and
 * open it with an ACTION_VIEW intent.
 */
package app.feed;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuProvider;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.snackbar.Snackbar;

import java.util.Date;
import java.util.List;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import twitter4j.HashtagEntity;
import twitter4j.MediaEntity;
import twitter4j.URLEntity;

import app.databinding.FragmentTwitterSearchBindingBase;
import evtaren.app.R;
import evtaren.app.TweetViewModel;
import evtaren.app.EvtaRenApplication;

/**
 * Lists tweets from viewModel.tweets with ad rows mixed in, offers pull-to-refresh, and passes
 * search text to viewModel.setQuery while highlighting the store's searchQuery in each row.
 */
public class TwitterLandingFragment extends ListFragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Set in onCreateView and set to null in onDestroyView. The view callbacks below use it
     * without a null check, so they must only run while the view exists.
     */
    public FragmentTwitterSearchBindingBase binding;
    /**
     * Created in onViewCreated and refilled in full by the tweets observer. Set to null together
     * with the view.
     */
    public TweetAdapter adapter;
    /**
     * ViewModelProvider(this) scopes the instance to the fragment, so the same object comes back
     * after the view is recreated. Only this reference is dropped in onDestroyView.
     */
    public NativeAdViewModel viewModel;

    /**
     * Inflates the data-binding layout without attaching it to the container, and the root becomes
     * the fragment view. ListFragment's setListAdapter expects this layout to hold a ListView with
     * the id android.R.id.list.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.activity_twitter_landing, container, false);
        return binding.getRoot();
    }

    /**
     * Clearing focus here means the search box comes back unfocused after the fragment has been
     * paused.
     */
    public void onPause() {
        super.onPause();
        binding.searchView.clearFocus();
    }

    /**
     * Reads the "search" preference on every resume, so a change made in settings takes effect
     * when the user returns. A missing key counts as true.
     */
    public void onResume() {
        super.onResume();

        Context appContext = EvtaRenApplication.appContext;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // With search turned off, any query text is emptied and both the search card and the
        // button that opens it are hidden.
        if(!prefs.getBoolean("search", true)) {
            if(!TextUtils.isEmpty(binding.searchView.getQuery())) {
                // Passing false only replaces the text and does not submit it.
                binding.searchView.setQuery("", false);
            }
            binding.cardView.setVisibility(View.GONE);
            binding.fab.hide();
        } else {
            // With search on, the button reappears only when neither it nor the card is showing,
            // so a search card that is already open stays as it is.
            if(binding.cardView.getVisibility() == View.GONE && binding.fab.getVisibility() == View.GONE) {
                binding.fab.show();
            }
        }
    }

    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The same NativeAdViewModel comes back for this fragment after the view is recreated, so
        // its tweets, ad collections and store are kept.
        viewModel = new ViewModelProvider(this).get(NativeAdViewModel.class);

        // Because the provider is tied to the view lifecycle owner, it is removed when the view is
        // destroyed. A recreated view therefore does not add the menu items twice.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onPrepareMenu(@NonNull Menu menu) {
            }

            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.twitter_landing_items, menu);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                // Only the logo item is handled here. Returning false for any other id leaves that
                // item to the activity or to other providers.
                switch(menuItem.getItemId()) {
                    case R.id.action_twitter_logo:
                        // Opens the site's home page in whatever app handles ACTION_VIEW for a web
                        // address.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);

                        StringBuilder twitter_url = new StringBuilder();
                        twitter_url.append("https://twitter.com/");

                        browserIntent.setData(Uri.parse(twitter_url.toString()));
                        startActivity(browserIntent);
                        return true;
                    default:
                        break;
                }
                return false;
            }

            @Override
            public void onMenuClosed(@NonNull Menu menu) {
            }
        }, getViewLifecycleOwner());

        // Connects the search box to the activity's searchable configuration through the
        // SearchManager. This fragment serves as both the query text listener and the close
        // listener.
        SearchManager searchManager = (SearchManager) requireActivity().getSystemService(Context.SEARCH_SERVICE);
        binding.searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));
        binding.searchView.setOnQueryTextListener(this);
        binding.searchView.setOnCloseListener(this);
        // Hides the floating button and shows the search card with the box expanded. onClose and
        // onViewStateRestored use the same pair of visibility changes, in reverse or again.
        binding.fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(@NonNull View v) {
                binding.fab.hide();
                binding.cardView.setVisibility(View.VISIBLE);
                binding.searchView.setIconified(false);
            }
        });

        // Both spinner colors are theme attributes resolved against this view, so they follow the
        // current theme.
        binding.swipeRefresh.setColorSchemeColors(MaterialColors.getColor(view, R.attr.colorOnPrimary));
        binding.swipeRefresh.setProgressBackgroundColorSchemeColor(MaterialColors.getColor(view, R.attr.colorPrimary));
        // A pull first discards the current ads and starts a new ad load. It then starts a tweet
        // fetch, but only when the network is available.
        binding.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                // The existing ads are discarded and the ad LiveData is cleared before loadAds is
                // asked for new ones.
                viewModel.destroyAds();
                NativeAdLiveData nativeAds = viewModel.store.adLoader;
                // setValue needs the main thread, and refresh callbacks arrive on the UI thread.
                nativeAds.setValue(null);
                nativeAds.loadAds(nativeAds.context, Boolean.FALSE);
                TweetViewModel store = viewModel.store;
                // When offline, no fetch starts and store.refreshing keeps its previous value.
                if(EvtaRenApplication.isNetworkAvailable()) {
                    MutableLiveData<Boolean> fetching = store.refreshing;
                    Boolean isFetching = fetching.getValue();
                    // Only start a fetch when none is running
                    if(isFetching == null || !isFetching) {
                        // The flag is set before fetchTweets is called, so a second pull that
                        // arrives before the fetch finishes reads TRUE and does nothing. A null
                        // value counts as idle.
                        fetching.setValue(Boolean.TRUE);
                        store.fetchTweets();
                    }
                }
            }
        });

        // The adapter must exist before the tweets observer is registered, because that observer
        // writes straight into it.
        adapter = new TweetAdapter(requireActivity());
        setListAdapter(adapter);
        // The layout's binding expressions follow the view lifecycle rather than the fragment, so
        // their updates stop once the view is destroyed.
        binding.setLifecycleOwner(getViewLifecycleOwner());

        // Each new value replaces the adapter's contents in full. An empty list shows the
        // no-results text. A null list leaves the adapter empty and shows a snackbar that stays up
        // until it is dismissed with its OK action.
        viewModel.tweets.observe(getViewLifecycleOwner(), new Observer() {
            @Override
            public void onChanged(Object o) {
                List<Tweet> tweets = (List<Tweet>) o;

                adapter.clear();
                if(tweets != null) {
                    // Ad slots come in this same list as items with a negative docId. addAll
                    // notifies the list, which binds the visible rows again.
                    adapter.addAll(tweets);

                    if(tweets.isEmpty()) {
                        binding.noResultsText.setVisibility(View.VISIBLE);
                    } else {
                        binding.noResultsText.setVisibility(View.GONE);
                    }
                } else {
                    Snackbar snackbar = Snackbar.make(view, R.string.loading_problem_text, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(android.R.string.ok, new EmptyClickListener());
                    snackbar.show();
                }
            }
        });

        viewModel.loading.observe(getViewLifecycleOwner(), new Observer() {
            @Override
            public void onChanged(Object o) {
                // The value is unboxed directly, so loading must never hold null; a null value
                // would throw here.
                boolean isLoading = (Boolean) o;
                // While loading, the progress indicator takes the place of the no-results text.
                // When loading stops, only the indicator is hidden, and the tweets observer
                // decides whether the text shows.
                if(isLoading) {
                    binding.progressIndicator.setVisibility(View.VISIBLE);
                    binding.noResultsText.setVisibility(View.GONE);
                } else {
                    binding.progressIndicator.setVisibility(View.GONE);
                }
            }
        });

        viewModel.refreshing.observe(getViewLifecycleOwner(), new Observer() {
            @Override
            public void onChanged(Object o) {
                Boolean refreshing = (Boolean) o;
                // Unlike loading and searching, this observer accepts null and treats it as not
                // refreshing.
                if(refreshing != null) {
                    binding.swipeRefresh.setRefreshing(refreshing);
                } else {
                    binding.swipeRefresh.setRefreshing(false);
                }
            }
        });

        viewModel.searching.observe(getViewLifecycleOwner(), new Observer() {
            @Override
            public void onChanged(Object o) {
                // The value is unboxed directly, so searching must never hold null.
                boolean searching = (Boolean) o;
                // This observer and the loading observer drive the same progress indicator. The
                // most recent value from either one decides whether it shows.
                if(searching) {
                    binding.progressIndicator.setVisibility(View.VISIBLE);
                    binding.noResultsText.setVisibility(View.GONE);
                } else {
                    binding.progressIndicator.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Adds nothing to the bundle. onViewStateRestored reads the state that the views restore on
     * their own.
     */
    public void onSaveInstanceState(@Nullable Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Runs after the views have restored their saved state. A query that survived recreation
     * therefore reopens the search card with the box expanded, in the same way as the button's
     * click handler.
     */
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if(!TextUtils.isEmpty(binding.searchView.getQuery())) {
            binding.fab.hide();
            binding.cardView.setVisibility(View.VISIBLE);
            binding.searchView.setIconified(false);
        }
    }

    /**
     * These lifecycle overrides only call super and add no behaviour of their own.
     */
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public void onDestroyView() {
        // Listeners are detached before binding is cleared. After this, binding, adapter and
        // viewModel are null, so onQueryTextSubmit(), onQueryTextChange() and onClose() must not run afterwards.
        binding.searchView.setOnQueryTextListener(null);
        binding.searchView.setOnCloseListener(null);
        binding.swipeRefresh.setOnRefreshListener(null);
        binding = null;
        setListAdapter(null);
        adapter = null;
        // Only the field is cleared. The ViewModel instance stays with the fragment and is fetched
        // again in the next onViewCreated.
        viewModel = null;
        super.onDestroyView();
    }

    /**
     * Submitting only drops focus, because every keystroke has already gone to setQuery. Returning
     * true marks the submit as handled, so the SearchView does not start its own search intent.
     */
    public boolean onQueryTextSubmit(String query) {
        binding.searchView.clearFocus();
        return true;
    }

    /**
     * A null or empty newText becomes an empty string, so setQuery never receives null. Clearing
     * the box therefore also reaches setQuery, with an empty query.
     */
    public boolean onQueryTextChange(String newText) {
        String query = !TextUtils.isEmpty(newText) ? newText : "";
        viewModel.setQuery(query);
        return true;
    }

    /**
     * Hides the card and brings the button back. Returning false lets the SearchView go on with
     * its default close behaviour, which clears the text or collapses the box.
     */
    public boolean onClose() {
        binding.cardView.setVisibility(View.GONE);
        binding.fab.show();
        return false;
    }

    /**
     * Holds the views of one tweet row. They are found once when the row is inflated and stored in
     * the row's tag, so a recycled row skips findViewById.
     */
    public static final class TweetViewHolder {
        public MaterialCardView card;
        public TextView retweetedBy;
        public ImageView avatar;
        public TextView userName;
        public TextView screenName;
        public TextView timestamp;
        public TextView text;
        public ImageView mediaImage;
        public Button replyButton;
        public Button retweetButton;
        public Button favoriteButton;

        public TweetViewHolder() {

        }
    }

    /**
     * Serves two kinds of row from one list of Tweet items. The layout passed to super is never
     * used to build rows, because getView inflates its own layouts for both kinds.
     */
    public final class TweetAdapter extends ArrayAdapter<Tweet> {

        /**
         * The library's shared loader. It must be initialised before displayImage is called.
         */
        public final ImageLoader imageLoader = ImageLoader.getInstance();
        public final DisplayImageOptions imageOptions;

        /**
         * Codes stored in ActionClickListener.action. Each one selects which intent page the
         * listener opens.
         */
        private final static int ACTION_REPLY = 1;
        private final static int ACTION_RETWEET = 2;
        private final static int ACTION_FAVORITE = 3;

        public TweetAdapter(FragmentActivity activity) {
            super(activity, R.layout.timeline_list_item);

            // These options clear the image view before each load, so a recycled row does not show
            // the previous picture. They also cache the result in memory and on disk and scale it
            // to the exact size of the target view.
            imageOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true)
                    .cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        }

        /**
         * There are two types, matching the two values of getItemViewType, so the ListView offers
         * ad rows only to ad slots and tweet rows only to tweets.
         */
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // An item with a negative docId is an ad slot (type 1). Any other item, including a
            // null one, is a tweet row (type 0). For example, docId -3 gives 1 and docId 0 gives
            // 0.
            Tweet item = getItem(position);
            if(item != null && item.docId < 0) {
                return 1;
            } else {
                return 0;
            }
        }

        @NonNull
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup viewGroup) {

            View rowView = convertView;
            Tweet item = getItem(position);

            if(null != item) {
                // The query is read from the store on every bind, then trimmed and lowercased, so
                // highlights follow the store's current text. searchQuery must not be null here.
                String query = viewModel.store.searchQuery.trim().toLowerCase();
                int type = getItemViewType(position);

                if(type == 1) {

                    NativeAdLiveData.NativeAdViews nativeAdHolder;

                    // A new ad row is inflated only when no recycled view is offered. Its child
                    // views are looked up once, given their fonts, and kept in the tag.
                    if(null == rowView) {
                        rowView = requireActivity().getLayoutInflater().inflate(R.layout.timeline_list_native_ad, viewGroup, false);

                        nativeAdHolder = new NativeAdLiveData.NativeAdViews();

                        nativeAdHolder.cardView = rowView.findViewById(R.id.ad_root_container);
                        nativeAdHolder.iconView = rowView.findViewById(R.id.ad_app_icon);
                        nativeAdHolder.headlineView = rowView.findViewById(R.id.ad_headline);
                        nativeAdHolder.advertiserView = rowView.findViewById(R.id.ad_advertiser);
                        nativeAdHolder.ratingBar = rowView.findViewById(R.id.ad_stars);
                        nativeAdHolder.bodyView = rowView.findViewById(R.id.ad_body);
                        nativeAdHolder.mediaView = rowView.findViewById(R.id.ad_media);
                        nativeAdHolder.priceView = rowView.findViewById(R.id.ad_price);
                        nativeAdHolder.storeView = rowView.findViewById(R.id.ad_store);
                        nativeAdHolder.callToActionView = rowView.findViewById(R.id.ad_call_to_action);

                        nativeAdHolder.advertiserView.setTypeface(EvtaRenApplication.robotoLight);
                        nativeAdHolder.headlineView.setTypeface(EvtaRenApplication.robotoMedium);
                        nativeAdHolder.bodyView.setTypeface(EvtaRenApplication.robotoMedium);
                        nativeAdHolder.priceView.setTypeface(EvtaRenApplication.robotoLight);
                        nativeAdHolder.storeView.setTypeface(EvtaRenApplication.robotoLight);

                        rowView.setTag(nativeAdHolder);
                    } else {
                        // The cast holds because the type count lets the list return only views
                        // built for this same type.
                        nativeAdHolder = (NativeAdLiveData.NativeAdViews) rowView.getTag();
                    }

                    // An ad slot keeps the same NativeAd across binds. It is looked up by docId in
                    // adsById, and only on the first bind is an ad popped from recycledAds and
                    // recorded under that key. For example, slot -3 with no entry takes an ad and
                    // stores it as adsById[-3], and later binds of -3 reuse it. When recycledAds
                    // is empty, nothing is recorded and the slot tries again on its next bind.
                    NativeAd nativeAd = null;
                    long key = item.docId;

                    if(viewModel.adsById.containsKey(key)) {
                        nativeAd = viewModel.adsById.get(key);
                    } else {
                        if(viewModel.recycledAds.size() > 0) {
                            nativeAd = viewModel.recycledAds.pop();
                            viewModel.adsById.put(key, nativeAd);
                        }
                    }

                    // Every asset is optional. A missing asset hides its view with INVISIBLE,
                    // which keeps its space. A present one is filled and made visible again,
                    // because a recycled row may have hidden it before.
                    if(nativeAd != null) {

                        if(nativeAd.getHeadline() == null) {
                            nativeAdHolder.headlineView.setVisibility(View.INVISIBLE);
                        } else {
                            nativeAdHolder.headlineView.setText(nativeAd.getHeadline());
                            nativeAdHolder.headlineView.setVisibility(View.VISIBLE);
                        }

                        if(nativeAd.getMediaContent() == null) {
                            nativeAdHolder.mediaView.setVisibility(View.INVISIBLE);
                        } else {
                            nativeAdHolder.mediaView.setMediaContent(nativeAd.getMediaContent());
                            nativeAdHolder.mediaView.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
                            nativeAdHolder.mediaView.setVisibility(View.VISIBLE);
                        }

                        if(nativeAd.getIcon() == null) {
                            nativeAdHolder.iconView.setVisibility(View.INVISIBLE);
                        } else {
                            nativeAdHolder.iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
                            nativeAdHolder.iconView.setVisibility(View.VISIBLE);
                        }

                        if(nativeAd.getAdvertiser() == null) {
                            nativeAdHolder.advertiserView.setVisibility(View.INVISIBLE);
                        } else {
                            nativeAdHolder.advertiserView.setText(nativeAd.getAdvertiser());
                            nativeAdHolder.advertiserView.setVisibility(View.VISIBLE);
                        }

                        if(nativeAd.getStarRating() == null) {
                            nativeAdHolder.ratingBar.setVisibility(View.INVISIBLE);
                        } else {
                            nativeAdHolder.ratingBar.setRating(nativeAd.getStarRating().floatValue());
                            nativeAdHolder.ratingBar.setVisibility(View.VISIBLE);
                        }

                        if(nativeAd.getBody() == null) {
                            nativeAdHolder.bodyView.setVisibility(View.INVISIBLE);
                        } else {
                            nativeAdHolder.bodyView.setText(nativeAd.getBody());
                            nativeAdHolder.bodyView.setVisibility(View.VISIBLE);
                        }

                        if(nativeAd.getPrice() == null) {
                            nativeAdHolder.priceView.setVisibility(View.INVISIBLE);
                        } else {
                            nativeAdHolder.priceView.setText(nativeAd.getPrice());
                            nativeAdHolder.priceView.setVisibility(View.VISIBLE);
                        }

                        if(nativeAd.getStore() == null) {
                            nativeAdHolder.storeView.setVisibility(View.INVISIBLE);
                        } else {
                            nativeAdHolder.storeView.setText(nativeAd.getStore());
                            nativeAdHolder.storeView.setVisibility(View.VISIBLE);
                        }

                        if(nativeAd.getCallToAction() == null) {
                            nativeAdHolder.callToActionView.setVisibility(View.INVISIBLE);
                        } else {
                            nativeAdHolder.callToActionView.setText(nativeAd.getCallToAction());
                            nativeAdHolder.callToActionView.setVisibility(View.VISIBLE);
                        }

                        // The root of the ad layout must be a NativeAdView for this cast to hold.
                        // Each asset view is registered before setNativeAd, so the SDK can link
                        // those views to the ad.
                        NativeAdView nativeAdView = (NativeAdView) rowView;
                        nativeAdView.setHeadlineView(nativeAdHolder.headlineView);
                        nativeAdView.setMediaView(nativeAdHolder.mediaView);
                        nativeAdView.setIconView(nativeAdHolder.iconView);
                        nativeAdView.setAdvertiserView(nativeAdHolder.advertiserView);
                        nativeAdView.setStarRatingView(nativeAdHolder.ratingBar);
                        nativeAdView.setBodyView(nativeAdHolder.bodyView);
                        nativeAdView.setPriceView(nativeAdHolder.priceView);
                        nativeAdView.setStoreView(nativeAdHolder.storeView);
                        nativeAdView.setCallToActionView(nativeAdHolder.callToActionView);
                        nativeAdView.setNativeAd(nativeAd);

                        nativeAdHolder.cardView.setVisibility(View.VISIBLE);
                    } else {
                        // With no ad available, the whole card collapses to GONE and the slot
                        // takes no space in the list.
                        nativeAdHolder.cardView.setVisibility(View.GONE);
                    }

                } else if(type == 0) {

                    TweetViewHolder viewHolder;

                    // Uses the same holder pattern as ad rows: the views and fonts are set up once
                    // for each inflated row.
                    if(null == rowView) {
                        rowView = requireActivity().getLayoutInflater().inflate(R.layout.timeline_list_item, viewGroup, false);

                        viewHolder = new TweetViewHolder();

                        viewHolder.card = rowView.findViewById(R.id.twitter_list_card_view);

                        viewHolder.retweetedBy = rowView.findViewById(R.id.retweetedby);
                        viewHolder.avatar = rowView.findViewById(R.id.avatar);
                        viewHolder.userName = rowView.findViewById(R.id.username);
                        viewHolder.screenName = rowView.findViewById(R.id.screen_name);
                        viewHolder.timestamp = rowView.findViewById(R.id.timestamp);
                        viewHolder.text = rowView.findViewById(R.id.text);
                        viewHolder.mediaImage = rowView.findViewById(R.id.mediaimage);

                        viewHolder.replyButton = rowView.findViewById(R.id.replybutton);
                        viewHolder.retweetButton = rowView.findViewById(R.id.retweetbutton);
                        viewHolder.favoriteButton = rowView.findViewById(R.id.favoritebutton);

                        viewHolder.retweetedBy.setTypeface(EvtaRenApplication.robotoLight);
                        viewHolder.userName.setTypeface(EvtaRenApplication.robotoMedium);
                        viewHolder.screenName.setTypeface(EvtaRenApplication.robotoLight);
                        viewHolder.timestamp.setTypeface(EvtaRenApplication.robotoLight);
                        viewHolder.text.setTypeface(EvtaRenApplication.robotoRegular);

                        rowView.setTag(viewHolder);
                    } else {
                        viewHolder = (TweetViewHolder) rowView.getTag();
                    }

                    // For a retweet, the header line uses this item's name, and the rest of the
                    // row is bound from originalTweet. The avatar, name, text and ids shown are
                    // therefore those of the original tweet.
                    if(item.isRetweet) {
                        SpannableStringBuilder retweetTextBuilder;

                        // The two leading spaces put a gap between the header text and the retweet
                        // icon that is set as its left drawable.
                        String indent = "  ";
                        String retweetedBy = getResources().getString(R.string.retweeted_by, item.name);

                        String retweetedByText = indent + retweetedBy;

                        // Highlights are built only when there is a query. highlightMatches
                        // receives both the plain text and the builder, and the builder is what
                        // gets displayed.
                        if(!TextUtils.isEmpty(query)) {
                            retweetTextBuilder = new SpannableStringBuilder(retweetedByText);
                            EvtaRenApplication.highlightMatches(rowView, query, retweetedByText, retweetTextBuilder);
                            viewHolder.retweetedBy.setText(retweetTextBuilder);
                        } else {
                            viewHolder.retweetedBy.setText(retweetedByText);
                        }

                        viewHolder.retweetedBy.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_indicator_retweet, 0, 0, 0);
                        viewHolder.retweetedBy.setVisibility(View.VISIBLE);
                        // From here on, item is the original tweet, so originalTweet must not be
                        // null for any retweet.
                        item = item.originalTweet;
                    } else {
                        viewHolder.retweetedBy.setVisibility(View.GONE);
                    }

                    String screenName = item.screenName;

                    // One user listener and one status listener are created on each bind and
                    // shared by several views of the row. A recycled row therefore always points
                    // at the tweet it currently shows.
                    UserClickListener userClick = new UserClickListener();
                    userClick.userId = item.userId;

                    StatusClickListener statusClick = new StatusClickListener();
                    statusClick.statusId = item.tweetId;
                    statusClick.userName = screenName;

                    // The avatar loads with the adapter's options, which clear the view first.
                    imageLoader.displayImage(item.avatarUrl, viewHolder.avatar, imageOptions);
                    viewHolder.avatar.setOnClickListener(userClick);
                    SpannableStringBuilder nickTextBuilder;

                    String name = item.name;

                    if(!TextUtils.isEmpty(query)) {
                        nickTextBuilder = new SpannableStringBuilder(name);
                        EvtaRenApplication.highlightMatches(rowView, query, name, nickTextBuilder);
                        viewHolder.userName.setText(nickTextBuilder);
                    } else {
                        viewHolder.userName.setText(name);
                    }

                    viewHolder.userName.setOnClickListener(userClick);
                    SpannableStringBuilder handleTextBuilder;

                    // The handle is '@' followed by screenName, so a screen name of abc shows as
                    // @abc, and highlighting runs over the text with the prefix.
                    String handle = '@' + screenName;

                    if(!TextUtils.isEmpty(query)) {
                        handleTextBuilder = new SpannableStringBuilder(handle);
                        EvtaRenApplication.highlightMatches(rowView, query, handle, handleTextBuilder);
                        viewHolder.screenName.setText(handleTextBuilder);
                    } else {
                        viewHolder.screenName.setText(handle);
                    }

                    viewHolder.screenName.setOnClickListener(userClick);

                    // Relative age of the tweet
                    float elapsed = new Date().getTime() - item.createdAt.getTime();
                    String elapsedText;
                    // The thresholds are in milliseconds. Under 7 s shows "right now", under a
                    // minute shows whole seconds, then "1m", whole minutes under an hour, "1h",
                    // whole hours under a day, and whole days under 365 days. For example, 45000
                    // gives 45s, 150000 gives 2m, 10000000 gives 2h and 200000000 gives 2d.
                    // createdAt must not be null.
                    if(elapsed < 7000.0F) {
                        elapsedText = "right now";
                    } else if(elapsed < 60000.0F) {
                        elapsedText = (int) Math.floor(elapsed / 1000.0F) + "s";
                    } else if(elapsed < 120000.0F) {
                        elapsedText = "1m";
                    } else if(elapsed < 3.6E06F) {
                        elapsedText = (int) Math.floor(elapsed / 60000.0F) + "m";
                    } else if(elapsed < 7.2E06F) {
                        elapsedText = "1h";
                    } else if(elapsed < 8.64E07F) {
                        elapsedText = (int) Math.floor(elapsed / 3.6E06F) + "h";
                    } else if(elapsed > 8.64E07F && elapsed < 1.728E08F) {
                        elapsedText = "1d";
                    } else if(!(elapsed < 3.1536E10F)) {
                        elapsedText = "over a year ago";
                    } else {
                        elapsedText = (int) Math.floor(elapsed / 8.64E07F) + "d";
                    }
                    viewHolder.timestamp.setText(elapsedText);
                    // The three action buttons get new listeners on every bind. Each listener
                    // holds this tweet's id as text together with its action code.
                    String tweetId = String.valueOf(item.tweetId);

                    Button reply = viewHolder.replyButton;

                    ActionClickListener replyActionClickListener = new ActionClickListener();
                    replyActionClickListener.tweetId = tweetId;
                    replyActionClickListener.action = ACTION_REPLY;
                    reply.setOnClickListener(replyActionClickListener);

                    Button retweet = viewHolder.retweetButton;

                    ActionClickListener retweetActionClickListener = new ActionClickListener();
                    retweetActionClickListener.tweetId = tweetId;
                    retweetActionClickListener.action = ACTION_RETWEET;
                    retweet.setOnClickListener(retweetActionClickListener);

                    Button favorite = viewHolder.favoriteButton;

                    ActionClickListener favoriteActionClickListener = new ActionClickListener();
                    favoriteActionClickListener.tweetId = tweetId;
                    favoriteActionClickListener.action = ACTION_FAVORITE;
                    favorite.setOnClickListener(favoriteActionClickListener);

                    SpannableStringBuilder tweetTextBuilder = null;
                    String mediaTxt;
                    String tweetTxt = item.text;

                    MediaEntity[] mediaEntities = item.mediaEntities;

                    // Each media entity's short link is removed from the text, and the single
                    // mediaImage view and its click target are set from that entity. With several
                    // entities, the last one decides both.
                    if(mediaEntities != null && mediaEntities.length > 0) {

                        for(MediaEntity me : mediaEntities) {

                            mediaTxt = me.getMediaURLHttps();
                            tweetTxt = tweetTxt.replace(me.getURL(), "");
                            UrlClickListener urlClickListener = new UrlClickListener();
                            urlClickListener.url = mediaTxt;
                            viewHolder.mediaImage.setOnClickListener(urlClickListener);
                            imageLoader.displayImage(mediaTxt, viewHolder.mediaImage, imageOptions);
                        }
                    } else {
                        // No media: load an empty uri into the image view
                        imageLoader.displayImage(null, new ImageViewAware(viewHolder.mediaImage), (DisplayImageOptions) null);
                    }

                    URLEntity[] entities = item.urlEntities;
                    // The builder starts from the text with the media links already removed, so at
                    // this point its indexes match tweetTxt.
                    tweetTextBuilder = new SpannableStringBuilder(tweetTxt);

                    if(entities != null && entities.length > 0) {
                        String entity;
                        String displayURL;
                        int start;
                        int end;

                        for(URLEntity e : entities) {
                            entity = e.getURL();
                            displayURL = e.getDisplayURL();

                            UrlSpan urlSpan = new UrlSpan();
                            urlSpan.url = entity;

                            // The link is replaced in the builder too, which keeps the spans of
                            // earlier passes. The span is placed on the first occurrence of
                            // displayURL in the text as it stands after this replacement.
                            tweetTxt = tweetTxt.replace(entity, displayURL);
                            // Replaces every occurrence of the link in the builder. Each search
                            // resumes after the display text just inserted, so a display text that
                            // contains the link is not replaced again. For example, a 23-character
                            // link at index 5 replaced by an 11-character display text shortens
                            // the text by 12, and the next search starts at 16.
                            for(start = TextUtils.indexOf(tweetTextBuilder, entity); start > -1; start = TextUtils.indexOf(tweetTextBuilder, entity, start + displayURL.length()))
                                tweetTextBuilder.replace(start, start + entity.length(), displayURL);

                            // The index comes from the plain string rather than the builder. Both
                            // hold the same characters after the replacements above, so the span
                            // lands on the matching range in the builder.
                            start = tweetTxt.indexOf(displayURL);
                            end = start + displayURL.length();
                            tweetTextBuilder.setSpan(urlSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                    HashtagEntity[] hashtagEntities = item.hashtagEntities;

                    if(hashtagEntities != null && hashtagEntities.length > 0) {
                        String hashtag;
                        int start;
                        int end;

                        // Each hashtag span covers '#' plus the tag at its first occurrence in
                        // tweetTxt, and a tag not found in the text gets no span. For example, the
                        // tag rain found at index 10 gives a span from 10 to 15.
                        for(HashtagEntity he : hashtagEntities) {
                            HashtagSpan hashtagSpan = new HashtagSpan();
                            hashtag = he.getText();

                            hashtagSpan.hashtag = hashtag;

                            String hash = '#' + hashtag;
                            start = tweetTxt.indexOf(hash);
                            end = start + hashtag.length() + 1;

                            if(start > -1) {
                                tweetTextBuilder.setSpan(hashtagSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }

                    // Search highlights go on top of the link and hashtag spans in the same
                    // builder. With no query, the builder is shown unchanged.
                    if(!TextUtils.isEmpty(query)) {
                        EvtaRenApplication.highlightMatches(rowView, query, tweetTxt, tweetTextBuilder);
                        viewHolder.text.setText(tweetTextBuilder);
                    } else {
                        viewHolder.text.setText(tweetTextBuilder);
                    }

                    viewHolder.text.setOnClickListener(statusClick);

                    // LinkMovementMethod lets the ClickableSpans respond to taps. The check avoids
                    // setting it again on a recycled TextView that already has it.
                    if(!(viewHolder.text.getMovementMethod() instanceof LinkMovementMethod)) {
                        viewHolder.text.setMovementMethod(LinkMovementMethod.getInstance());
                    }

                    // Tapping anywhere on the card opens the same status page as tapping the text.
                    viewHolder.card.setOnClickListener(statusClick);
                }
            }
            return rowView;
        }

        /**
         * Holds a tweet id as text and one of the ACTION_ codes. onClick appends the id to the
         * matching intent page and opens it. Any other code, including the initial -1, leaves
         * action_url null and nothing opens.
         */
        public final class ActionClickListener implements View.OnClickListener {
            public String tweetId = "";
            public int action;

            public ActionClickListener() {
                tweetId = "";
                action = -1;
            }

            @Override
            public void onClick(View v) {
                Intent browserIntent;
                Uri uri;
                StringBuilder action_url = null;

                switch(action) {
                    case ACTION_REPLY: //REPLY
                        action_url = new StringBuilder();
                        action_url.append("https://twitter.com/intent/tweet?in_reply_to=");
                        action_url.append(tweetId);
                        break;
                    case ACTION_RETWEET: //RETWEET
                        action_url = new StringBuilder();
                        action_url.append("https://twitter.com/intent/retweet?tweet_id=");
                        action_url.append(tweetId);
                        break;
                    case ACTION_FAVORITE: //FAVORITE
                        action_url = new StringBuilder();
                        action_url.append("https://twitter.com/intent/favorite?tweet_id=");
                        action_url.append(tweetId);
                        break;
                    default:
                        break;
                }

                if(action_url != null) {
                    browserIntent = new Intent(Intent.ACTION_VIEW);
                    uri = Uri.parse(action_url.toString());
                    browserIntent.setData(uri);
                    startActivity(browserIntent);
                }
            }
        }

        /**
         * Builds the status page from the screen name and the numeric id. For example, user abc
         * with id 42 gives the path abc/status/42 under the site root.
         */
        public final class StatusClickListener implements View.OnClickListener {
            public long statusId = -1;
            public String userName = null;

            public StatusClickListener() {

            }

            public void onClick(View v) {
                StringBuilder status_url = new StringBuilder();
                status_url.append("https://twitter.com/");
                status_url.append(userName);
                status_url.append("/status/");
                status_url.append(statusId);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(status_url.toString());
                browserIntent.setData(uri);
                startActivity(browserIntent);
            }
        }

        /**
         * Opens the stored media address exactly as given. The adapter sets url before attaching
         * the listener.
         */
        public final class UrlClickListener implements View.OnClickListener {
            public String url = "";

            public UrlClickListener() {

            }

            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                browserIntent.setData(uri);
                startActivity(browserIntent);
            }
        }

        /**
         * Opens a site search for the tag with the '#' sent percent-encoded as %23, so the tag
         * rain searches for #rain.
         */
        public final class HashtagSpan extends ClickableSpan {
            public String hashtag;

            public HashtagSpan() {

            }

            public void onClick(@NonNull View widget) {
                StringBuilder hash_url = new StringBuilder();
                hash_url.append("http://twitter.com/search?q=%23");
                hash_url.append(hashtag);
                hash_url.append("&src=hash");
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(hash_url.toString());
                browserIntent.setData(uri);
                startActivity(browserIntent);
            }

            /**
             * Draws the tag in the paint's link color with no underline, the same way UrlSpan
             * draws links.
             */
            public void updateDrawState(@NonNull TextPaint paint) {
                paint.setColor(paint.linkColor);
                paint.setUnderlineText(false);
            }
        }

        /**
         * Stores the entity's full link, while the visible text is its display form. A tap opens
         * the full link.
         */
        public final class UrlSpan extends ClickableSpan {
            public String url;

            public UrlSpan() {

            }

            public void onClick(@NonNull View widget) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                browserIntent.setData(uri);
                startActivity(browserIntent);
            }

            public void updateDrawState(@NonNull TextPaint paint) {
                paint.setColor(paint.linkColor);
                paint.setUnderlineText(false);
            }
        }

        /**
         * Opens the user intent page for userId, which is held as a String and appended unchanged.
         */
        public final class UserClickListener implements View.OnClickListener {
            public String userId = "";

            public UserClickListener() {

            }

            @Override
            public void onClick(View v) {
                StringBuilder user_url = new StringBuilder();
                user_url.append("https://twitter.com/intent/user?user_id=");
                user_url.append(userId);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(user_url.toString());
                browserIntent.setData(uri);
                startActivity(browserIntent);
            }
        }
    }
}
