package jalmelin.fichaje;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jalmelin.fichaje.dao.Reading;
import jalmelin.fichaje.util.DatabaseHelper;

/**
 * Shows the stored readings grouped by day. The activity it is attached to listens to taps on
 * readings. The adapter is static so the activity can add and reload readings.
 */
public class ReadingFragment extends Fragment {

    public static MyReadingRecyclerViewAdapter listAdapter;

    private OnListFragmentInteractionListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (OnListFragmentInteractionListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));

        DatabaseHelper dbh = new DatabaseHelper();
        listAdapter = new MyReadingRecyclerViewAdapter(dbh.getAllReadings(), mListener);
        dbh.closeDB();
        recyclerView.setAdapter(listAdapter);
        return recyclerView;
    }

    /** Implemented by the activity to hear of a tapped reading */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Reading item);
    }
}
