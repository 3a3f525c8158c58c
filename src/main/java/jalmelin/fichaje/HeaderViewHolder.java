/*
 * A RecyclerView row header that shows a day label and an expand arrow. A click passes the row's
 * adapter position to the callback, then asks the callback whether that position is expanded and
 * sets the arrow's icon and content description to match.
 */
package jalmelin.fichaje;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class HeaderViewHolder
	extends RecyclerView.ViewHolder
	implements View.OnClickListener
{
	public interface HeaderViewHolderCallback
	{
		void onHeaderClick(int position, View view);
		boolean isExpanded(int position);
	}

	public final View mView;
	public final TextView dayText;
	public final ImageView arrow;
	private final HeaderViewHolderCallback callback;

	public HeaderViewHolder(View view, HeaderViewHolderCallback callback)
	{
		super(view);
		mView = view;
		dayText = view.findViewById(R.id.dayText);
		arrow = view.findViewById(R.id.arrow);
		this.callback = callback;

		view.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int position = getAdapterPosition();
		callback.onHeaderClick(position, v);

		// This check runs after onHeaderClick, so the arrow shows the state the callback has just
		// set; an expanded row gets the collapse icon.
		if (callback.isExpanded(position)) {
			arrow.setContentDescription(MainApplication.getContext().getResources().getString(R.string.collapse));
			arrow.setImageDrawable(MainApplication.getContext().getResources().getDrawable(R.drawable.ic_expand_less_24dp));
		}
		else {
			arrow.setContentDescription(MainApplication.getContext().getResources().getString(R.string.expand));
			arrow.setImageDrawable(MainApplication.getContext().getResources().getDrawable(R.drawable.ic_expand_more_24dp));
		}
	}
}
