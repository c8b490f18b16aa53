package app.feed;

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
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.d1_2;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.j0_2;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.snackbar.Snackbar;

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

import app.databinding.SearchPanelBindingBase;
import evtaren.app.R;
import evtaren.app.VideoViewModel;
import evtaren.app.EvtaRenApplication;

// Uma página do aplicativo que mostra um feed de vídeos do YouTube.

public class VideoFeedFragment extends d1_2 implements SearchView.m_2, SearchView.l_2 {

	/**
	 * List adapter, also passed to f0 in Q; its videos list is replaced in full each time the
	 * video LiveData emits.
	 */
	public VideoAdapter adapter;
	public SearchPanelBindingBase binding;
	/**
	 * Launcher for the player intent, built in F around the same AtomicReference as the
	 * registration; H sets it to null.
	 */
	public androidx.fragment.app.m_2 resultLauncher;
	/**
	 * Obtained in Q through j0_2 and cleared in I; the adapter reads its repository, adsById and
	 * spareAds while binding rows.
	 */
	public VideoFeedViewModel viewModel;

	/**
	 * Builds the contract and result callback and registers them here, so the launcher exists
	 * before any video row can be tapped.
	 */
	@Override
	public final void F(Bundle savedInstanceState) {
		super.F(savedInstanceState);

		c.c_2 contract = new c.c_2();
		
		final androidx.activity.result.a_2 callback = new androidx.activity.result.a_2() {
			// Returns early when result.h equals -1 or no Intent is attached; otherwise reads the
			// "initialization_result" string extra.
			@Override
			public final void a(Object o) {
				ActivityResult result = (ActivityResult) o;
				Intent data;

				if (result.h == -1 ||  (data = result.i) == null)
					return;

				String string = data.getExtras().getString("initialization_result");

				// Kept when v4.b_2.c throws IllegalArgumentException or NullPointerException, so
				// the switch below always has a code to map.
				int error = 3;

				try {
					error = v4.b_2.c(string);
				}
				catch(IllegalArgumentException|NullPointerException e) {
				}

				// Errors the player library can resolve through its dialog.
				boolean recoverableError;
				// The code goes through u.f_2.b and then indexes v4.a_2.a, so the case labels are
				// values from that table, not the raw code.
				switch (v4.a_2.a[u.f_2.b(error)]) {
				case 1:
				case 2:
				case 3:
					recoverableError = true;
					break;
				default:
					recoverableError = false;
					break;
				}

				// Recoverable codes show whatever v4.b_2.a builds for the code; every other code
				// gets a long toast that fills the localized format with v4.b_2.b's text for that
				// code.
				if (recoverableError) {
					v4.b_2.a(error, U(), 0).show();
				}
				else {
					String message = String.format(
							t(R.string.video_player_init_error),
							v4.b_2.b(error));

					Toast.makeText(U(), message, Toast.LENGTH_LONG).show();
				}
			}
		};

		// Register the request to start the video player.
		androidx.fragment.app.p_2 registryProvider = new androidx.fragment.app.p_2(this);
		// When h is above 1 the registration is refused with the exception text below.
		if (h > 1) {
			throw new IllegalStateException("Fragment " + this
					+ " is attempting to registerForActivityResult after being created. Fragments must call registerForActivityResult() before they are created (i.e. initialization, onAttach(), or onCreate()).");
		}
		// The same reference goes to the registration and to the launcher built last, so both work
		// with one value.
		AtomicReference reference = new AtomicReference<>();
		androidx.fragment.app.q registration = new androidx.fragment.app.q(this, registryProvider, reference, contract, callback);
		// With h at 0 or more the registration runs at once; otherwise it is queued in b0.
		if (h >= 0) {
			registration.a();
		}
		else {
			b0.add(registration);
		}
		resultLauncher = new androidx.fragment.app.m_2(reference);
	}

	/**
	 * Inflates the landing layout through the data-binding helper, stores the binding and returns
	 * its h0 view.
	 */
	@Override
	public final View G(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		final int layoutResId = R.layout.activity_video_feed_landing;

		binding = (SearchPanelBindingBase) androidx.databinding.b_2.a(inflater, layoutResId, container);

		return binding.h0;
	}

	@Override
	public final void H() {
		resultLauncher = null;
		K = true;
	}

	/**
	 * Takes focus off the search view.
	 */
	@Override
	public final void L() {
		binding.searchView.clearFocus();
		K = true;
	}

