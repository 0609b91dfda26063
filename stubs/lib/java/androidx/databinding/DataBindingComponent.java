// Replaces androidx.databinding:databinding-runtime's DataBindingComponent (not served). The app
// defines no binding-adapter instances, so it has no members.
package androidx.databinding;

public interface DataBindingComponent {
}
