/*
 * Maps the credentials layout to its generated binding class for Android data binding. A layout
 * resource id is looked up in layoutIds to get a local index. The view's tag must then match the
 * expected tag string before a CredentialsBindingImpl is created. Layouts it does not know return
 * null, and collectDependencies adds the base adapters mapper.
 */
package com.dalrovia.util;

import com.dalrovia.aycontrol.scheduler.R;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.ViewDataBinding;

import com.dalrovia.util.databinding.CredentialsBindingImpl;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

    private static final int LAYOUT_CREDENTIALS = 1;

    /**
     * Maps layout resource ids to local indexes. A missing key reads as 0, which is why lookups
     * test for a value above 0.
     */
    private static final SparseIntArray layoutIds = new SparseIntArray(1);

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> dependencies = new ArrayList<>(1);
        dependencies.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return dependencies;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent componentRef, View view, int layoutId) {

        // A view without a tag, or with a different tag, is rejected with an exception rather than
        // bound to the wrong class.
        int localizedId = layoutIds.get(layoutId);
        if (localizedId > 0) {
            Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }

            switch (localizedId) {
                case LAYOUT_CREDENTIALS:
                    if ("layout/credentials_0".equals(tag)) {
                        return new CredentialsBindingImpl(componentRef, view);
                    }

                    throw new IllegalArgumentException(
                            "The tag for credentials is invalid. Received: " + tag);
                default:
                    break;
            }
        }

        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent componentRef, View[] views, int layoutId) {

        // No multi-view layouts are mapped, so this returns null whenever it does not throw. It
        // throws only for a mapped layout whose first view has no tag.
        if (views != null && views.length != 0 && layoutIds.get(layoutId) > 0 && views[0].getTag() == null) {
            throw new RuntimeException("view must have a tag");
        } else {
            return null;
        }
    }

    static {
        layoutIds.put(R.layout.credentials, 1);
    }

    @Override
    public int getLayoutId(String tag) {
        // The reverse of the tag check in getDataBinder; any other tag gives 0.
        return "layout/credentials_0".equals(tag) ? R.layout.credentials : 0;
    }

    /**
     * Field names are only looked up for observable fields, which these layouts do not bind.
     */
    @Override
    public String convertBrIdToString(int localId) {
        return null;
    }
}
