package androidx.databinding;

/**
 * The data-binding compiler writes this interface for each app, with a getter for every binding
 * adapter class that has instance methods. This app's adapters are all static, so it is empty.
 */
public interface DataBindingComponent {
}
