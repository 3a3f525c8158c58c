/*
 * Shows readings in a RecyclerView grouped under one collapsible header per day. setDays derives
 * the distinct days and resets which are expanded. getItemCount then maps each visible position to
 * a header index or a reading index in viewTypes, and binding, view types and isExpanded read that
 * map. Tapping a header flips its entry in headerExpandTracker and notifies the rows inserted or
 * removed; tapping a reading passes it to the fragment listener.
 */
package jalmelin.fichaje;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jalmelin.fichaje.dao.Reader;
import jalmelin.fichaje.dao.Reading;
import jalmelin.fichaje.util.CommonUtils;
import jalmelin.fichaje.util.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class MyReadingRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements HeaderViewHolder.HeaderViewHolderCallback {

    /**
     * The caller's list object itself; addReading and loadReadings change it in place.
     */
    private final List<Reading> mValues;
    private final ReadingFragment.OnListFragmentInteractionListener mListener;

    private static final int VALUE_TYPE = 1;
    private static final int HEADER_TYPE = 2;

    /**
     * Distinct day keys in the order they first appear in mValues; bindHeaderViewHolder parses
     * them as yyyyMMdd.
     */
    private List<String> mHeaders;
    /**
     * Maps adapter position to (data index, type); it is rebuilt on every getItemCount call, so
     * lookups follow the layout of the latest count.
     */
    private SparseArray<ViewType> viewTypes;
    /**
     * Keyed by header index: 1 means expanded, and 0 or an absent key means collapsed.
     */
    private SparseIntArray headerExpandTracker;

    public MyReadingRecyclerViewAdapter(List<Reading> items, ReadingFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
        setDays();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case VALUE_TYPE:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_reading, parent, false);
                return new ValueViewHolder(view);

            case HEADER_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_day, parent, false);
                return new HeaderViewHolder(view, this);

            default:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_reading, parent, false);
                return new ValueViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        ViewType indexes = viewTypes.get(position);

        if (viewType == VALUE_TYPE) {
            bindValueViewHolder((ValueViewHolder) holder, indexes);
        } else {
            bindHeaderViewHolder((HeaderViewHolder) holder, position, indexes);
        }
    }

    private void bindValueViewHolder(final ValueViewHolder holder, ViewType indexes) {
        int valueIndex = indexes.getDataIndex();
        holder.mItem = mValues.get(valueIndex);
        int idReader = mValues.get(valueIndex).getReaderId();
        // Opens and closes a database helper on every bind to look up the reader's label by id.
        DatabaseHelper dbh = new DatabaseHelper();
        Reader reader = dbh.getReader(idReader);
        dbh.closeDB();
        holder.mReaderView.setText(reader.getLabel());
        // Stored dates are full timestamps; the row shows only hours and minutes, since the header
        // already gives the day.
        String dateString = CommonUtils.dateStringFormat(mValues.get(valueIndex).getDate(), "dd-MM-yyyy HH:mm:ss", "HH:mm");
        holder.mDateView.setText(dateString);
        if (!mValues.get(valueIndex).isPending()) {
            holder.mPendingView.setImageResource(R.drawable.ic_cloud_done_24dp);
        } else {
            holder.mPendingView.setImageResource(R.drawable.ic_cloud_off_24dp);
        }

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    private void bindHeaderViewHolder(HeaderViewHolder holder, int position, ViewType indexes) {
        int headerIndex = indexes.getDataIndex();

        // Builds the header as weekday, day number and abbreviated month from the yyyyMMdd key. It
        // capitalises the month, then the first letter of the whole text.
        String monthName = CommonUtils.dateStringFormat(mHeaders.get(headerIndex), "yyyyMMdd", "MMM");
        monthName = monthName.substring(0, 1).toUpperCase() + monthName.substring(1);
        String dayName = CommonUtils.dateStringFormat(mHeaders.get(headerIndex), "yyyyMMdd", "EEEE, dd ");
        String day = dayName + monthName;
        day = day.substring(0, 1).toUpperCase() + day.substring(1);

        holder.dayText.setText(day);

        if (isExpanded(position)) {
            holder.arrow.setContentDescription(MainApplication.getContext().getResources().getString(R.string.collapse));
            holder.arrow.setImageDrawable(MainApplication.getContext().getResources().getDrawable(R.drawable.ic_expand_less_24dp));
        } else {
            holder.arrow.setContentDescription(MainApplication.getContext().getResources().getString(R.string.expand));
            holder.arrow.setImageDrawable(MainApplication.getContext().getResources().getDrawable(R.drawable.ic_expand_more_24dp));
        }
    }

    @Override
    public void onHeaderClick(int position, View v) {
        ViewType indexes = viewTypes.get(position);
        int headerIndex = indexes.getDataIndex();
        String headerTitle = mHeaders.get(headerIndex);
        // The number of rows that appear or vanish below the header equals that day's reading
        // count.
        int childCount = getChildCount(headerTitle);
        // The state is flipped before notifying, so the next getItemCount rebuilds viewTypes with
        // the new layout.
        if (headerExpandTracker.get(headerIndex) == 0) {
            headerExpandTracker.put(headerIndex, 1);
            notifyItemRangeInserted(position + 1, childCount);
        } else {
            headerExpandTracker.put(headerIndex, 0);
            notifyItemRangeRemoved(position + 1, childCount);
        }
    }

    @Override
    public boolean isExpanded(int position) {
        int headerIndex = viewTypes.get(position).getDataIndex();
        return headerExpandTracker.get(headerIndex) == 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (viewTypes.get(position).getType() == HEADER_TYPE) {
            return HEADER_TYPE;
        } else {
            return VALUE_TYPE;
        }
    }

    @Override
    public int getItemCount() {
        int index = 0;
        // Returns 0 until both lists exist, leaving viewTypes untouched.
        if (mValues == null || mHeaders == null) {
            return index;
        }

        viewTypes.clear();
        // Counts readings hidden under collapsed headers so far, so later reading rows still find
        // their place in mValues.
        int headerOffset = 0;
        for (int i = 0; i < mHeaders.size(); i++) {
            viewTypes.put(index, new ViewType(i, HEADER_TYPE));
            index++;
            String headerName = mHeaders.get(i);
            int childCount = getChildCount(headerName);
            if (headerExpandTracker.get(i) != 0) {
                for (int j = 0; j < childCount; j++) {
                    // index - (i + 1) removes the header rows counted so far, and headerOffset
                    // adds back the hidden readings. This gives the mValues index when each day's
                    // readings are contiguous and in header order. Example: collapsed day A has 2
                    // readings and expanded day B has 3; B's rows at positions 2, 3, 4 get 2 - 2 +
                    // 2 = 2, then 3, then 4.
                    viewTypes.put(index, new ViewType(index - (i + 1) + headerOffset, VALUE_TYPE));
                    index++;
                }
            } else {
                headerOffset += childCount;
            } // end if else
        } // end for

        return index;
    }

    /**
     * Linear scan of mValues; getItemCount calls it once per header, so each count costs headers
     * times readings.
     */
    private int getChildCount(String headerName) {
        int count = 0;
        for (Reading item : mValues) {
            if (item.getDay().equals(headerName)) {
                count++;
            } // end if
        } // end for

        return count;
    } // end method

    public void addReading(Reading item) {
        // Newest goes first at index 0; mHeaders and the expand state are not recomputed here.
        mValues.add(0, item);
        notifyDataSetChanged();
    }

    public void loadReadings() {
        DatabaseHelper dbh = new DatabaseHelper();
        // Refills the same list object in place, then setDays rebuilds the headers and collapses
        // every day but the first.
        mValues.clear();
        mValues.addAll(dbh.getAllReadings());
        dbh.closeDB();
        setDays();
    }

    public void setDays() {
        mHeaders = new ArrayList<>();
        for (Reading item : mValues) {
            if (!mHeaders.contains(item.getDay())) {
                mHeaders.add(item.getDay());
            }
        }
        viewTypes = new SparseArray<>(mValues.size() + mHeaders.size());
        headerExpandTracker = new SparseIntArray(mHeaders.size());
        // Only the first day starts expanded; every other header reads 0 from the tracker.
        headerExpandTracker.put(0, 1);
        notifyDataSetChanged();
    }
}
