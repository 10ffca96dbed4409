/*
 * Adapts a list of MetaPlace items to rows of a given layout, each showing the place title and
 * either its thumbnail bitmap or its icon drawable. The filter it returns disregards the typed
 * text, refills the adapter from a copy of the same list when results are published, and turns a
 * chosen item into its address for the text field.
 */
package com.synero.report2gov.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synero.report2gov.R;
import com.synero.report2gov.model.MetaPlace;

import java.util.ArrayList;

public class MetaPlaceAdapter extends ArrayAdapter<MetaPlace> {

    /**
     * The same list that is given to super, so ArrayAdapter's clear and add change it too, and
     * getView reads positions from it directly.
     */
    ArrayList<MetaPlace> data=null;
    Context context;
    int layoutResourceId;
    Filter nameFilter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
            // A picked suggestion fills the text field with its address, not its title.
            return ((MetaPlace)(resultValue)).address;
        }
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The constraint text is never compared. Any non-null constraint returns a copy of all
            // of data, which publishResults clears, and null returns empty results.
            FilterResults filterResults;
            if (constraint != null) {
                filterResults = new FilterResults();
                filterResults.values = new ArrayList<MetaPlace>(data);
                filterResults.count = data.size();
            }
            else
                filterResults = new FilterResults();
            return filterResults;
        }
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<MetaPlace> oList = (ArrayList<MetaPlace>) results.values;
            // An empty result leaves the adapter's contents as they are.
            if (results != null && results.count > 0) {
                // clear empties data itself, which is why performFiltering hands over a copy to
                // re-add from.
                clear();
                for (MetaPlace c : oList) {
                    add(c);
                }
                notifyDataSetChanged();
            }
        }
    };


    public MetaPlaceAdapter(Context context, int layoutResourceId, ArrayList<MetaPlace> data)
    {
        super(context,layoutResourceId,data);
        this.layoutResourceId= layoutResourceId;
        this.context= context;
        this.data= data;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row= convertView;
        PlaceHolder holder=null;
        if(row== null)
        {
            // context has to be an Activity for this cast.
            LayoutInflater inflater= ((Activity)context).getLayoutInflater();

            row= inflater.inflate(layoutResourceId,parent,false);
            holder= new PlaceHolder();

            holder.imgIcon= (ImageView) row.findViewById(R.id.imgIcon);
            holder.txtTitle= (TextView) row.findViewById(R.id.txtTitle);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.imgIcon.getLayoutParams();

            row.setTag(holder);
        }
        else
        {
            holder= (PlaceHolder) row.getTag();
        }

        // Bind the item on every call so recycled rows show the right place
        MetaPlace item= data.get(position);
        holder.txtTitle.setText(item.title);
        // hasPhoto selects the thumbnail bitmap; otherwise icon is used as a drawable resource id.
        if (item.hasPhoto) {
            holder.imgIcon.setImageDrawable(new BitmapDrawable(context.getResources(), item.thumbnail));
        }
        else {
            holder.imgIcon.setImageDrawable(context.getResources().getDrawable(item.icon));
        }

        return row;
    }

    public int pixeltoDP(int px)
    {
        DisplayMetrics displayMetrics = this.getContext().getResources().getDisplayMetrics();
        // Divides by density and rounds: 75 px at density 1.5 gives 50 dp.
        return Math.round(px / (displayMetrics.density));
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    static class PlaceHolder
    {
        ImageView imgIcon;
        TextView txtTitle;

    }
}
