/*
 * Builds the picker's list adapter from the dialog arguments. Subject and grade lists are handed
 * in as parcelable lists, while homework and tests are fetched from DatabaseAccess by subject id
 * when the adapter is created. The three private adapters pair each item with a long id through
 * setDataAndIds and bind rows with the view-holder pattern. Each tints a mutated copy of the row
 * icon. The subject adapter is the one that supplies a search filter.
 */
package tobi.software.hausaufgaben.customUiElements;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import eltos.simpledialogfragment.list.CustomListDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.activity.ColorGradient;
import tobi.software.hausaufgaben.arbeiten.Arbeit;
import tobi.software.hausaufgaben.calendar.AgendaItem;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.faecher.Fach;
import tobi.software.hausaufgaben.hausaufgaben.Homework;
import tobi.software.hausaufgaben.noten.Note;
import tobi.software.hausaufgaben.preferences.AppPreferences;

/**
 * Shows one of four lists, chosen by an integer type key: 0 subjects, 1 homework of a subject, 2
 * tests of a subject, 3 grades. Every setter overwrites the type, so the last setter called
 * decides which adapter onCreateAdapter() builds.
 */
public class ListPickerDialog extends CustomListDialog<ListPickerDialog> {
	
	
	public static ListPickerDialog newInstance() {
		return new ListPickerDialog();
	}
	
	/**
	 * Type 1 stores only the subject id. The homework itself is loaded from the database later,
	 * when onCreateAdapter() builds the adapter.
	 */
	public ListPickerDialog setHomeworkSubjectId(long subjectid) {
		getArguments().putInt("mySimpleListDialogdata_type",1);
		getArguments().putLong("mySimpleListDialogdata_fach_id",subjectid);
		return this;
	}
	
	/**
	 * Type 0 stores the given subjects directly in the arguments, and their order is kept.
	 */
	public ListPickerDialog setSubjectList(ArrayList<Fach> faecher) {
		getArguments().putInt("mySimpleListDialogdata_type",0);
		getArguments().putParcelableArrayList("mySimpleListDialogdata_set_fach",faecher);
		return this;
	}
	
	@Override
	protected eltos.simpledialogfragment.list.AdvancedAdapter onCreateAdapter() {
		eltos.simpledialogfragment.list.AdvancedAdapter adapter;
		ArrayList set;
		// A missing type key reads as 0, and any value other than 1, 2 or 3 also falls to the
		// subject list.
		switch (getArguments().getInt("mySimpleListDialogdata_type",0)) {
			case 1:
				// An id of -1 is passed when no subject id was stored. A null result is replaced
				// by an empty list so the adapter constructor can iterate it.
				set = DatabaseAccess.getHomeworksForSubject(getArguments().getLong("mySimpleListDialogdata_fach_id",-1));
				if (set == null) {
					set = new ArrayList(0);
				}
				// Sorted by the items' own compareTo, so homework is ordered before it reaches the
				// adapter.
				Collections.sort(set);
				adapter = new AgendaListAdapter(set);
				break;
			case 2:
				set = DatabaseAccess.getTestsForSubject(getArguments().getLong("mySimpleListDialogdata_fach_id",-1));
				if (set == null) {
					set = new ArrayList(0);
				}
				Collections.sort(set);
				adapter = new AgendaListAdapter(set);
				break;
			case 3:
				set = getArguments().getParcelableArrayList("mySimpleListDialogdata_set_note");
				if (set == null) {
					set = new ArrayList(0);
				}
				// Grades are not sorted and appear in the order they were passed.
				adapter = new NoteListAdapter(set);
				break;
			default:
				set = getArguments().getParcelableArrayList("mySimpleListDialogdata_set_fach");
				if (set == null) {
					set = new ArrayList(0);
				}
				adapter = new FachListAdapter(set);
		}
		return adapter;
	}
	
	/**
	 * Like the homework setter, but selects type 2, tests of the subject.
	 */
	public ListPickerDialog setTestSubjectId(long subjectid) {
		getArguments().putInt("mySimpleListDialogdata_type",2);
		getArguments().putLong("mySimpleListDialogdata_fach_id",subjectid);
		return this;
	}
	
