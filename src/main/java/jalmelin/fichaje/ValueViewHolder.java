/*
 * Holds the views of one reading row, looked up once by id when the row is created, plus the
 * Reading last bound to it.
 */
package jalmelin.fichaje;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jalmelin.fichaje.dao.Reading;

public class ValueViewHolder extends RecyclerView.ViewHolder {
    public final View mView;
    public final TextView mReaderView;
    public final TextView mDateView;
    public final ImageView mPendingView;
    /**
     * Set by the adapter on each bind and read by the row's click handler and by toString.
     */
    public Reading mItem;

    public ValueViewHolder(View view) {
        super(view);
        mView = view;
        mReaderView = view.findViewById(R.id.readingReader);
        mDateView = view.findViewById(R.id.readingDate);
        mPendingView = view.findViewById(R.id.readingPending);
    }

    @Override
    @NonNull
    public String toString() {
        return super.toString() + " 'Reading id: " + mItem.getId() + "'";
    }
}
