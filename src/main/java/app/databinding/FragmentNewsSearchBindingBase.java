/*
 * Holds final references to the search screen's views. The subclass constructor passes them in
 * after casting them out of its view array, and they are set once here. The superclass is given no
 * binding component and zero observed local fields.
 */
package app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

public abstract class FragmentNewsSearchBindingBase extends ViewDataBinding
{
    public final FloatingActionButton fab;
    
    public final TextView noResultsText;
    
    public final CircularProgressIndicator progressIndicator;
    
    public final SearchView searchView;
    
    public final MaterialCardView cardView;
    
    public final SwipeRefreshLayout swipeRefresh;
    
    public FragmentNewsSearchBindingBase(View _root, final FloatingActionButton fab, final TextView noResultsText, final CircularProgressIndicator progressIndicator, final SearchView searchView, final MaterialCardView cardView, final SwipeRefreshLayout swipeRefresh) {
        // The null means no binding component, and 0 means no local fields to observe.
        super(null, _root, 0);
        // Each reference comes from a fixed slot of the subclass's view array, so changing the
        // layout ids means changing those slot numbers too.
        this.fab = fab;
        this.noResultsText = noResultsText;
        this.progressIndicator = progressIndicator;
        this.searchView = searchView;
        this.cardView = cardView;
        this.swipeRefresh = swipeRefresh;
    }
}
