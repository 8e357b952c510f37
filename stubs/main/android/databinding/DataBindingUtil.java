/*
 * Stand-in for the data binding runtime's DataBindingUtil (com.android.databinding:library is not
 * served): inflates a layout and makes its binding through the generated DataBinderMapper.
 */
package android.databinding;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {
    private static final DataBinderMapper mapper = new DataBinderMapper();
    private static DataBindingComponent defaultComponent;

    public static DataBindingComponent getDefaultComponent() {
        return defaultComponent;
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent) {
        return inflate(inflater, layoutId, parent, attachToParent, defaultComponent);
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
                                                        boolean attachToParent, DataBindingComponent component) {
        View view = inflater.inflate(layoutId, parent, attachToParent);
        // Only the last child of parent is bound in this stub; the library's DataBindingUtil binds
        // every child a layout with a merge root added, not just the last.
        if (attachToParent)
            view = parent.getChildAt(parent.getChildCount() - 1);
        return bind(component, view, layoutId);
    }

    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = activity.findViewById(android.R.id.content);
        return bind(defaultComponent, content.getChildAt(content.getChildCount() - 1), layoutId);
    }

    /**
     * @throws IllegalArgumentException when the root's tag names another layout
     */
    @SuppressWarnings("unchecked")
    private static <T extends ViewDataBinding> T bind(DataBindingComponent component, View root, int layoutId) {
        Object tag = root.getTag();
        if (!(tag instanceof String) || mapper.getLayoutId((String) tag) != layoutId)
            throw new IllegalArgumentException("View is not a binding layout: " + tag);
        return (T) mapper.getDataBinder(component, root, layoutId);
    }
}
