/*
 * Shows the subjects passed in through the starting intent with a checkbox each, and lets the user
 * toggle and persist which ones are selected. onCreate sets the header title, reads the list (an
 * empty one if the extra is missing), passes it with the stored login to
 * SubjectSelectedPreferences.updateSubjects, then builds the adapter from it. A tap flips the
 * tapped Subject's selected flag, saves that Subject for the same login and asks the adapter to
 * redraw, which rereads isSelected for each row.
 */
package pl.meldabex.wu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.meldabex.wu.data.entities.Subject;
import pl.meldabex.wu.singletons.Preferences;
import pl.meldabex.wu.singletons.SubjectSelectedPreferences;

public class SubjectsListActivity extends BaseActivity {

	private ListViewAdapter mListViewAdapter = null;
	private ListView mSubjectListView;
	
	/**
	 * Set from Preferences in onCreate and reused by onSubjectSelected, so the update and each
	 * save use the same login.
	 */
	private String studentLogin = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subject_list);
		
		
				
		View header = findViewById(R.id.header);
		View headerView = header.findViewById(R.id.pageTitle);
		TextView title = (TextView) headerView;
		title.setText(getString(R.string.SUBJECTS_TITLE));
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		@SuppressWarnings("unchecked")
		ArrayList<Subject> subjectList = (ArrayList<Subject>)getIntent().getSerializableExtra("SUBJECT_LIST");
		
		if (subjectList == null) {
			subjectList = new ArrayList<Subject>();
		}

		studentLogin = Preferences.getLogin();

		// Called before the adapter is built, so anything it changes in the list or its Subject
		// objects is what the rows first show.
		SubjectSelectedPreferences.updateSubjects(subjectList, studentLogin);

		mListViewAdapter = new ListViewAdapter(subjectList);

		mSubjectListView  = (ListView)findViewById(R.id.subjectsListView);
		mSubjectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Subject subject = mListViewAdapter.getItem(position);
				onSubjectSelected(subject);
			}
		});
		mSubjectListView.setAdapter(mListViewAdapter);
	}
	
	/**
	 * Mutates the Subject in place; since the adapter's list holds the same objects, the redraw
	 * from notifyDataSetChanged shows the new checkbox state. Tapping the same row twice restores
	 * the original flag and saves again.
	 */
	public void onSubjectSelected(Subject subject) {
		subject.setSelected(!subject.isSelected());
		SubjectSelectedPreferences.saveSubject(subject, studentLogin);
		mListViewAdapter.notifyDataSetChanged();
	}

	/*
	 +------------------------------------+
	 | 				ADAPTER				  |
	 +------------------------------------+
	*/
	
	private class ListViewAdapter extends BaseAdapter{

		private List<Subject> mSubjectList;
		private LayoutInflater mInflater;

		public ListViewAdapter(List<Subject> subjects){
			// Copies the list into a new ArrayList but keeps the same Subject references, so later
			// additions or removals on the intent list do not reach the adapter while toggles on
			// its items do.
			mSubjectList = new ArrayList<Subject>(subjects);
			mInflater = (LayoutInflater) SubjectsListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return mSubjectList.size();
		}

		@Override
		public Subject getItem(int position) {
			return mSubjectList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		
			ViewHolder viewHolder;
			final Subject subject = getItem(position);

			if(convertView == null){
				convertView = mInflater.inflate(R.layout.subject_list_item, parent, false);

				viewHolder = new ViewHolder();

				viewHolder.SubjectName= (TextView)convertView.findViewById(R.id.subjectName);
				viewHolder.SubjectForm= (TextView)convertView.findViewById(R.id.subjectForm);
				viewHolder.SubjectCheckbox= (CheckBox)convertView.findViewById(R.id.subjectCheckbox);
				
				convertView.setTag(viewHolder);
				
			}
			else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			viewHolder.SubjectName.setText(subject.getSubjectName());
			viewHolder.SubjectForm.setText(subject.getSubjectForm());
			// Set on every bind because a recycled row would otherwise keep the checkbox state of
			// the subject it showed before.
			viewHolder.SubjectCheckbox.setChecked(subject.isSelected());

			if(position % 2 == 0)
			{
				convertView.setBackgroundResource(R.drawable.list_even_selector);
			}
			else
			{
				convertView.setBackgroundResource(R.drawable.list_odd_selector);
			}

			return convertView;
		}
		
		private class ViewHolder{
			TextView SubjectName;
			TextView SubjectForm;
			CheckBox SubjectCheckbox;
		}

	}
	
}
