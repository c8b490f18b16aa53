/*
 * Binds the views of a search screen layout to typed fields. A static table gives each view id a
 * slot from 1 to 7. mapBindings fills an 8-slot array from the root view, and the private
 * constructor casts those slots into the base class fields. The binding has no variables or
 * observed fields, so executeBindings only clears the dirty flag. Construction and invalidateAll
 * both set that flag and request a rebind.
 */
package app.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.ViewDataBinding;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import evtaren.app.R;

public final class FragmentTwitterSearchBinding extends FragmentTwitterSearchBindingBase
{
    /**
     * Gives each layout view id its slot in the array from mapBindings; slot 0 is cast as the root
     * CoordinatorLayout, so the 7 ids fill slots 1 to 7 of 8.
     */
    public static final SparseIntArray mViewsWithIds;
    
    /**
     * Value 1 means a rebind is pending and 0 means none; it is read and written only under this
     * instance's lock.
     */
    public long mDirtyFlags;
    
    static {
        (mViewsWithIds = new SparseIntArray()).put(R.id.swipeRefresh, 1);
        mViewsWithIds.put(android.R.id.list, 2);
        mViewsWithIds.put(R.id.no_results_text, 3);
        mViewsWithIds.put(R.id.progress_indicator, 4);
        mViewsWithIds.put(R.id.fab, 5);
        mViewsWithIds.put(R.id.search_view_container, 6);
        mViewsWithIds.put(R.id.search_twitter, 7);
    }
    
    public FragmentTwitterSearchBinding(final View root) {
        // The views are gathered first and then handed to the private constructor, which casts
        // each slot.
        this(root, mapViews(root));
    }
    
    // Collects the layout's views into an array indexed as in mViewsWithIds
    private static Object[] mapViews(final View root) {
        // The count 8 sizes the array for slots 0 to 7; the two nulls pass no binding component
        // and no included layouts.
        return mapBindings(null, root, 8, null, mViewsWithIds);
    }
    
    private FragmentTwitterSearchBinding(final View root, final Object[] array) {
        // Slots map to fields as 5 fab, 3 no-results text, 4 progress indicator, 7 search view, 6
        // card container, 1 swipe refresh; a view of another type throws ClassCastException here.
        super(root, (FloatingActionButton)array[5], (TextView)array[3], (CircularProgressIndicator)array[4], (SearchView)array[7], (MaterialCardView)array[6], (SwipeRefreshLayout)array[1]);
        this.mDirtyFlags = -1L;
        ((CoordinatorLayout)array[0]).setTag(null);
        // The tag lets the binding be looked up later from its root view.
        root.setTag(R.id.dataBinding, this);
        synchronized (this) {
            // One dirty bit is set before requestRebind(). All access to the flags is guarded by this
            // instance.
            this.mDirtyFlags = 1L;
        }
        // Schedules executeBindings, which clears the flag set just above.
        this.requestRebind();
    }
    
    @Override
    public final void executeBindings() {
        synchronized (this) {
            // There are no expressions to evaluate, so a rebind only marks the binding clean.
            this.mDirtyFlags = 0L;
        }
    }
    
    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            // True from construction or invalidateAll until executeBindings runs.
            return this.mDirtyFlags != 0L;
        }
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }
        // Sets the same single bit as the constructor, then schedules the rebind that clears it.
        this.requestRebind();
    }

    @Override
    public final boolean setVariable(final int variableId, final Object variable) {
        // Reports every variable id as accepted even though nothing is stored.
        return true;
    }

    @Override
    public final boolean onFieldChange(final int localFieldId, final Object object, final int fieldId) {
        // Nothing is observed, so a field change never triggers a rebind.
        return false;
    }
}
