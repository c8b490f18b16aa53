/*
 * Shows one stored feed item full screen. It resolves the item id from saved state or the
 * launching intent and loads the item and its feed through the view model's repository. It then
 * fills the title, source, date and image views and renders the item's HTML in a WebView after
 * injecting embed scripts and a style block. When a search query is active, matches are
 * highlighted in the title and source, and the first query word found in the content is searched
 * inside the WebView. A banner ad is built when the ad container's posted task runs, and the
 * lifecycle methods pause, resume and destroy it.
 */
package evtaren.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.color.MaterialColors;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import app.feed.FeedItem;
import app.feed.FindResultListener;
import app.feed.ItemAdListener;
import app.feed.ItemInfo;
import app.feed.SideInsetsListener;
import app.feed.ItemViewModel;
import app.feed.OpenLinkClickListener;
import app.feed.TopInsetsListener;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.net.URL;
import java.util.Iterator;
import java.util.Objects;

public class ItemViewActivity extends AppCompatActivity {
  public static final int defaultIndex = 0;

  /**
   * -1 means no item is known. A valid id turns on all of the item UI in onCreate and is also
   * needed by the share action.
   */
  public long docId;
  /**
   * Trimmed, lower-cased copy of the repository's query. It is compared against lower-cased
   * content when picking the token to search in the WebView.
   */
  public String searchQuery;

  public ItemViewModel viewModel;

  public FrameLayout adContainer;
  public AdView adView;

  /**
   * Stays null when no item is shown. onBackPressed checks it before touching the WebView history.
   */
  public WebView webView;
  public MaterialToolbar toolbar;

  public final ImageLoader imageLoader;
  public final DisplayImageOptions imageOptions;

  /**
   * The loader is the shared singleton. Its options cache images in memory and on disk, clear the
   * ImageView before each load, and stretch the bitmap to exactly fill the view.
   */
  public ItemViewActivity() {
    imageLoader = ImageLoader.getInstance();

    // ImageOptions used for all Feed Items
    imageOptions = new DisplayImageOptions.Builder()
      .cacheInMemory(true)
      .cacheOnDisk(true)
      .resetViewBeforeLoading(true)
      .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
      .build();
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_item_view);

    // Together with FLAG_LAYOUT_NO_LIMITS, this lets content draw behind the system bars. The
    // insets listeners attached below then receive the window insets for the item view and the
    // toolbar.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

    getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

