package com.velrotor.album.component;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a plain list. Subclasses give the cell layout for a view type and
 * bind each item to its cell; the list from getDatas() is the one shown.
 */
public abstract class DataAdapter<T> extends RecyclerView.Adapter<DataAdapter.VH> {

    private final List<T> mDatas = new ArrayList<>();
    private int mPageSize = 10;

    public List<T> getDatas() {
        return mDatas;
    }

    public int getPageSize() {
        return mPageSize;
    }

    public void setPageSize(int pageSize) {
        mPageSize = pageSize;
    }

    /**
     * Layout resource of a cell for the given view type.
     */
    public abstract int getLayoutId(int viewType);

    /**
     * Binds item, at position in getDatas(), to the cell of holder.
     */
    public abstract void convert(VH holder, T item, int position);

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(viewType), parent, false);
        return new VH(view);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        convert(holder, mDatas.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * Cell holder that looks each view up once by id.
     */
    public static class VH extends RecyclerView.ViewHolder {

        private final SparseArray<View> mViews = new SparseArray<>();

        public VH(View itemView) {
            super(itemView);
        }

        public View getView(int id) {
            View view = mViews.get(id);
            if (view == null) {
                view = itemView.findViewById(id);
                mViews.put(id, view);
            }
            return view;
        }

        public void setText(int id, CharSequence text) {
            ((TextView) getView(id)).setText(text);
        }
    }
}
