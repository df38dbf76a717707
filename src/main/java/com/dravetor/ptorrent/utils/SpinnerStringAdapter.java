/*
 * ArrayAdapter that draws each string in a spinner_row layout, for both the closed spinner and its
 * drop-down list. The text comes from the list given at construction.
 */
package com.dravetor.ptorrent.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dravetor.ptorrent.pro.R;

import java.util.List;

public final class SpinnerStringAdapter extends ArrayAdapter<String> {
   
	 private List<String> items;
	 private Context context;
	 private LayoutInflater inflater;
	 
	 public SpinnerStringAdapter(Context ctxt, List<String> list) {
		 super(ctxt, R.layout.spinner_row, list);
		 context = ctxt;
		 items = list;
		 inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	 }
	 
	 @Override
	 public final View getDropDownView(int position, View convertView, ViewGroup parent) {
		  return createRowView(position, parent);
	    }
	    
	 @Override
	 public final View getView(int position, View convertView, ViewGroup parent){
	    return createRowView(position, parent);
	 }

	 /**
	  * convertView is ignored, so every call inflates a new row. attachToRoot false leaves it to
	  * the spinner to add the row to its parent. position must be a valid index into items.
	  */
	 private final View createRowView(int position, ViewGroup parent) {
		 
	        View rowView = inflater.inflate(R.layout.spinner_row, parent, false);
	        
	        TextView textView = (TextView)rowView.findViewById(R.id.spinnerItem);
	        textView.setText(items.get(position));

	        return rowView;
	 }
}