	public ListPickerDialog setNoteList(ArrayList<Note> noten) {
		getArguments().putInt("mySimpleListDialogdata_type",3);
		getArguments().putParcelableArrayList("mySimpleListDialogdata_set_note",noten);
		return this;
	}
	
	private class NoteListAdapter extends eltos.simpledialogfragment.list.AdvancedAdapter<Note> {
		
		/**
		 * The row id of each grade is its getNoteId value.
		 */
		NoteListAdapter(ArrayList<Note> noten) {
			ArrayList<Pair<Note,Long>> data;
			data = new ArrayList<>(noten.size());
			for (Note note : noten) {
				data.add(new Pair<>(note,note.getNoteId()));
			}
			setDataAndIds(data);
		}
		
		class NoteViewHolder {
			ImageView icon;
			TextView titleView;
			TextView valueView;
			TextView dateView;
		}
		
		@Override
		public View getView(int position,View convertView,ViewGroup parent) {
			NoteViewHolder holder;
			
			// Views are inflated once and their children cached in the tag, so a recycled row
			// skips the findViewById lookups.
			if (convertView == null) {
				convertView = ListPickerDialog.this.inflate(R.layout.list_item_twoline_icon,parent,false);
				
				holder = new NoteViewHolder();
				// Grade rows hide the chevron that the shared two-line layout contains.
				convertView.findViewById(R.id.chevron).setVisibility(View.GONE);
				holder.icon = convertView.findViewById(R.id.icon);
				holder.titleView = convertView.findViewById(R.id.title);
				holder.valueView = convertView.findViewById(R.id.subtitle);
				holder.dateView = convertView.findViewById(R.id.date);
				
				convertView.setTag(holder);
			} else {
				holder = (NoteViewHolder) convertView.getTag();
			}
			
			int col;
			// The icon colour is either the subject colour or a gradient colour derived from the
			// grade value, chosen by preference.
			if (AppPreferences.gradesCircleSubjectColor) {
				col = getItem(position).getSubject().getColor();
			} else {
				col = ColorGradient.getGradientColor(ListPickerDialog.this.getResources(),getItem(position).getGrade());
			}
			// mutate gives this row its own drawable state, so tinting it does not recolour other
			// rows that use the same icon resource.
			Drawable tintedIcon = android.support.v4.graphics.drawable.DrawableCompat.wrap(holder.icon.getDrawable().mutate());
			android.support.v4.graphics.drawable.DrawableCompat.setTint(tintedIcon,col);
			holder.icon.setImageDrawable(tintedIcon);
			
			// The title shows the grade rounded to a whole number. Math.round rounds half up, so
			// 2.5 shows as 3 and 2.4 as 2.
			int displayVal = Math.round(getItem(position).getGrade());
			holder.titleView.setText(String.format(Locale.getDefault(), "%d - %s",displayVal, getItem(position).getSubject().getName()));
			holder.valueView.setText(Note.typeName(ListPickerDialog.this.getResources(), getItem(position).getType()));
			
			Date d = new Date();
			d.setTime(getItem(position).getDate());
			SimpleDateFormat sdf = new SimpleDateFormat("d. MMM",Locale.getDefault());
			holder.dateView.setText(sdf.format(d));
			
			return super.getView(position, convertView, parent);
		}
	}
	
	private class AgendaListAdapter extends eltos.simpledialogfragment.list.AdvancedAdapter<AgendaItem> {
		
		
		/**
		 * Items that are neither Homework nor Arbeit get no pair and are dropped, so the adapter
		 * can have fewer rows than the input list.
		 */
		AgendaListAdapter(ArrayList<? extends AgendaItem> agendas) {
			ArrayList<Pair<AgendaItem,Long>> data;
			data = new ArrayList<>(agendas.size());
			for (AgendaItem item : agendas) {
				if (item instanceof Homework)
					data.add(new Pair<AgendaItem,Long>(item, ((Homework) item).getId()));
				else if (item instanceof Arbeit)
					data.add(new Pair<AgendaItem,Long>(item, ((Arbeit) item).getId()));
			}
			setDataAndIds(data);
		}
		
		class AgendaViewHolder {
			LinearLayout container;
			ImageView icon;
			TextView titleView;
			TextView subtitleView;
			ImageView badge;
			TextView dateView;
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AgendaViewHolder holder;
			
