package app.core.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A list adapter over an array of items: each row is inflated from one layout and bound by the
 * subclass in bindView.
 */
public abstract class ItemArrayAdapter<T> extends ArrayAdapter<T> {
    private final int resource;

    protected ItemArrayAdapter(Context context, int resource, T[] items) {
        super(context, resource, new ArrayList<>(Arrays.asList(items)));
        this.resource = resource;
    }

    public void setItems(T[] items) {
        setNotifyOnChange(false);
        clear();
        addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        bindView(position, view, getItem(position));
        return view;
    }

    protected abstract void bindView(int position, View view, T item);
}
