/*
 * Stand-in for the data binding runtime's DataBindingComponent (com.android.databinding:library is
 * not served): the component handed to generated bindings. No binding adapters are used here.
 */
package android.databinding;

public interface DataBindingComponent {
}
