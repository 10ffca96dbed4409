/*
 * Binds each row of a request cursor into a v_request_item view, showing the request type name,
 * the location, the formatted date and a status. The server status sets the label and the colour
 * of both the status and the name, and the local status can then override them. getView passes
 * null in place of any recycled view whose id is not v_request_item, so CursorAdapter inflates a
 * fresh row instead of binding into a foreign layout.
 */
package com.synero.report2gov.view.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synero.report2gov.R;
import com.synero.report2gov.model.Request;
import com.synero.report2gov.utils.UiUtils;

public class RequestsCursorAdapter extends CursorAdapter {

	public RequestsCursorAdapter(Context context, Cursor c) {
		super(context, c);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = LayoutInflater.from(context).inflate(R.layout.v_request_item, parent, false);
		bindView(v, context, cursor);
		return v;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		// A convert view with a different id comes from some other layout and would lack the ids
		// that bindView looks up.
		if(convertView!=null && convertView.getId()!=R.id.v_request_item)
			return super.getView(position, null, parent);
		else
			return super.getView(position, convertView, parent);
	}

	@Override
	public void bindView(View v, Context context, Cursor c) {

        // Columns are found by name, so the cursor's projection has to include all five of them.
        String requestname = c.getString(c.getColumnIndex("request_type_name"));
        String location = c.getString(c.getColumnIndex("location"));
        String date = UiUtils.formatDateTime(c.getLong(c.getColumnIndex("request_date")));
        String status = c.getString(c.getColumnIndex("status"));
        long localStatus = c.getLong(c.getColumnIndex("local_status"));
        
        TextView textRequestName = (TextView) v.findViewById(R.id.txt_request_name);
        TextView textAddress = (TextView) v.findViewById(R.id.txt_address);
        TextView textDate = (TextView) v.findViewById(R.id.txt_date);
        TextView textStatus = (TextView) v.findViewById(R.id.txt_status_msg);
        ImageView imgStatusIcon = (ImageView) v.findViewById(R.id.img_status_icon);
        
        textRequestName.setText(requestname);
        textAddress.setText(location);
        textDate.setText(date);
    	// The new icon is hidden first, so a recycled row never keeps the icon of an unread
    	// request it showed before.
    	imgStatusIcon.setVisibility(View.GONE);
       
        // Calling equals on the constant tolerates a null status, which falls through to Open
        // together with any other value that is not recognised.
        if(Request.STATUS_CLOSED.equals(status)){
        	textStatus.setText("Closed");
        	textStatus.setTextColor(context.getResources().getColor(R.color.red));
        	textRequestName.setTextColor(context.getResources().getColor(R.color.red));
        }
        else if(Request.STATUS_IN_PROGRESS.equals(status)){
        	textStatus.setText("In Progress");
        	textStatus.setTextColor(context.getResources().getColor(R.color.blue));
        	textRequestName.setTextColor(context.getResources().getColor(R.color.blue));
        }
        else{
        	textStatus.setText("Open");
            textStatus.setTextColor(context.getResources().getColor(R.color.green));
            textRequestName.setTextColor(context.getResources().getColor(R.color.green));
        }

        // Pending overrides both the text and the colour chosen above, while unread keeps the
        // server status and only adds the new icon.
        if(localStatus==Request.LocalStatus.pending.ordinal()){
        	textStatus.setText("Pending");
        	textStatus.setTextColor(context.getResources().getColor(R.color.orange));
        	textRequestName.setTextColor(context.getResources().getColor(R.color.orange));
        }
        else if(localStatus==Request.LocalStatus.unread.ordinal()){
        	imgStatusIcon.setBackgroundResource(R.drawable.ic_list_new);
        	imgStatusIcon.setVisibility(View.VISIBLE);
        }
	}
}
