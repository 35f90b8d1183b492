/*
 * Shows Guest rows from Realm query results in a RecyclerView. onCreateViewHolder inflates
 * guest_item, and the holder caches its child views. onBindViewHolder fills those views from the
 * guest at that position, shows a checked or unchecked icon and alternates row backgrounds. It
 * also hands long presses to the callback with the row position, and filterList swaps in another
 * result set and redraws every row.
 */
package com.valbevan.paperlesseventcheckingin.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;
import com.valbevan.paperlesseventcheckingin.Models.Guest;
import com.valbevan.paperlesseventcheckingin.R;
import com.valbevan.paperlesseventcheckingin.onClickInterface;

import io.realm.RealmResults;

import java.text.SimpleDateFormat;

public class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.AdapterViewHolder> {
    /**
     * Event dates are shown month first, then day, then four-digit year.
     */
    SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy");
    private onClickInterface onClickInterface;
    private RealmResults<Guest> guestArray;

    public ReviewAdapter(RealmResults<Guest> guestArray, onClickInterface onClickInterface) {
        this.guestArray = guestArray;
        this.onClickInterface = onClickInterface;
    }

    @Override
    public ReviewAdapter.AdapterViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.guest_item, viewGroup, false);  //Inflating the layout
        AdapterViewHolder viewHolder = new AdapterViewHolder(v);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(AdapterViewHolder holder, final int position) {
        Guest model = guestArray.get(position);
        holder.tvCode.setText(model.getQrCodeValue());
        holder.tvName.setText(model.getGuestName());
        holder.tvGuestId.setText(model.getGuestId());
        holder.tvEventDate.setText(format.format(model.getEventDate()));
        holder.tvCheckedInDate.setText(model.getCheckedInDateString());

        if(model.isCheckedIn())
            holder.ivIsCheckedIn.setImageResource(R.drawable.ic_checked);
        else
            holder.ivIsCheckedIn.setImageResource(R.drawable.ic_unchecked);

        // A new listener is set on each bind, so a recycled row reports its current position.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onClickInterface.setClick(position);
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });

        // Even positions get the light tint and odd ones white, so row 0 is tinted and row 1 is
        // white.
        if (position % 2 == 1) {
            holder.itemView.setBackgroundColor(Color.WHITE);
        } else {
            holder.itemView.setBackgroundColor(Color.parseColor("#FFFAF8FD"));
        }
    }

    @Override
    public int getItemCount() {
        return guestArray.size();
    }

    public void filterList(RealmResults<Guest> filteredList) {
        this.guestArray = filteredList;
        // Every row is rebound because no per-item changes are computed.
        notifyDataSetChanged();
    }

    /**
     * Looks each child view up once per inflated row, so binding does no findViewById.
     */
    public static class AdapterViewHolder extends RecyclerView.ViewHolder {
        public TextView tvCode;
        public TextView tvName;
        public TextView tvGuestId;
        public TextView tvEventDate;
        public TextView tvCheckedInDate;
        public ShapeableImageView ivIsCheckedIn;

        public AdapterViewHolder(View v) {
            super(v);
            tvCode = v.findViewById(R.id.tvCode);
            tvName = v.findViewById(R.id.tvName);
            tvEventDate = v.findViewById(R.id.tvEventDate);
            tvGuestId = v.findViewById(R.id.tvGuestId);
            tvCheckedInDate = v.findViewById(R.id.tvCheckedInDate);
            ivIsCheckedIn = v.findViewById(R.id.ivIsCheckedIn);
        }
    }
}
