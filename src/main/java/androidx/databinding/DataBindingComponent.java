package androidx.databinding;

/** Named by the data binding runtime; the app has no binding adapters that need a component. */
public interface DataBindingComponent {
}