    this.toolbar = findViewById(R.id.toolbar);

    ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.itemview), new SideInsetsListener());
    ViewCompat.setOnApplyWindowInsetsListener(toolbar, new TopInsetsListener());

    getDelegate().setSupportActionBar(this.toolbar);
    // setSupportActionBar has just installed the toolbar, so the action bar is expected to be
    // present here. If it is missing, requireNonNull throws.
    Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

    // toolbar items
    addMenuProvider(new MenuProvider() {
      @Override
      public boolean onMenuItemSelected(MenuItem menuItem) {
        Intent i = null;

        int id = menuItem.getItemId();
        if (id == R.id.action_share) {
          i = shareText();
        } else if (id == R.id.action_settings) {
          i = new Intent(ItemViewActivity.this, SettingsActivity.class);
        } else {
          // Returning false leaves unhandled menu ids to other handlers.
          return false;
        }

        startActivity(i);

        return true;
      }

      private Intent shareText() {
        // Reloads the item from the database by docId, so sharing uses the stored title and link
        // rather than any view state.
        FeedItem feedItem = viewModel.repository.dbAdapter.getItem(docId);

        String url = feedItem.link.toString();
        String title = feedItem.title;

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, "WWE News: " + "article");
        share.putExtra(Intent.EXTRA_TEXT, title + "\n\n" + url + "\n\n" + "- Shared via WWE News. Download here: https://play.google.com/store/apps/details?id=evtaren.app");

        // Wraps the send intent in a chooser so the user picks the target app each time.
        return Intent.createChooser(share, "Share using:");
      }

      @Override
      public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.item_view_items, menu);
      }

      @Override
      public void onPrepareMenu(Menu menu) {
      }

      @Override
      public void onMenuClosed(Menu menu) {
      }
    });

    this.webView = null;

    // Saved state wins over the intent. The intent extra is read only when docId is still -1,
    // which covers a fresh launch.
    if (savedInstanceState != null) {
      this.docId = savedInstanceState.getLong("docid");
    } else {
      this.docId = -1;
    }

    // At this point, we still haven't returned from onCreate() -- now is a good time
    // to get the docid from the incoming bundle.
    if (this.docId == -1) {
      Bundle args = getIntent().getExtras();
      if (args != null) {
        this.docId = args.getLong("evtaren.app.docid");
      }
    }

    // ViewModelProvider returns the same ItemViewModel for this activity across configuration
    // changes.
    this.viewModel = new ViewModelProvider(this).get(ItemViewModel.class);

    // repository.searchQuery must be non-null here, because trim is called on it directly.
    this.searchQuery = this.viewModel.repository.searchQuery.trim().toLowerCase();

    // Every view lookup and fill below depends on a loaded item, so all of it is skipped for -1.
    if (this.docId != -1L) {
      FeedItem feedItem = this.viewModel.repository.dbAdapter.getItem(this.docId);

      TextView title = findViewById(R.id.title);
      TextView feedsource = findViewById(R.id.feedsource);
      TextView pubdate = findViewById(R.id.pubdate);
      ImageView itemImage = findViewById(R.id.item_image);
      this.webView = findViewById(R.id.content);
      Button htmlLink = findViewById(R.id.readonline);

      title.setTypeface(EvtaRenApplication.robotoMedium);

      String feedItemTitle = feedItem.title;
      SpannableStringBuilder titleText = new SpannableStringBuilder(feedItemTitle);
      if (!TextUtils.isEmpty(this.searchQuery)) {
        // highlightMatches receives both the view and the builder. The builder is then set as the
        // text, so anything it adds to the builder is shown. It is only called when the query is
        // non-empty.
        EvtaRenApplication.highlightMatches(title, this.searchQuery, feedItemTitle, titleText);
      }

      title.setText(titleText);

      htmlLink.setTypeface(EvtaRenApplication.robotoRegular);
      htmlLink.setOnClickListener(new OpenLinkClickListener(this));

      long feedId = feedItem.feedId;
      // getFeed may return null, and then the source line is left unchanged.
      ItemInfo itemInfo = this.viewModel.repository.dbAdapter.getFeed(feedId);

      if (itemInfo != null) {
        feedsource.setTypeface(EvtaRenApplication.robotoLight);

        String feedSourcePart1;
        String feedSourcePart2;

        URL sourceURL = itemInfo.url;
        boolean urlAvailable = sourceURL != null && !sourceURL.toString().isEmpty();

        if (urlAvailable) {
          feedSourcePart1 = itemInfo.url.getHost();
          feedSourcePart2 = " / ";
        } else {
          feedSourcePart1 = itemInfo.title.concat(" / ");
          feedSourcePart2 = "";
        }

        String feedSource = feedSourcePart1.concat(feedSourcePart2);

        if (feedSource.startsWith("www.")) {
          feedSource = feedSource.substring(4);
        }

        SpannableStringBuilder sourceText = new SpannableStringBuilder(feedSource);
        if (!TextUtils.isEmpty(this.searchQuery)) {
          EvtaRenApplication.highlightMatches(feedsource, this.searchQuery, feedSource, sourceText);
        }

        feedsource.setText(sourceText);
      }

      // prepare date
      pubdate.setTypeface(EvtaRenApplication.robotoLight);
      pubdate.setText(DateFormat.format(getResources().getText(R.string.human_date_display_pattern), feedItem.pubDate));

      URL feedItemImageURL = feedItem.image;
      if (feedItemImageURL != null) {
        // The click listener is only attached when the item has an image; tapping it opens the
        // image URL with ACTION_VIEW.
        LinkClickListener linkClickListener = new LinkClickListener();
        linkClickListener.url = feedItemImageURL.toString();

        itemImage.setOnClickListener(linkClickListener);

        imageLoader.displayImage(feedItemImageURL.toString(), itemImage, this.imageOptions);
      } else {
        imageLoader.displayImage(null, new ImageViewAware(itemImage), (DisplayImageOptions) null);
      }

      // calculate onColor in hex
      String onColor = Integer.toHexString(MaterialColors.getColor(this.webView, R.attr.colorOnSurface));
      onColor = "#" + onColor.substring(2);

      // Jsoup.parse always builds an html, head and body structure, so a head element exists even
      // for content that is only a fragment.
      Document document = Jsoup.parse(feedItem.content);
      // select the first <head> element of the parsed document
      Element head = document.selectFirst("head");
      head.append("<script async=\"\" defer src=\"//platform.instagram.com/en_US/embeds.js\"></script>");
      head.append("<script async=\"\" src=\"https://platform.twitter.com/widgets.js\" charset=\"utf-8\"></script>");
      // The style caps embedded media at the page width and forces the bundled Roboto font and the
      // theme's on-surface text color onto every element in the body.
      head.append("<style type =\"text/css\">iframe {display: inline; max-width: 100% !important; padding: auto; margin: auto} div {display: inline; height: auto; max-width: 100% !important; padding: auto; margin: auto} object {display: inline; height: auto; max-width: 100% !important; padding: auto; margin: auto} embed {display: inline; height: auto; max-width: 100% !important; padding: auto; margin: auto} figure {display: inline; height: auto; max-width: 100% !important; padding: auto; margin: auto} img {display: inline; height: auto; max-width: 100% !important; padding: auto; margin: auto} video {display: inline; height: auto; max-width: 100% !important; padding: auto; margin: auto} table {display: inline; height: auto; max-width: 100% !important; padding: auto; margin: auto} @font-face {font-family:roboto; src:url(\"file:///android_asset/fonts/Roboto-Regular.ttf\")} body * {font-family:roboto !important; color:" + onColor + " !important;}</style>");

      String html = document.outerHtml();

      WebSettings settings = this.webView.getSettings();
      // JavaScript and DOM storage are needed for the embed scripts injected into the head.
      settings.setJavaScriptEnabled(true);
      settings.setLoadsImagesAutomatically(true);
      settings.setDomStorageEnabled(true);

      settings.setDefaultFontSize(getResources().getInteger(R.integer.webview_textsize));
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // The page's base URL is https, so without this setting the WebView would block http
        // resources referenced in the content.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
      }
      this.webView.setBackgroundColor(Color.TRANSPARENT);
      // The https base URL lets the protocol-relative script source resolve to https. With a null
      // history URL, the WebView records this entry as about:blank, which onBackPressed relies on.
      this.webView.loadDataWithBaseURL("https://twitter.com", html, "text/html", "UTF-8", null);

      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(EvtaRenApplication.appContext);
      // Highlighting inside the WebView is on unless the user turned it off in settings.
      boolean highlight = sharedPreferences.getBoolean("highlight", true);

      if (this.searchQuery != null && !TextUtils.isEmpty(this.searchQuery) && highlight) {
        this.webView.setFindListener(new FindResultListener(ItemViewActivity.this));

        // Find the first space delimited search token that appears in the content
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(' ');
        splitter.setString(this.searchQuery);

        String nextToken;
        for (Iterator<String> it = splitter.iterator(); it.hasNext(); ) {
          nextToken = it.next();

          if (feedItem.content.toLowerCase().contains(nextToken)) {
            this.webView.findAllAsync(nextToken); // the search token matches
            break;
          }
        }
      }
    }

    this.adContainer = findViewById(R.id.itemview_inline_adView_container);
    // Building the ad is deferred through post, so it runs from the container's message queue
    // after onCreate returns. adView stays null until then.
    this.adContainer.post(new Runnable() {
      @Override
      public void run() {
        ItemViewActivity.this.adView = new AdView(ItemViewActivity.this);
        ItemViewActivity.this.adView.setAdUnitId(getString(R.string.item_view_inline_banner_ad_unit_id));
        ItemViewActivity.this.adView.setAdListener(new ItemAdListener(ItemViewActivity.this));

        AdSize adSize = getAdSize();
        ItemViewActivity.this.adView.setAdSize(adSize);

        ItemViewActivity.this.adContainer.removeAllViews();
        ItemViewActivity.this.adContainer.addView(ItemViewActivity.this.adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        ItemViewActivity.this.adView.loadAd(adRequest);
      }

      protected AdSize getAdSize() {
        Display display = ItemViewActivity.this.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Converts the screen width from pixels to dp; for example, 1080 px at density 2.625 gives
        // 411 dp for the inline adaptive banner.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(ItemViewActivity.this, adWidth);
      }
    });
  }

  @Override
  public final void onBackPressed() {
    if (this.webView != null && this.webView.canGoBack()) {
      WebBackForwardList history = this.webView.copyBackForwardList();
      // Looks one step back in the history. The injected article is recorded as about:blank, so
      // going back to it would show an empty page; instead, the activity finishes and restarts
      // with the same intent to rebuild the content.
      String historyUrl = history
        .getItemAtIndex(history.getCurrentIndex() - 1)
        .getUrl();

      if (historyUrl.equals("about:blank")) {
        // force reload of data
        finish();
        startActivity(getIntent());
      } else {
        this.webView.goBack();
      }
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public final void onDestroy() {
    // adView may still be null if the posted ad task never ran, which is why each lifecycle method
    // checks it first.
    if (this.adView != null) {
      this.adView.destroy();
    }

    this.adView = null;
    this.adContainer = null;

    this.webView = null;
    this.viewModel = null;

    super.onDestroy();
  }

  @Override
  public final void onPause() {
    if (this.adView != null) {
      this.adView.pause();
    }

    super.onPause();
  }

  @Override
  public final void onResume() {
    if (this.adView != null) {
      this.adView.resume();
    }

    super.onResume();
  }

  @Override
  public final void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The long is boxed into a Long, and onCreate reads it back with getLong under the same
    // "docid" key.
    outState.putSerializable("docid", this.docId);
  }

  /**
   * Opens url with ACTION_VIEW when the view is clicked. url starts empty and is set by onCreate
   * before the listener is attached.
   */
  public final class LinkClickListener implements View.OnClickListener {
    public String url;

    public LinkClickListener() {
      this.url = "";
    }

    @Override
    public final void onClick(View view) {
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setData(Uri.parse(this.url));
      ItemViewActivity.this.startActivity(i);
    }
  }

}