	/**
	 * Reads the "search" preference from the preferences file named by androidx.preference.f_2.a;
	 * the default true keeps search on when the key is absent.
	 */
	@Override
	public final void O() {
		K = true;

		boolean active = EvtaRenApplication.appContext.
				getSharedPreferences(androidx.preference.f_2.a(EvtaRenApplication.appContext), Context.MODE_PRIVATE)
				.getBoolean("search", true);
		// When search is off, a non-empty query goes to searchView.r() and an empty one is left
		// alone; then the container is hidden and fab.h() called. When search is on, fab.n() runs
		// only if both container and fab are GONE, so an open panel or a visible fab is left as it
		// is.
		if (! active) {
			if (! TextUtils.isEmpty(binding.searchView.getQuery()))
				binding.searchView.r();

			binding.searchContainer.setVisibility(View.GONE);
			binding.fab.h();
		}
		else if (binding.searchContainer.getVisibility() == View.GONE && binding.fab.getVisibility() == View.GONE)
			binding.fab.n();
	}

	@Override
	public final void M() {
		K = true;
	}

	@Override
	public final void P() {
		K = true;
	}

	/**
	 * Everything here needs the binding from G; observers and the menu provider are all registered
	 * with v().
	 */
	@Override
	public final void Q(View view, Bundle savedInstanceState) {
		e0();
		
		viewModel = new j0_2(this).a(VideoFeedViewModel.class);

		SearchManager searchManager;

		ComponentActivity activity = U();

		// Only the YouTube logo item is handled, by a VIEW intent passed to d0; returning false
		// for any other id leaves those items to other handlers.
		m0.r_2 menuProvider = new m0.r_2() {

			@Override
			public final void b(Menu menu) {
			}

			@Override
			public final void c(Menu menu, MenuInflater menuInflater) {
				menuInflater.inflate(R.menu.video_feed_landing_items, menu);
			}

			@Override
			public final boolean a(MenuItem menuItem) {
				if (menuItem.getItemId() == R.id.action_youtube_logo) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("https://youtube.com/"));
					VideoFeedFragment.this.d0(intent);
					return true;
				}

				return false;
			}

