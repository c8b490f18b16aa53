package app.feed;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuProvider;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import app.databinding.FragmentVideosSearchBindingBase;
import evtaren.app.R;
import evtaren.app.VideoViewModel;
import evtaren.app.EvtaRenApplication;

// Uma página do aplicativo que mostra um feed de vídeos do YouTube.

public class VideoFeedFragment extends ListFragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

	/**
	 * List adapter, also passed to setListAdapter in onViewCreated; its videos list is replaced in full each time the
	 * video LiveData emits.
	 */
	public VideoAdapter adapter;
	public FragmentVideosSearchBindingBase binding;
	/**
	 * Launcher for the player intent, registered in onCreate; onDestroy sets it to null.
	 */
	public ActivityResultLauncher<Intent> resultLauncher;
	/**
	 * Obtained in onViewCreated through ViewModelProvider and cleared in onDestroyView; the adapter reads its repository, adsById and
	 * spareAds while binding rows.
	 */
	public VideoFeedViewModel viewModel;

	/**
	 * Builds the contract and result callback and registers them here, so the launcher exists
	 * before any video row can be tapped.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActivityResultContracts.StartActivityForResult contract = new ActivityResultContracts.StartActivityForResult();
		
		final ActivityResultCallback callback = new ActivityResultCallback() {
			// Returns early when result.getResultCode() equals RESULT_OK or no Intent is attached; otherwise reads the
			// "initialization_result" string extra.
			@Override
			public final void onActivityResult(Object o) {
				ActivityResult result = (ActivityResult) o;
				Intent data;

				if (result.getResultCode() == Activity.RESULT_OK ||  (data = result.getData()) == null)
					return;

				String resultName = data.getExtras().getString("initialization_result");

				// Kept when valueOf throws IllegalArgumentException or NullPointerException, so
				// there is always a result to report.
				YouTubeInitializationResult error = YouTubeInitializationResult.UNKNOWN_ERROR;

				try {
					error = YouTubeInitializationResult.valueOf(resultName);
				}
				catch(IllegalArgumentException|NullPointerException e) {
				}

				// Errors the player library can resolve through its dialog.
				boolean recoverableError;
				recoverableError = error.isUserRecoverableError();

				// Recoverable codes show whatever getErrorDialog builds for the code; every other code
				// gets a long toast that fills the localized format with toString's text for that
				// code.
				if (recoverableError) {
					error.getErrorDialog(requireActivity(), 0).show();
				}
				else {
					String message = String.format(
							getString(R.string.video_player_init_error),
							error.toString());

					Toast.makeText(requireActivity(), message, Toast.LENGTH_LONG).show();
				}
			}
		};

		// Register the request to start the video player.
		resultLauncher = registerForActivityResult(contract, callback);
	}

	/**
	 * Inflates the landing layout through the data-binding helper, stores the binding and returns
	 * its root view.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		binding = DataBindingUtil.inflate(inflater, R.layout.activity_video_feed_landing, container, false);

		return binding.getRoot();
	}

	@Override
	public final void onDestroy() {
		resultLauncher = null;
		super.onDestroy();
	}

	/**
	 * Takes focus off the search view.
	 */
	@Override
	public final void onPause() {
		binding.searchView.clearFocus();
		super.onPause();
	}

	/**
	 * Reads the "search" preference from the app's default preferences file (PreferenceManager);
	 * the default true keeps search on when the key is absent.
	 */
	@Override
	public final void onResume() {
		super.onResume();

		boolean active = PreferenceManager.getDefaultSharedPreferences(EvtaRenApplication.appContext)
				.getBoolean("search", true);
		// When search is off, a non-empty query goes to searchView.setQuery("", false) and an empty one is left
		// alone; then the container is hidden and fab.hide() called. When search is on, fab.show() runs
		// only if both container and fab are GONE, so an open panel or a visible fab is left as it
		// is.
		if (! active) {
			if (! TextUtils.isEmpty(binding.searchView.getQuery()))
				binding.searchView.setQuery("", false);

			binding.cardView.setVisibility(View.GONE);
			binding.fab.hide();
		}
		else if (binding.cardView.getVisibility() == View.GONE && binding.fab.getVisibility() == View.GONE)
			binding.fab.show();
	}

	@Override
	public final void onStart() {
		super.onStart();
	}

	@Override
	public final void onStop() {
		super.onStop();
	}

	/**
	 * Everything here needs the binding from onCreateView; observers and the menu provider are all registered
	 * with getViewLifecycleOwner().
	 */
	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		viewModel = new ViewModelProvider(this).get(VideoFeedViewModel.class);

		SearchManager searchManager;

		ComponentActivity activity = requireActivity();

		// Only the YouTube logo item is handled, by a VIEW intent passed to startActivity; returning false
		// for any other id leaves those items to other handlers.
		MenuProvider menuProvider = new MenuProvider() {

			@Override
			public final void onPrepareMenu(Menu menu) {
			}

			@Override
			public final void onCreateMenu(Menu menu, MenuInflater menuInflater) {
				menuInflater.inflate(R.menu.video_feed_landing_items, menu);
			}

			@Override
			public final boolean onMenuItemSelected(MenuItem menuItem) {
				if (menuItem.getItemId() == R.id.action_youtube_logo) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("https://youtube.com/"));
					VideoFeedFragment.this.startActivity(intent);
					return true;
				}

				return false;
			}

			@Override
			public final void onMenuClosed(Menu menu) {
			}
		};
		// Unlike the search and refresh listeners, this provider is not removed in onDestroyView; it is
		// registered together with getViewLifecycleOwner().
		activity.addMenuProvider(menuProvider, getViewLifecycleOwner());

		searchManager = (SearchManager) requireActivity().getSystemService(Context.SEARCH_SERVICE);
		// Search configuration comes from the searchable info of the hosting activity's component.
		binding.searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));

		// The fragment itself is the query-text and close listener, so text changes reach onQueryTextChange and
		// closing reaches onClose.
		binding.searchView.setOnQueryTextListener(this);
		binding.searchView.setOnCloseListener(this);

		// The fab opens the search panel: fab.hide(), container visible, then setIconified(false)
		// expands the view; onClose undoes this.
		binding.fab.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View view) {
				binding.fab.hide();

				binding.cardView.setVisibility(View.VISIBLE);
				binding.searchView.setIconified(false);
			}
		});

		// Spinner colours are resolved from theme attributes against the given view.
		binding.swipeRefresh.setColorSchemeColors(MaterialColors.getColor(view,R.attr.colorOnPrimary));
		
		binding.swipeRefresh.setProgressBackgroundColorSchemeColor(MaterialColors.getColor(view,R.attr.colorPrimary));

		binding.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public final void onRefresh() {
				// A refresh first destroys every ad the view model holds, so ad rows bound
				// afterwards hide their card until new ads reach spareAds; adLoader then goes
				// through setValue and loadAds before the video reload.
				viewModel.releaseAds();

				NativeAdLiveData adLoader = viewModel.repository.adLoader;
				adLoader.setValue(null);
				adLoader.loadAds(adLoader.context, Boolean.FALSE);

				VideoViewModel repository = viewModel.repository;

				// Start a reload unless one is already running.
				if (EvtaRenApplication.isNetworkAvailable()) {
					// refreshing.getValue() is read directly, and any value it holds counts as
					// current; null and FALSE both mean idle. TRUE is set before refreshVideos, so
					// a swipe during a running load does nothing.
					Boolean busy = repository.refreshing.getValue();
					if (busy == null || !busy) {
						repository.refreshing.setValue(Boolean.TRUE);
						repository.refreshVideos();
					}
				}
			}
		});

		// The adapter takes requireActivity()'s layout inflater when constructed, then is handed to setListAdapter.
		adapter = new VideoAdapter();
		setListAdapter(adapter);
		
		binding.setLifecycleOwner(getViewLifecycleOwner());

		final Observer observer = new Observer() {
			@Override
			public final void onChanged(Object o) {
				// A non-null list replaces the adapter contents, and the no-results text shows
				// only when that list is empty; null is treated as a failed load.
				List videoItems = (List) o;
				if (videoItems != null) {
					ArrayList<VideoItem> list = adapter.videos;

					list.clear();
					list.addAll(0, videoItems);
					adapter.notifyDataSetChanged();

					if(videoItems.isEmpty())
						VideoFeedFragment.this.binding.noResultsText.setVisibility(View.VISIBLE);
					else
						VideoFeedFragment.this.binding.noResultsText.setVisibility(View.GONE);
				}
				else {
					// The snackbar stays until dismissed, and its only listener is
					// LoadFailureSnackbarListener, which ignores clicks.
					Snackbar snackbar = Snackbar.make(view,R.string.loading_problem_text,Snackbar.LENGTH_INDEFINITE);

					snackbar
					.setAction(android.R.string.ok, new LoadFailureSnackbarListener());

					snackbar
					.show();
				}
			}
		};
		viewModel.videos.observe(getViewLifecycleOwner(),observer);

		final Observer progressObserver = new Observer() {
			@Override
			public final void onChanged(Object o) {
				// Unboxing means a null value on loading would throw here.
				boolean loading = (Boolean) o;
				// While loading, the no-results text is hidden so it never sits under the spinner;
				// when loading ends only the spinner is hidden and the video observer decides
				// about no-results.
				if (loading) {
					VideoFeedFragment.this.binding.progressIndicator.setVisibility(View.VISIBLE);
					binding.noResultsText.setVisibility(View.GONE);
				}
				else {
					binding.progressIndicator.setVisibility(View.GONE);
				}
			}
		};
		viewModel.loading.observe(getViewLifecycleOwner(),progressObserver);

		final Observer refreshObserver = new Observer() {
			@Override
			public final void onChanged(Object o) {
				// Null is shown as not refreshing, so the spinner stops rather than keeping an old
				// state.
				Boolean refreshing = (Boolean) o;
				if (refreshing!=null) {
					binding.swipeRefresh.setRefreshing(refreshing);
				}
				else {
					binding.swipeRefresh.setRefreshing(false);
				}
			}
		};
		viewModel.refreshing.observe(getViewLifecycleOwner(),refreshObserver);

		final Observer searchObserver = new Observer() {

			@Override
			public final void onChanged(Object o) {
				boolean searching = (Boolean) o;
				if (searching) {
					binding.progressIndicator.setVisibility(View.VISIBLE);
					binding.noResultsText.setVisibility(View.GONE);
				}
				else {
					binding.progressIndicator.setVisibility(View.GONE);
				}
			}
		};

		viewModel.searching.observe(getViewLifecycleOwner(),searchObserver);
	}

	@Override
	public final void onSaveInstanceState(Bundle savedInstanceState) {
	}

	/**
	 * When the restored search view holds text, the panel is reopened and expanded so the query
	 * stays in view.
	 */
	@Override
	public final void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);

		if (! TextUtils.isEmpty(binding.searchView.getQuery())) {

			binding.fab.hide();
			binding.cardView.setVisibility(View.VISIBLE);
			binding.searchView.setIconified(false);
		}
	}

	/**
	 * Listeners are detached while binding is still set, then the binding, adapter (also via
	 * setListAdapter(null)) and view model are dropped before super.onDestroyView().
	 */
	@Override
	public final void onDestroyView() {
		binding.searchView.setOnQueryTextListener(null);
		binding.searchView.setOnCloseListener(null);
		binding.swipeRefresh.setOnRefreshListener(null);
		binding = null;
		setListAdapter(null);
		adapter = null;
		viewModel = null;
		super.onDestroyView();
	}

	/**
	 * Takes focus off the search view when this search callback fires.
	 */
	@Override
	public final boolean onQueryTextSubmit(String query) {
		binding.searchView.clearFocus();
		return true;
	}

	/**
	 * Null or empty text becomes "", so clearing the box calls search(""), which resets a
	 * non-empty query in the view model.
	 */
	@Override
	public final boolean onQueryTextChange(String newText) {
		String searchTerm = TextUtils.isEmpty(newText) ? "" : newText;

		viewModel.search(searchTerm);
		return true;
	}

	/**
	 * Closing the search view hides the panel and calls fab.show(), the reverse of the fab click.
	 */
	@Override
	public final boolean onClose() {
		binding.cardView.setVisibility(View.GONE);
		binding.fab.show();
		return false;
	}

	/**
	 * Row views kept in the row's tag, so a recycled row skips findViewById.
	 */
	public static final class VideoViewHolder {
		public ImageView channelIcon;
		public MaterialCardView cardView;
		public ImageView thumbnail;
		public TextView titleView;
		public TextView dateView;
	}

	/**
	 * Binds two row kinds from videos, video cards and native ad cards, chosen by the sign of
	 * VideoItem.docId.
	 */
	public final class VideoAdapter extends BaseAdapter {

		public final ImageLoader imageLoader;

		public final LayoutInflater inflater;
		/**
		 * One option set, built with builder flags resetViewBeforeLoading, cacheInMemory and cacheOnDisk, used for both thumbnail and
		 * channel-icon loads.
		 */
		public final DisplayImageOptions imageOptions;
		public final ArrayList<VideoItem> videos = new ArrayList<>();

		public VideoAdapter() {
			imageLoader=ImageLoader.getInstance();
			inflater=requireActivity().getLayoutInflater();

			DisplayImageOptions.Builder builder=new DisplayImageOptions.Builder();
			builder.cacheInMemory(true);
			builder.cacheOnDisk(true);
			builder.resetViewBeforeLoading(true);
			imageOptions=builder.build();
		}

		/**
		 * A negative id gives 1 (ad row), and any other id or a null item gives 0; id -3, for
		 * example, gives an ad row keyed -3 in adsById.
		 */
		@Override
		public final int getItemViewType(int position) {
			final VideoItem video=(VideoItem) getItem(position);
			return video!=null && video.docId<0L ? 1 : 0;
		}

		/**
		 * Two view types keep the recycling of each kind apart, so the tag cast in each case of
		 * getView sees its own holder type.
		 */
		@Override
		public final int getViewTypeCount() {
			return 2;
		}

		@Override
		public final int getCount() {
			return videos.size();
		}

		@Override
		public final Object getItem(int position) {
			return videos.get(position);
		}

		/**
		 * The position serves as id, so ids change whenever the list is replaced.
		 */
		@Override
		public final long getItemId(int position) {
			return position;
		}

		/**
		 * A null item returns convertView unchanged, which may itself be null.
		 */
		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {

			final VideoItem video=(VideoItem) getItem(position);

			if (video!=null) {
				// The query is trimmed and lower-cased once per bind, and an empty result skips
				// highlighting.
				final String query=viewModel.repository.searchQuery.trim().toLowerCase();

				switch (getItemViewType(position)) {
				case 0:
					VideoViewHolder holder;

					if (convertView==null) {
						convertView=inflater.inflate(R.layout.videos_list_item,parent,false);

						holder=new VideoViewHolder();

						holder.cardView=convertView.findViewById(R.id.videos_list_card_view);
						holder.thumbnail=convertView.findViewById(R.id.userVideoThumbImageView);
						holder.titleView=convertView.findViewById(R.id.userVideoTitleTextView);
						holder.dateView=convertView.findViewById(R.id.userVideoUploadedDateView);
						holder.channelIcon=convertView.findViewById(R.id.userVideoChannelIconView);

						holder.dateView.setTypeface(EvtaRenApplication.robotoLight);
						holder.titleView.setTypeface(EvtaRenApplication.robotoMedium);

						convertView.setTag(holder);
					}
					else
						holder=(VideoViewHolder) convertView.getTag();

					imageLoader.displayImage(video.thumbUrl,holder.thumbnail,imageOptions);
					
					final String title = video.title;

					SpannableStringBuilder spannable=new SpannableStringBuilder(title);

					if (! TextUtils.isEmpty(query))
						EvtaRenApplication.highlightMatches(convertView,query,title,spannable);

					holder.titleView.setText(spannable);

					// A date that fails to parse is only logged, and the date view keeps whatever
					// text it already had.
					try {
						String date = formatDate(video.uploadedDate);

						holder.dateView.setText(date);
					}
					catch(ParseException e) {
						Log.e("VideoFeedLandingAct","...",e);
					}

					imageLoader.displayImage(video.iconUrl,holder.channelIcon,imageOptions);
					
					// A new listener per bind carries this row's videoId, so a recycled card plays
					// the video it now shows.
					PlayVideoClickListener playListener = new PlayVideoClickListener();
					playListener.videoId = video.videoId;
					holder.cardView.setOnClickListener(playListener);

					break;

				case 1:
					NativeAdLiveData.NativeAdViews adHolder;

					if (convertView==null) {
						convertView=requireActivity().getLayoutInflater().inflate(R.layout.videos_list_native_ad,parent, false);

						adHolder=new NativeAdLiveData.NativeAdViews();

						adHolder.cardView=convertView.findViewById(R.id.ad_root_container);
						adHolder.iconView=convertView.findViewById(R.id.ad_app_icon);
						adHolder.headlineView=convertView.findViewById(R.id.ad_headline);
						adHolder.advertiserView=convertView.findViewById(R.id.ad_advertiser);
						adHolder.ratingBar=convertView.findViewById(R.id.ad_stars);
						adHolder.bodyView=convertView.findViewById(R.id.ad_body);
						adHolder.mediaView=convertView.findViewById(R.id.ad_media);
						adHolder.priceView=convertView.findViewById(R.id.ad_price);
						adHolder.storeView=convertView.findViewById(R.id.ad_store);
						adHolder.callToActionView=convertView.findViewById(R.id.ad_call_to_action);

						adHolder.advertiserView.setTypeface(EvtaRenApplication.robotoLight);
						adHolder.headlineView.setTypeface(EvtaRenApplication.robotoMedium);
						adHolder.bodyView.setTypeface(EvtaRenApplication.robotoMedium);

						adHolder.priceView.setTypeface(EvtaRenApplication.robotoLight);
						adHolder.storeView.setTypeface(EvtaRenApplication.robotoLight);

						convertView.setTag(adHolder);
					}
					else {
						adHolder=(NativeAdLiveData.NativeAdViews) convertView.getTag();
					}

					long key;
					NativeAd nativeAd = null;

					key = video.docId;

					// Reuse the ad already bound to this item, or take a spare one.
					Long adKey = key;
					// spareAds is used as a stack, with push in the view model and pop here both
					// at the head, so the newest spare ad is taken first; with no stored and no
					// spare ad the card is hidden.
					if (viewModel.adsById.containsKey(adKey))
						nativeAd = viewModel.adsById.get(adKey);
					else if (viewModel.spareAds.size() > 0) {
						nativeAd = viewModel.spareAds.pop();
						viewModel.adsById.put(adKey, nativeAd);
					}

					// Bind the native ad data to the ad view items.
					if (nativeAd != null) {
						// Missing assets use INVISIBLE rather than GONE, so their views keep their
						// space in the layout.
						if (nativeAd.getHeadline()==null)
							adHolder.headlineView.setVisibility(View.INVISIBLE);
						else {
							adHolder.headlineView.setText(nativeAd.getHeadline());
							adHolder.headlineView.setVisibility(View.VISIBLE);
						}

						if (nativeAd.getMediaContent()==null)
							adHolder.mediaView.setVisibility(View.INVISIBLE);
						else {
							adHolder.mediaView.setMediaContent(nativeAd.getMediaContent());
							adHolder.mediaView.setImageScaleType(ImageView.ScaleType.FIT_CENTER);

							adHolder.mediaView.setVisibility(View.VISIBLE);
						}

						NativeAd.Image icon=nativeAd.getIcon();

						if (icon==null)
							adHolder.iconView.setVisibility(View.INVISIBLE);
						else {
							adHolder.iconView.setImageDrawable(icon.getDrawable());
							adHolder.iconView.setVisibility(View.VISIBLE);
						}

						String advertiser = nativeAd.getAdvertiser();

						if (advertiser==null)
							adHolder.advertiserView.setVisibility(View.INVISIBLE);
						else {
							adHolder.advertiserView.setText(advertiser);
							adHolder.advertiserView.setVisibility(View.VISIBLE);
						}

						Double stars = nativeAd.getStarRating();

						if (stars==null)
							adHolder.ratingBar.setVisibility(View.INVISIBLE);
						else {
							adHolder.ratingBar.setRating(stars.floatValue());
							adHolder.ratingBar.setVisibility(View.VISIBLE);
						}

						String body = nativeAd.getBody();

						if (body==null)
							adHolder.bodyView.setVisibility(View.INVISIBLE);
						else {
							adHolder.bodyView.setText(body);
							adHolder.bodyView.setVisibility(View.VISIBLE);
						}

						String forSalePrice = nativeAd.getPrice();

						if (forSalePrice==null)
							adHolder.priceView.setVisibility(View.INVISIBLE);
						else {
							adHolder.priceView.setText(forSalePrice);
							adHolder.priceView.setVisibility(View.VISIBLE);
						}

						String store = nativeAd.getStore();

						if (store==null)
							adHolder.storeView.setVisibility(View.INVISIBLE);
						else {
							adHolder.storeView.setText(store);
							adHolder.storeView.setVisibility(View.VISIBLE);
						}

						String callToAction = nativeAd.getCallToAction();

						if (callToAction==null)
							adHolder.callToActionView.setVisibility(View.INVISIBLE);
						else {
							adHolder.callToActionView.setText(callToAction);
							adHolder.callToActionView.setVisibility(View.VISIBLE);
						}

						// Register the asset views with the native ad view.
						NativeAdView nativeAdView=(NativeAdView) convertView;

						nativeAdView.setHeadlineView(adHolder.headlineView);
						nativeAdView.setMediaView(adHolder.mediaView);
						nativeAdView.setIconView(adHolder.iconView);
						nativeAdView.setAdvertiserView(adHolder.advertiserView);
						nativeAdView.setStarRatingView(adHolder.ratingBar);
						nativeAdView.setBodyView(adHolder.bodyView);
						nativeAdView.setPriceView(adHolder.priceView);
						nativeAdView.setStoreView(adHolder.storeView);
						nativeAdView.setCallToActionView(adHolder.callToActionView);

						// setNativeAd comes after every asset view is set, so the ad view already
						// knows its child views when it receives the ad.
						nativeAdView.setNativeAd(nativeAd);

						adHolder.cardView.setVisibility(View.VISIBLE);
					}
					else
						adHolder.cardView.setVisibility(View.GONE);

					break;
				}

			}
			return convertView;
		}

		/**
		 * Parses a UTC timestamp and reformats it with the localized display pattern; text that
		 * does not match exactly throws ParseException.
		 */
		public final String formatDate(String theDate) throws ParseException {
			// Transform raw format into accepted format.
			theDate = theDate.replace("Z", "UTC");

			final Locale locale = Locale.US;

			// The pattern ends in z, which reads a zone name, so after the replacement above a
			// value ending "...ssZ" reads as "...ssUTC"; every Z in the text is replaced.
			final SimpleDateFormat sdf =
					new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz",  locale);

			final TimeZone tz = TimeZone.getTimeZone("UTC");
			final Calendar calendar=new GregorianCalendar(tz,locale);

			sdf.setCalendar(calendar);

			// Non-lenient parsing throws on out-of-range fields such as month 13 instead of
			// rolling them over.
			sdf.setLenient(false);

			final Date date = sdf.parse(theDate);

			final CharSequence pattern =
					getResources().getString(R.string.human_date_display_pattern);

			// The same formatter is reused, so output keeps the UTC calendar and Locale.US rather
			// than the device zone.
			sdf.applyPattern(pattern.toString());
			
			return sdf.format(Objects.requireNonNull(date));
		}

		/**
		 * Starts the standalone player for videoId through resultLauncher, and the outcome returns
		 * to the callback registered in onCreate.
		 */
		public final class PlayVideoClickListener implements View.OnClickListener {
			public String videoId = "";

			@Override
			public final void onClick(View ignore) {

				final FragmentActivity activity = requireActivity();

				// videoId starts as "", so only an explicit null is refused.
				if (videoId==null)
					throw new NullPointerException("The videoId cannot be null");

				final Intent intent =
						new Intent("com.google.android.youtube.api.StandalonePlayerActivity" + ".START")
								.putExtra("video_id", videoId);

				intent.putExtra("app_package", activity.getPackageName());

				String versionName;
				// The app's own version name is sent, and a failed lookup of its own package
				// becomes an IllegalStateException.
				try {
					versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
				}
				catch(PackageManager.NameNotFoundException e) {
					throw new IllegalStateException("Cannot retrieve calling Context's PackageInfo", e);
				}

				intent.putExtra("app_version", versionName);

				intent.putExtra("client_library_version", "1.2.2");

				// window_has_status_bar is true when FLAG_FULLSCREEN is clear on the host window;
				// autoplay, lightbox and start time are fixed.
				intent.putExtra("developer_key", "YOUR_YOUTUBE_API_KEY")

				.putExtra("autoplay", false)

				.putExtra("lightbox_mode", false)

				.putExtra("start_time_millis", 0)

				.putExtra("window_has_status_bar",
						(activity.getWindow().getAttributes().flags &
								WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);

				// The intent is launched only when some installed activity resolves it; otherwise
				// getErrorDialog is shown with fixed arguments instead of a parsed code.
				List<ResolveInfo> result = requireActivity().getPackageManager().queryIntentActivities(intent, 0);

				if (! result.isEmpty())
					resultLauncher.launch(intent);
				else
					YouTubeInitializationResult.SERVICE_MISSING.getErrorDialog(requireActivity(), 2).show();
			}

		}
	}

}
