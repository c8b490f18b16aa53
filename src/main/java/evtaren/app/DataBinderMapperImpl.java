/*
 * Maps three layout resources to their generated data binding classes for the data binding
 * library. Each lookup turns a resource id into a small local constant through
 * INTERNAL_LAYOUT_ID_LOOKUP, and that constant picks the binding class. The root view's tag must
 * then match the expected layout tag, or an exception is thrown. Layouts not in the table yield
 * null, and collectDependencies lists one further mapper from the base adapters library.
 * getLayoutId runs the other way, from a tag back to a resource id.
 */
package evtaren.app;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.ViewDataBinding;

import androidx.databinding.DataBindingComponent;

import app.databinding.FragmentNewsSearchBinding;
import app.databinding.FragmentTwitterSearchBinding;
import app.databinding.FragmentVideosSearchBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_ACTIVITYNEWSFEEDLANDING = 1;

  private static final int LAYOUT_ACTIVITYTWITTERLANDING = 2;

  private static final int LAYOUT_ACTIVITYVIDEOFEEDLANDING = 3;

  /**
   * Capacity 3 matches the three entries put in the static block. SparseIntArray.get returns 0 for
   * an id that was never put, so the local constants start at 1 and 0 can mean "not mine".
   */
  public static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(3);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_news_feed_landing, LAYOUT_ACTIVITYNEWSFEEDLANDING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_twitter_landing, LAYOUT_ACTIVITYTWITTERLANDING);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_video_feed_landing, LAYOUT_ACTIVITYVIDEOFEEDLANDING);
  }

  @Override
  public final List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For example, a layout id missing from the table gives 0, skips the whole block and returns
    // null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A root view without a tag cannot be matched to any layout variant, so this fails before
      // the switch runs.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYNEWSFEEDLANDING: {
          // The tag must match exactly. A known layout with any other tag throws instead of
          // falling through to null, so a wrong view is reported rather than silently unbound.
          if ("layout/activity_news_feed_landing_0".equals(tag)) {
            return new FragmentNewsSearchBinding(view);
          }
          throw new IllegalArgumentException("The tag for activity_news_feed_landing is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYTWITTERLANDING: {
          if ("layout/activity_twitter_landing_0".equals(tag)) {
            return new FragmentTwitterSearchBinding(view);
          }
          throw new IllegalArgumentException("The tag for activity_twitter_landing is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITYVIDEOFEEDLANDING: {
          if ("layout/activity_video_feed_landing_0".equals(tag)) {
            return new FragmentVideosSearchBinding(view);
          }
          throw new IllegalArgumentException("The tag for activity_video_feed_landing is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public final ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // None of the layouts is a <merge> layout.
    return null;
  }

  @Override
  public final int getLayoutId(String tag) {
    if("layout/activity_news_feed_landing_0".equals(tag)) return R.layout.activity_news_feed_landing;
    if("layout/activity_twitter_landing_0".equals(tag)) return R.layout.activity_twitter_landing;
    if("layout/activity_video_feed_landing_0".equals(tag)) return R.layout.activity_video_feed_landing;
    // 0 stands for an unknown tag because a valid resource id is never 0.
    return 0;
  }

  @Override
  public final String convertBrIdToString(int localId) {
    // Only id 0 has a name here; every other id maps to null.
    return localId == 0 ? "_all" : null;
  }
}