			@Override
			public final void d(Menu menu) {
			}
		};
		// Unlike the search and refresh listeners, this provider is not removed in I; it is
		// registered together with v().
		activity.j.a(menuProvider, v());

		searchManager = (SearchManager) U().getSystemService(Context.SEARCH_SERVICE);
		// Search configuration comes from the searchable info of the hosting activity's component.
		binding.searchView.setSearchableInfo(searchManager.getSearchableInfo(U().getComponentName()));

		// The fragment itself is the query-text and close listener, so text changes reach c and
		// closing reaches d.
		binding.searchView.setOnQueryTextListener(this);
		binding.searchView.setOnCloseListener(this);

		// The fab opens the search panel: fab.h(), container visible, then setIconified(false)
		// expands the view; d undoes this.
		binding.fab.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View view) {
				binding.fab.h();

				binding.searchContainer.setVisibility(View.VISIBLE);
				binding.searchView.setIconified(false);
			}
		});

		// Spinner colours are resolved from theme attributes against the given view.
		binding.swipeRefresh.setColorSchemeColors(a3.e_2.e(view,R.attr.colorOnPrimary));
		
		binding.swipeRefresh.setProgressBackgroundColorSchemeColor(a3.e_2.e(view,R.attr.colorPrimary));

		binding.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.f_2() {

			@Override
			public final void a() {
				// A refresh first destroys every ad the view model holds, so ad rows bound
				// afterwards hide their card until new ads reach spareAds; adLoader then goes
				// through i and j before the video reload.
				VideoFeedViewModel model = viewModel;
				model.releaseAds();

				NativeAdLiveData adLoader = model.repository.adLoader;
				adLoader.i(null);
				adLoader.j(adLoader.l, Boolean.FALSE);

				VideoViewModel repository = model.repository;

				// Start a reload unless one is already running.
				if (EvtaRenApplication.isNetworkAvailable()) {
					// refreshing.e is read directly, and any value other than LiveData.k counts as
					// current; null and FALSE both mean idle. TRUE is set before refreshVideos, so
					// a swipe during a running load does nothing.
					androidx.lifecycle.r_2 refreshing = repository.refreshing;
					Object current = refreshing.e;
					Boolean busy = (Boolean) (current != LiveData.k ? current : null);
					if (busy == null || !busy) {
						refreshing.i(Boolean.TRUE);
						repository.refreshVideos();
					}
				}
			}
		});

		// The adapter takes U()'s layout inflater when constructed, then is handed to f0.
		adapter = new VideoAdapter();
		f0(adapter);
		
		binding.j(v());

		final androidx.lifecycle.s_2 observer = new androidx.lifecycle.s_2() {
			@Override
			public final void a(Object o) {
				// A non-null list replaces the adapter contents, and the no-results text shows
				// only when that list is empty; null is treated as a failed load.
				List videoItems = (List) o;
				if (videoItems != null) {
					ArrayList<VideoItem> _list = adapter.videos;

					_list.clear();
					_list.addAll(0, videoItems);
					adapter.notifyDataSetChanged();

					if(videoItems.isEmpty())
						VideoFeedFragment.this.binding.noResultsText.setVisibility(View.VISIBLE);
					else
						VideoFeedFragment.this.binding.noResultsText.setVisibility(View.GONE);
				}
				else {
					// The snackbar stays until dismissed, and its only listener is
					// EmptyClickListener2, which ignores clicks.
					Snackbar snackbar = Snackbar.j(view,R.string.loading_problem_text,Snackbar.LENGTH_INDEFINITE);

					snackbar
					.l(new EmptyClickListener2());

					snackbar
					.f();

					snackbar.m();
				}
			}
		};
		viewModel.videos.d(v(),observer);

		final androidx.lifecycle.s_2 progressObserver = new androidx.lifecycle.s_2() {
			@Override
			public final void a(Object o) {
				// Unboxing means a null value on loading would throw here.
				boolean loading = (Boolean) o;
				// While loading, the no-results text is hidden so it never sits under the spinner;
				// when loading ends only the spinner is hidden and the video observer decides
				// about no-results.
				if (loading) {
					VideoFeedFragment.this.binding.progressIndicator.setVisibility(View.VISIBLE);
					View view=VideoFeedFragment.this.binding.noResultsText;
					view.setVisibility(View.GONE);
				}
				else {
					View view=VideoFeedFragment.this.binding.progressIndicator;
					view.setVisibility(View.GONE);
				}
			}
		};
		viewModel.loading.d(v(),progressObserver);

		final androidx.lifecycle.s_2 refreshObserver = new androidx.lifecycle.s_2() {
			@Override
			public final void a(Object o) {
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
		viewModel.refreshing.d(v(),refreshObserver);

		final androidx.lifecycle.s_2 errorObserver = new androidx.lifecycle.s_2() {

			@Override
			public final void a(Object o) {
				boolean errorVisible = (Boolean) o;
				View v;

				if (errorVisible) {
					binding.progressIndicator.setVisibility(View.VISIBLE);
					v=VideoFeedFragment.this.binding.noResultsText;
					v.setVisibility(View.GONE);
				}
				else {
					v=VideoFeedFragment.this.binding.progressIndicator;
					v.setVisibility(View.GONE);
				}
			}
		};

		viewModel.errorVisible.d(v(),errorObserver);
	}

	@Override
	public final void N(Bundle savedInstanceState) {
	}

	/**
	 * When the restored search view holds text, the panel is reopened and expanded so the query
	 * stays in view.
	 */
	@Override
	public final void R(Bundle savedInstanceState) {
		K = true;

		if (! TextUtils.isEmpty(binding.searchView.getQuery())) {

			binding.fab.h();
			binding.searchContainer.setVisibility(View.VISIBLE);
			binding.searchView.setIconified(false);
		}
	}

	/**
	 * Listeners are detached while binding is still set, then the binding, adapter (also via
	 * f0(null)) and view model are dropped before super.I().
	 */
	@Override
	public final void I() {
		binding.searchView.setOnQueryTextListener(null);
		binding.searchView.setOnCloseListener(null);
		binding.swipeRefresh.setOnRefreshListener(null);
		binding = null;
		f0(null);
		adapter = null;
		viewModel = null;
		super.I();
	}

	/**
	 * Takes focus off the search view when this search callback fires.
	 */
	@Override
	public final void e() {
		binding.searchView.clearFocus();
	}

	/**
	 * Null or empty text becomes "", so clearing the box calls search(""), which resets a
	 * non-empty query in the view model.
	 */
	@Override
	public final void c(String newText) {
		String searchTerm = TextUtils.isEmpty(newText) ? "" : newText;

		viewModel.search(searchTerm);
	}

	/**
	 * Closing the search view hides the panel and calls fab.n(), the reverse of the fab click.
	 */
	@Override
	public final void d() {
		binding.searchContainer.setVisibility(View.GONE);
		binding.fab.n();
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
	 * VideoItem.id.
	 */
	public final class VideoAdapter extends BaseAdapter {

		public final b5.d_2 imageLoader;

		public final LayoutInflater inflater;
		/**
		 * One option set, built with builder flags g, h and i, used for both thumbnail and
		 * channel-icon loads.
		 */
		public final b5.c_2 imageOptions;
		public final ArrayList<VideoItem> videos = new ArrayList<>();

		public VideoAdapter() {
			imageLoader=b5.d_2.c();
			inflater=U().getLayoutInflater();

			b5.c_2.a_2 builder=new b5.c_2.a_2();
			builder.h=true;
			builder.i=true;
			builder.g=true;
			imageOptions=new b5.c_2(builder);
		}

		/**
		 * A negative id gives 1 (ad row), and any other id or a null item gives 0; id -3, for
		 * example, gives an ad row keyed -3 in adsById.
		 */
		@Override
		public final int getItemViewType(int position) {
			final VideoItem video=(VideoItem) getItem(position);
			return video!=null && video.id<0L ? 1 : 0;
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

					imageLoader.a(video.thumbnailUrl,holder.thumbnail,imageOptions);
					
					final String title = video.title;

					SpannableStringBuilder spannable=new SpannableStringBuilder(title);

					if (! TextUtils.isEmpty(query))
						EvtaRenApplication.highlightMatches(convertView,query,title,spannable);

					holder.titleView.setText(spannable);

					// A date that fails to parse is only logged, and the date view keeps whatever
					// text it already had.
					try {
						String date = formatDate(video.publishedAt);

						holder.dateView.setText(date);
					}
					catch(ParseException e) {
						Log.e("VideoFeedLandingAct","...",e);
					}

					imageLoader.a(video.channelIconUrl,holder.channelIcon,imageOptions);
					
					// A new listener per bind carries this row's videoId, so a recycled card plays
					// the video it now shows.
					PlayVideoClickListener playListener = new PlayVideoClickListener();
					playListener.videoId = video.videoId;
					holder.cardView.setOnClickListener(playListener);

					break;

				case 1:
					NativeAdLiveData.AdViewHolder holder2;

					if (convertView==null) {
						convertView=U().getLayoutInflater().inflate(R.layout.videos_list_native_ad,parent, false);

						holder2=new NativeAdLiveData.AdViewHolder();

						holder2.cardView=convertView.findViewById(R.id.ad_root_container);
						holder2.iconView=convertView.findViewById(R.id.ad_app_icon);
						holder2.headlineView=convertView.findViewById(R.id.ad_headline);
						holder2.advertiserView=convertView.findViewById(R.id.ad_advertiser);
						holder2.ratingBar=convertView.findViewById(R.id.ad_stars);
						holder2.bodyView=convertView.findViewById(R.id.ad_body);
						holder2.mediaView=convertView.findViewById(R.id.ad_media);
						holder2.priceView=convertView.findViewById(R.id.ad_price);
						holder2.storeView=convertView.findViewById(R.id.ad_store);
						holder2.callToActionView=convertView.findViewById(R.id.ad_call_to_action);

						holder2.advertiserView.setTypeface(EvtaRenApplication.robotoLight);
						holder2.headlineView.setTypeface(EvtaRenApplication.robotoMedium);
						holder2.bodyView.setTypeface(EvtaRenApplication.robotoMedium);

						holder2.priceView.setTypeface(EvtaRenApplication.robotoLight);
						holder2.storeView.setTypeface(EvtaRenApplication.robotoLight);

						convertView.setTag(holder2);
					}
					else {
						holder2=(NativeAdLiveData.AdViewHolder) convertView.getTag();
					}

					long key;
					NativeAd nativeAd = null;

					key = video.id;

					// Reuse the ad already bound to this item, or take a spare one.
					VideoFeedViewModel model = viewModel;
					Long adKey = key;
					// spareAds is used as a stack, with push in the view model and pop here both
					// at the head, so the newest spare ad is taken first; with no stored and no
					// spare ad the card is hidden.
					if (model.adsById.containsKey(adKey))
						nativeAd = model.adsById.get(adKey);
					else if (model.spareAds.size() > 0) {
						nativeAd = model.spareAds.pop();
						model.adsById.put(adKey, nativeAd);
					}

					// Bind the native ad data to the ad view items.
					if (nativeAd != null) {
						// Missing assets use INVISIBLE rather than GONE, so their views keep their
						// space in the layout.
						if (nativeAd.getHeadline()==null)
							holder2.headlineView.setVisibility(View.INVISIBLE);
						else {
							holder2.headlineView.setText(nativeAd.getHeadline());
							holder2.headlineView.setVisibility(View.VISIBLE);
						}

						if (nativeAd.getMediaContent()==null)
							holder2.mediaView.setVisibility(View.INVISIBLE);
						else {
							holder2.mediaView.setMediaContent(nativeAd.getMediaContent());
							holder2.mediaView.setImageScaleType(ImageView.ScaleType.FIT_CENTER);

							holder2.mediaView.setVisibility(View.VISIBLE);
						}

						NativeAd.Image icon=nativeAd.getIcon();

						if (icon==null)
							holder2.iconView.setVisibility(View.INVISIBLE);
						else {
							holder2.iconView.setImageDrawable(icon.getDrawable());
							holder2.iconView.setVisibility(View.VISIBLE);
						}

						String advertiser = nativeAd.getAdvertiser();

						if (advertiser==null)
							holder2.advertiserView.setVisibility(View.INVISIBLE);
						else {
							holder2.advertiserView.setText(advertiser);
							holder2.advertiserView.setVisibility(View.VISIBLE);
						}

						Double stars = nativeAd.getStarRating();

						if (stars==null)
							holder2.ratingBar.setVisibility(View.INVISIBLE);
						else {
							holder2.ratingBar.setRating(stars.floatValue());
							holder2.ratingBar.setVisibility(View.VISIBLE);
						}

						String body = nativeAd.getBody();

						if (body==null)
							holder2.bodyView.setVisibility(View.INVISIBLE);
						else {
							holder2.bodyView.setText(body);
							holder2.bodyView.setVisibility(View.VISIBLE);
						}

						String forSalePrice = nativeAd.getPrice();

						if (forSalePrice==null)
							holder2.priceView.setVisibility(View.INVISIBLE);
						else {
							holder2.priceView.setText(forSalePrice);
							holder2.priceView.setVisibility(View.VISIBLE);
						}

						String store = nativeAd.getStore();

						if (store==null)
							holder2.storeView.setVisibility(View.INVISIBLE);
						else {
							holder2.storeView.setText(store);
							holder2.storeView.setVisibility(View.VISIBLE);
						}

						String callToAction = nativeAd.getCallToAction();

						if (callToAction==null)
							holder2.callToActionView.setVisibility(View.INVISIBLE);
						else {
							holder2.callToActionView.setText(callToAction);
							holder2.callToActionView.setVisibility(View.VISIBLE);
						}

						// Register the asset views with the native ad view.
						NativeAdView _nativeAdView=(NativeAdView) convertView;

						_nativeAdView.setHeadlineView(holder2.headlineView);
						_nativeAdView.setMediaView(holder2.mediaView);
						_nativeAdView.setIconView(holder2.iconView);
						_nativeAdView.setAdvertiserView(holder2.advertiserView);
						_nativeAdView.setStarRatingView(holder2.ratingBar);
						_nativeAdView.setBodyView(holder2.bodyView);
						_nativeAdView.setPriceView(holder2.priceView);
						_nativeAdView.setStoreView(holder2.storeView);
						_nativeAdView.setCallToActionView(holder2.callToActionView);

						// setNativeAd comes after every asset view is set, so the ad view already
						// knows its child views when it receives the ad.
						_nativeAdView.setNativeAd(nativeAd);

						holder2.cardView.setVisibility(View.VISIBLE);
					}
					else
						holder2.cardView.setVisibility(View.GONE);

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
					s().getString(R.string.human_date_display_pattern);

			// The same formatter is reused, so output keeps the UTC calendar and Locale.US rather
			// than the device zone.
			sdf.applyPattern(pattern.toString());
			
			return sdf.format(Objects.requireNonNull(date));
		}

		/**
		 * Starts the standalone player for videoId through resultLauncher, and the outcome returns
		 * to the callback registered in F.
		 */
		public final class PlayVideoClickListener implements View.OnClickListener {
			public String videoId = "";

			@Override
			public final void onClick(View ignore) {

				final androidx.fragment.app.u_2 activity = U();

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

				final VideoFeedFragment outer = VideoFeedFragment.this;

				// The intent is launched only when some installed activity resolves it; otherwise
				// v4.b_2.a is shown with fixed arguments instead of a parsed code.
				List<ResolveInfo> result = outer.U().getPackageManager().queryIntentActivities(intent, 0);

				if (! result.isEmpty())
					outer.resultLauncher.a(intent);
				else
					v4.b_2.a(4,outer.U(), 2).show();
			}

		}
	}

}