			if (convertView == null) {
				convertView = ListPickerDialog.this.inflate(R.layout.list_item_twoline_icon,parent,false);
				
				holder = new AgendaViewHolder();
				holder.icon = convertView.findViewById(R.id.icon);
				holder.titleView = convertView.findViewById(R.id.title);
				holder.subtitleView = convertView.findViewById(R.id.subtitle);
				holder.badge = convertView.findViewById(R.id.chevron);
				holder.dateView = convertView.findViewById(R.id.date);
				holder.container = convertView.findViewById(R.id.content);
				
				convertView.setTag(holder);
			} else {
				holder = (AgendaViewHolder) convertView.getTag();
			}
			
			Drawable tintedIcon = android.support.v4.graphics.drawable.DrawableCompat.wrap(holder.icon.getDrawable().mutate());
			android.support.v4.graphics.drawable.DrawableCompat.setTint(tintedIcon,getItem(position).getSubject().getColor());
			holder.icon.setImageDrawable(tintedIcon);
			
			// Sticky items are drawn at 60% opacity with struck-through text. The else branch
			// clears both because a recycled row may still carry them from an earlier item.
			if (getItem(position).isSticky()) {
				holder.container.setAlpha(0.6f);
				holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				holder.subtitleView.setPaintFlags(holder.subtitleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
				holder.container.setAlpha(1f);
				holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
				holder.subtitleView.setPaintFlags(holder.subtitleView.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
			}
			
			// The chevron view is reused as a badge and shown only for items whose type is 1.
			if (getItem(position).getItemType() == 1) {
				holder.badge.setVisibility(View.VISIBLE);
			} else {
				holder.badge.setVisibility(View.GONE);
			}
			holder.titleView.setText(getItem(position).getSubject().getName());
			holder.subtitleView.setText(getItem(position).getTitle());
			SimpleDateFormat sdf = new SimpleDateFormat("d. MMM",Locale.getDefault());
			// The date colour is set to black on every bind.
			holder.dateView.setTextColor(Color.BLACK);
			holder.dateView.setText(sdf.format(new Date(getItem(position).getDate())));
			
			return super.getView(position, convertView, parent);
		}
	}
	
	
	private class FachListAdapter extends eltos.simpledialogfragment.list.AdvancedAdapter<Fach> {
		/**
		 * Search compares the constraint with the subject name alone, through the filter's own
		 * matches(String).
		 */
		eltos.simpledialogfragment.list.AdvancedAdapter<Fach>.AdvancedFilter searchFilter = new AdvancedFilter(true,true) {
			@Override
			protected boolean matches(Fach fach,CharSequence constraint) {
				return matches(fach.getName());
			}
		};
		
		FachListAdapter(ArrayList<Fach> faecher) {
			ArrayList<Pair<Fach,Long>> data;
			data = new ArrayList<>(faecher.size());
			for (Fach fach : faecher) {
				data.add(new Pair<Fach,Long>(fach,fach.getId()));
			}
			setDataAndIds(data);
		}
		
		@Override
		public eltos.simpledialogfragment.list.AdvancedAdapter<Fach>.AdvancedFilter getFilter() {
			return searchFilter;
		}
		
		class FachViewHolder {
			public TextView nameView;
			public ImageView icon;
		}
		
		@Override
		public View getView(int position,View convertView,ViewGroup parent) {
			FachViewHolder holder;
			
			if (convertView == null) {
				// Subject rows use the single-line icon layout, whose views have their own ids.
				convertView = ListPickerDialog.this.inflate(R.layout.list_item_icon,parent,false);
				
				holder = new FachViewHolder();
				holder.nameView = convertView.findViewById(R.id.fach_name);
				holder.icon = convertView.findViewById(R.id.fach_icon);
				
				convertView.setTag(holder);
			} else {
				holder = (FachViewHolder) convertView.getTag();
			}
			Drawable tintedIcon = android.support.v4.graphics.drawable.DrawableCompat.wrap(holder.icon.getDrawable().mutate());
			android.support.v4.graphics.drawable.DrawableCompat.setTint(tintedIcon, getItem(position).getColor());
			holder.icon.setImageDrawable(tintedIcon);
			
			holder.nameView.setText(getItem(position).getName());
			
			return super.getView(position, convertView, parent);
		}
	}
}
