package com.synero.report2gov.view.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins several adapters into one list. Each section is optionally preceded by a header row whose
 * view comes from the subclass.
 */
public abstract class SectionedAdapter extends BaseAdapter {
	class Section {
		//Get a section's caption/header
		String caption;
		//Get a section's list adapter
		Adapter adapter;
		//Get a section's header color ID
		int color;
		//Get a section's header presence?  This is just used internally, basically...
		boolean hasHeader;
		Section(String caption, Adapter adapter, int color) {
			this.caption = caption;
			this.adapter = adapter;
			this.color = color;
			// A null caption means the section has no header row.
			if (this.caption==null) {
				hasHeader=false;				
			} else {					
				hasHeader=true;
			}
		}
		//Get the number of header items.
		public int getHeaderCount() {
			if (hasHeader) {
				return 1;
			} else {
				return 0;
			}
		}
	}
	
	//Used to identify headers in the list
	private static int TYPE_SECTION_HEADER = 0;
	//Our list of sections
	private List<Section> sections = new ArrayList<Section>();
	
	//Add an unnamed section
	public void addSection(Adapter adapter) {
		// Color -1 leaves the header background unchanged.
		sections.add(new Section(null,adapter,-1));
	}
	//Add a labeled section -- but *only if it's not empty!*
	public void addSection(String caption, Adapter adapter) {
		// Only this overload skips empty adapters.
		if (!adapter.isEmpty()) {
			sections.add(new Section(caption,adapter,-1));
		}
	}
	//Add a labeled section, with color
	public void addSection(String caption, Adapter adapter, int color) {
		sections.add(new Section(caption,adapter,color));
	}
  
	
	@Override
	public Object getItem(int position) {
		// Walks the sections, subtracting each section's size until position falls inside one. For
		// example, with A = header + 3 items and B = header + 2, position 5 leaves 1 for B, which
		// is B's item 0.
		for (Section section : sections) {
			if (section.hasHeader && position==0) {
				//Edge Case
				return (section);
			}
			int size=0;
			if (section.adapter!=null) {
				size=section.adapter.getCount()+section.getHeaderCount();
			}
			if (position<size && section.adapter!=null) {//header size is 1
				//Normal Case
				return(section.adapter.getItem(position-section.getHeaderCount()));
			}
			position-=size;
		}
		//Otherwise, we're not asking a valid item
		return(null);
	}


	@Override
	public int getCount() {
		int total=0;
		for (Section section : sections) {
			total+=section.getHeaderCount(); //Header
			if (section.adapter!=null) {
				total+=section.adapter.getCount();
			}
		}
		return(total);
	}


	@Override
	public int getViewTypeCount() {
		// One type is shared by all headers, and each section adds its own count of types.
		int total=1;	//1 because we are counting the TYPE_SECTION_HEADER here
		for (Section section : sections) {
			if (section.adapter!=null) {
				total+=section.adapter.getViewTypeCount();
			}
		}
		return(total);
	}


	@Override
	public int getItemViewType(int position) {
		// Section types are offset past the header type and past earlier sections. For example, if
		// A has 2 types and B has 1, A's items use 1 and 2 and B's items use 3.
		int typeOffset=TYPE_SECTION_HEADER+1; // start counting from here
		for (Section section : sections) {
			if (section.hasHeader && position==0) {
				//Edge Case
				return (TYPE_SECTION_HEADER);
			}
			int size=0;
			if (section.adapter!=null) {
				size=section.adapter.getCount()+section.getHeaderCount();
			}
			if (position<size) {
				//escape early
				if (section.adapter!=null) {
					typeOffset+=section.adapter.getItemViewType(position-section.getHeaderCount());
				}
				return(typeOffset);
			} else {
				//go through the loop again
				position-=size;
				if (section.adapter!=null) {
					typeOffset+=section.adapter.getViewTypeCount();
				}
			}
		}
		return(-1);
	}


	@Override
	public boolean areAllItemsEnabled() {
		return(false);
	}


	@Override
	public boolean isEnabled(int position) {
		// Header rows cannot be clicked or selected.
		return(getItemViewType(position)!=TYPE_SECTION_HEADER);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionnum=0;  //used to keep track of which section we're in
		for (Section section : sections) {
			if (section.hasHeader && position==0) {
				//Edge Case
				View headerview = getHeaderView(section.caption, sectionnum, convertView, parent);
				// color is a resource id.
				if (section.color>-1) {
					headerview.setBackgroundResource(section.color);
				}
				return(headerview);
			}
			int size=0;
			if (section.adapter!=null) {
				size=section.adapter.getCount()+section.getHeaderCount();
			}
			if (position<size && section.adapter!=null) {
				//escape early
				return(section.adapter.getView(position-section.getHeaderCount(),convertView,parent));
			} else {
				//go through the loop again
				position-=size;
			}
			sectionnum++;
		}
		return(null);	//no matching section
	}


	@Override
	public long getItemId(int position) {
		for (Section section : sections) {
			if (section.hasHeader && position==0) {
				//Edge Case 
				return(-1); //headers have no id
			}
			int size=0;
			if (section.adapter!=null) {
				size=section.adapter.getCount()+section.getHeaderCount();
			}
			if (position<size && section.adapter!=null) {
				//escape early
				return(section.adapter.getItemId(position-section.getHeaderCount()));
			} else {
				//go through the loop again
				position-=size;
			}
		}
		return(-1);
	}


	protected abstract View getHeaderView(String caption, int index, View convertView, ViewGroup parent);
}
