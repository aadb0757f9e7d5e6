/*
 * Turns an inflated view and its layout resource id into a generated binding object for the about
 * dialog. The static map gives each known layout a local number, and getDataBinder checks the
 * view's tag against the expected layout tag before it builds the binding. The view-array overload
 * and getLayoutId follow the same tag rules. collectDependencies supplies two further mappers that
 * the data binding library can consult for layouts this one does not list.
 */
package com.dalrovia.aycontrol.scheduler;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.dalrovia.aycontrol.scheduler.databinding.DialogAboutBindingImpl;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * SparseIntArray.get returns 0 for a missing key, so 0 means the layout is not handled here
     * and only positive values select a binding.
     */
    private static final SparseIntArray layoutIdMap = new SparseIntArray(1);

    static {
        layoutIdMap.put(R.layout.dialog_about, 1);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // The capacity of 2 matches the two mappers added below.
        ArrayList<DataBinderMapper> dependencies = new ArrayList<>(2);
        dependencies.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        dependencies.add(new com.dalrovia.util.DataBinderMapperImpl());
        return dependencies;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // For example, R.layout.dialog_about maps to 1, while any other id maps to 0 and falls
        // through to return null.
        int localizedLayoutId = layoutIdMap.get(layoutId);
        if (localizedLayoutId > 0) {
            Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            if (localizedLayoutId == 1) {
                // The tag must exactly equal the expected layout tag; a different non-null tag
                // throws instead of returning null.
                if ("layout/dialog_about_0".equals(tag)) {
                    return new DialogAboutBindingImpl(bindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for dialog_about is invalid. Received: " + tag);
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // For a known layout this returns null only when the first view has a tag; a missing tag
        // throws, and no binding is ever built from several views.
        if (views == null || views.length == 0 || layoutIdMap.get(layoutId) <= 0 || views[0].getTag() != null) {
            return null;
        }
        throw new RuntimeException("view must have a tag");
    }

    @Override
    public int getLayoutId(String tag) {
        // This is the reverse of the tag check in getDataBinder; any other tag, including null,
        // yields 0.
        return "layout/dialog_about_0".equals(tag) ? R.layout.dialog_about : 0;
    }

    /**
     * Field names are only looked up for observable fields, which these layouts do not bind.
     */
    @Override
    public String convertBrIdToString(int localId) {
        return null;
    }
}
