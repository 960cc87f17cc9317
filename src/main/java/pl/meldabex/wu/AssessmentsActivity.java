/*
 * Shows a student's assessments term by term: a spinner lists the terms of the current field of
 * study, and a list below shows the assessments of the selected term, each opening a details
 * screen on tap. Data is first read from the local SQLite store; when auto-update is on and the
 * Wi-Fi, connection and cache-mode settings allow it, fresh terms and then assessments are
 * requested from the backend. The id of each backend request is kept, and its callback acts only
 * if the id still matches. Choosing a term goes through the spinner listener into
 * reloadAssessments, which skips a term already loaded, shows cached rows and may send a request.
 * The terms reply rewrites the stored terms, drops stale ones along with their assessments, and
 * reselects a term.
 */
package pl.meldabex.wu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.backend.Backend;
import pl.meldabex.wu.data.SQLUtils;
import pl.meldabex.wu.data.entities.Assessment;
import pl.meldabex.wu.data.entities.Term;
import pl.meldabex.wu.singletons.Globals;
import pl.meldabex.wu.singletons.Preferences;
import pl.meldabex.wu.singletons.Utils;

public class AssessmentsActivity extends BaseActivity {

    /**
     * Loaded once in onCreate and applied to the grade column of each newly inflated row.
     */
    private Typeface mRobotoFont;

    /**
     * Backs the assessments list; it is replaced by the list passed to updateAssessments and
     * cleared when the term changes, so its rows belong to a single term.
     */
    private List<Assessment> mAssessmentList;
    /**
     * Backs the spinner; TermsAdapter reads this field on every call, so reassigning it, as
     * onCreate does, takes effect after notifyDataSetChanged.
     */
    private List<Term> mTermList;
    private TextView mNoData;
    private ListView mAssessmentsListView;

    private Spinner mTermsSpinner;

    /**
     * Ids returned by the backend for the latest requests; the callbacks drop any reply whose id
     * differs, and reloadAssessments resets the assessments id to 0 on a term change.
     */
    private int mTermsRequestId = 0;
    private int mAssessmentsRequestId = 0;

    private TermsAdapter mTermsAdapter = null;

    /**
     * Term whose assessments are shown; 0 means none chosen yet, which makes onCreate and the
     * terms reply pick the last term in the list.
     */
    private int mCurrentTermId = 0;
    /**
     * Last term passed to reloadAssessments, used to skip loading the same term twice; because it
     * starts at 0, a term id of 0 would return at once.
     */
    private int mLastTermLoadded = 0;

    private ListViewAdapter mListViewAdapter = null;

    /**
     * Set when the first connectivity dialog appears, so onCreate and later reloadAssessments
     * calls show at most one such dialog per activity instance.
     */
    private boolean internetConnectionErrorOccurs = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.assessments);

        ViewGroup v = (ViewGroup) findViewById(R.id.header);
        TextView title = (TextView) v.findViewById(R.id.pageTitle);
        title.setText(getString(R.string.ASSESSMENT_TITLE));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mRobotoFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");

        mAssessmentList = new ArrayList<>();
        mTermList = new ArrayList<>();

        mTermsSpinner = (Spinner) findViewById(R.id.spinnerTerms);

        mTermsAdapter = new TermsAdapter();
        mTermsSpinner.setAdapter(mTermsAdapter);

        mTermsSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Spinner positions equal mTermList indexes because the adapter is backed by that
                // list.
                mCurrentTermId = mTermList.get(i).getTermId();
                reloadAssessments(mCurrentTermId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mAssessmentsListView = (ListView) findViewById(R.id.assessmentsListView);
        mListViewAdapter = new ListViewAdapter();
        mAssessmentsListView.setAdapter(mListViewAdapter);
        mAssessmentsListView.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Passes the tapped assessment's id under "ASSESSMENT_ID"; the zero arguments to
                // overridePendingTransition turn off the switch animation.
                Intent intent = new Intent(AssessmentsActivity.this, AssessmentDetailsActivity.class);
                intent.putExtra("ASSESSMENT_ID", mAssessmentList.get(i).getId());

                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        mNoData = (TextView) findViewById(R.id.textViewNoData);

        // Cached terms of the current field of study replace the empty list created above.
        mTermList = SQLUtils.getAllTerms(AssessmentsActivity.this, Preferences.getFieldOfStudyId());
        if (mTermList.size() > 0) {
            // mCurrentTermId is still 0 here, since onRestoreInstanceState runs after onCreate;
            // when online, the last cached term is preselected, and the spinner listener then
            // loads its assessments.
            if(mCurrentTermId == 0 && Utils.isOnline(this)) {
                mCurrentTermId = mTermList.get(mTermList.size()-1).getTermId();
                mTermsSpinner.setSelection(mTermList.size() - 1);
            }
            mTermsAdapter.notifyDataSetChanged();

        } else {
            // The no-data dialog appears only when neither a pending assessment update nor
            // auto-update can supply terms later.
            if (! Preferences.getUpdateAssessmentStatus() && ! Preferences.isAutoupdateOn()) {

                Utils.report(AssessmentsActivity.this, getString(R.string.NO_DATA_TITLE),  getString(R.string.NO_DATA_MESSAGE));
                mCurrentTermId = 0;
            }
        }

        // Network use is gated in order: Wi-Fi-only mode without Wi-Fi, then no connection, then
        // cache mode; each one stops here, and the first two show a dialog unless cache mode is
        // on.
        if (Preferences.isAutoupdateOn()) {
            if (Preferences.getWiFiREstrictions() && !Utils.isWiFiEnabled(this)) {
                if (Preferences.isCacheMode()) return;

                if (!internetConnectionErrorOccurs) {
                    internetConnectionErrorOccurs = true;
                    Utils.reportNoInternetConnection(this, getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), getString(R.string.AUTOUPDATE_WIFI_HELP)); } return;
            }

            if (!Utils.isOnline(this)) {
                if (Preferences.isCacheMode()) return;

                if (!internetConnectionErrorOccurs) {
                    internetConnectionErrorOccurs = true;
                    Utils.reportNoInternetConnection(this, getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), getString(R.string.AUTOUPDATE_WIFI_CONNECTION_HELP));
                } return;
            }

            if (Preferences.isCacheMode()) return;

            try {
                JSONObject _data = new JSONObject();
                _data.put("get_semestry", true);
                // Asks the backend for all terms; termsCallback handles the reply and checks it
                // against mTermsRequestId.
                mTermsRequestId = Globals.getBackend().invokerRequest(_data, termsCallback);

                mActivityIndicator.setVisibility(View.VISIBLE);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Keeps the selected term when the activity is recreated; onRestoreInstanceState reads it
        // back.
        savedInstanceState.putInt("CURRENT_TERM_ID", mCurrentTermId);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mCurrentTermId = savedInstanceState.getInt("CURRENT_TERM_ID");
    }


    /**
     * Rebuilds mTermList from the server reply, syncs the SQLite store with it, and reselects and
     * loads a term.
     */
    private Backend.Callback termsCallback = new Backend.Callback() {

        @Override
        public void run(int requestId, JSONObject response) {
            // The indicator is hidden before the id check, so a stale reply hides it too.
            mActivityIndicator.setVisibility(View.GONE);

            if (mTermsRequestId != requestId)
                return;

            try {
                // A "Status" of "httperror" ends handling with a server error message; a JSON
                // error here is only logged, and processing goes on.
                if (!response.isNull("Status") && response.getString("Status").equals("httperror")) {
                    Utils.report(AssessmentsActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
                    return;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (!response.isNull("semestry")) {
                try {

                    // The raw "semestry" array is also kept in preferences under the same key.
                    Preferences.setJSONDatabaseKey("semestry", response.getJSONArray("semestry"));

                    mTermList.clear();
                    JSONArray array = response.getJSONArray("semestry");
                    int fieldOfStudyId = Preferences.getFieldOfStudyId();

                    boolean isActualTerm = false;
                    // Quoted, comma separated ids of the terms returned by the server
                    String notDeletedTerms  = "";

                    for(int index = 0; index < array.length(); index ++) {
                        JSONObject jsonObject = array.getJSONObject(index);
                        Term term = new Term(jsonObject, fieldOfStudyId);

                        if (index == 0) {
                            notDeletedTerms += "'" + String.valueOf(term.getTermId()) + "'";
                        } else {
                            notDeletedTerms += ", '" + String.valueOf(term.getTermId()) + "'";
                        }

                        // When a stored row with the same id exists, it takes the server values
                        // and is saved again, so the term is updated rather than stored twice.
                        Term searchedTerm = SQLUtils.getTerm(AssessmentsActivity.this, term.getTermId());
                        if(searchedTerm != null){
                            searchedTerm.copyFrom(term);
                            term = searchedTerm;
                        }
                        Globals.getSQLiteHandler(AssessmentsActivity.this, Term.class).save(term);
                        mTermList.add(term);

                        // Records whether the term shown before is among those returned.
                        if (term.getTermId() == mCurrentTermId)
                            isActualTerm = true;
                    }

                    // An empty reply array builds no id list, so nothing is deleted; otherwise the
                    // assessments of each stored term missing from the reply are removed first,
                    // then the terms themselves.
                    if (!notDeletedTerms.equals("")) {
                        List<Object> terms = Globals.getSQLiteHandler(AssessmentsActivity.this, Term.class).load("TermId NOT IN ( " + notDeletedTerms + " )  ", null, null, null, null);
                        for(int index = 0; index < terms.size(); index ++) {
                            Term term = (Term) terms.get(index);
                            Globals.getSQLiteHandler(AssessmentsActivity.this, Assessment.class).delete("TermId = ? ", new String[] {String.valueOf(term.getTermId())});
                        }

                        Globals.getSQLiteHandler(AssessmentsActivity.this, Term.class).delete("TermId NOT IN ( " + notDeletedTerms + " )  ", null);
                    }

                    if (mTermList.size() > 0) {
                        // Falls back to the last returned term when none was chosen or the chosen
                        // one is gone; for example, with terms 11, 12 and 13 and current term 9,
                        // term 13 is selected at position 2.
                        if(mCurrentTermId == 0 || !isActualTerm) {
                            Term term = mTermList.get(mTermList.size() - 1);
                            mCurrentTermId = term.getTermId();
                            mTermsSpinner.setSelection(mTermList.size() - 1);
                        }

                        // Returns at once if this term is already loaded, so refreshing the terms
                        // of the same term sends no new assessments request.
                        reloadAssessments(mCurrentTermId);
                    }

                    mTermsAdapter.notifyDataSetChanged();

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    };


    /**
     * Shows a term's stored assessments and, when auto-update is allowed, requests fresh ones,
     * using the same connectivity gate as onCreate.
     */
    private void reloadAssessments(int termId) {
        if (mLastTermLoadded == termId) return;
        mLastTermLoadded = termId;
        // A reply still pending for the term shown before no longer matches.
        mAssessmentsRequestId = 0;
        // Old rows are cleared at once so the previous term's assessments are not shown while
        // the new term loads; a term already shown keeps its rows.
        mAssessmentList.clear();
        mListViewAdapter.notifyDataSetChanged();

        // Stored rows are shown at once; with none, the list stays empty and the visibility of
        // mNoData is left unchanged.
        List<Assessment> assessments = SQLUtils.getAllAssessments(AssessmentsActivity.this, termId);
        if (assessments.size() > 0)
            updateAssessments(assessments);
        else {
            if (!Preferences.getUpdateAssessmentStatus() && ! Preferences.isAutoupdateOn()) {

                Utils.report(AssessmentsActivity.this, getString(R.string.NO_DATA_TITLE), getString(R.string.NO_DATA_MESSAGE));
            }
        }

        if (Preferences.isAutoupdateOn()) {
            if (Preferences.getWiFiREstrictions() && !Utils.isWiFiEnabled(this)) {
                if (Preferences.isCacheMode())
                    return;
                if (!internetConnectionErrorOccurs) {
                    internetConnectionErrorOccurs = true;
                    Utils.reportNoInternetConnection(this, getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), getString(R.string.AUTOUPDATE_WIFI_HELP));
                }

                return;
            }

            if (!Utils.isOnline(this)) {
                if (Preferences.isCacheMode()) return;
                if (!internetConnectionErrorOccurs) {
                    internetConnectionErrorOccurs = true;
                    Utils.reportNoInternetConnection(this, getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS), getString(R.string.AUTOUPDATE_WIFI_CONNECTION_HELP));
                }

                return;
            }

            if (Preferences.isCacheMode())
                return;

            try {

                JSONObject get = new JSONObject();
                // The request names the term and the app language, wrapped under "get_oceny".
                get.put("semester", termId);
                get.put("lang", Preferences.getLanguage());

                JSONObject _data = new JSONObject();
                _data.put("get_oceny", get);

                this.mAssessmentsRequestId = Globals.getBackend().invokerRequest(_data, assessmentsCallback);

                mActivityIndicator.setVisibility(View.VISIBLE);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private Backend.Callback assessmentsCallback = new Backend.Callback() {

        @Override
        public void run(int requestId, JSONObject response) {
            mActivityIndicator.setVisibility(View.GONE);

            // Only the reply to the latest assessments request of the term shown is used. Replies
            // to earlier term changes are ignored.
            if (mAssessmentsRequestId != requestId)
                return;

            try {
                if (!response.isNull("Status") && response.getString("Status").equals("httperror")) {
                    Utils.report(AssessmentsActivity.this, getString(R.string.SERVER_NOT_RESPONDING));
                    return;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (!response.isNull("oceny")) {
                try {
                    // The reply is stored under the term currently shown, then the assessments are
                    // read back from the store, so the list shows what registerAssessments saved.
                    Term term = SQLUtils.getTerm(AssessmentsActivity.this, mCurrentTermId);
                    term.registerAssessments(AssessmentsActivity.this, response.getJSONObject("oceny"));

                    List<Assessment> assessments = SQLUtils.getAllAssessments(AssessmentsActivity.this, mCurrentTermId);
                    updateAssessments(assessments);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Shows the given assessments, or the no-data text when the list is empty, and scrolls back to
     * the first row; the given list becomes the backing list, so a later clear in
     * reloadAssessments empties it.
     */
    private void updateAssessments(List<Assessment> assessments) {
        if (assessments.size() > 0) {
            mNoData.setVisibility(View.GONE);
            mAssessmentList = assessments;
            mListViewAdapter.notifyDataSetChanged();
        }
        else {
            mNoData.setVisibility(View.VISIBLE);
            mAssessmentList.clear();
            mListViewAdapter.notifyDataSetChanged();
        }

        mAssessmentsListView.setSelection(0);
    }

    /**
     * Spinner adapter over mTermList that gives the same label to the closed view and to each
     * drop-down row.
     */
    private class TermsAdapter extends BaseAdapter
    {
        private LayoutInflater mInflator;
        private TextView text;

        public TermsAdapter()
        {
            mInflator = (LayoutInflater) AssessmentsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public View getView(int i, View view, ViewGroup viewgroup) {
            if(view == null)
                view = mInflator.inflate(R.layout.spinner_item, null);

            Term term = getItem(i);
            text = (TextView) view.findViewById(R.id.spinnerText);
            // The label is the term number, semester name and year, separated by single spaces.
            text.setText(String.valueOf(term.getNumber()) + " " + term.getSemesterName() + " " + term.getYear());
            return view;
        }

        @Override
        public Term getItem(int i){
            return mTermList.get(i);
        }

        @Override
        public int getCount() {
            return mTermList.size();
        }

        @Override
        public long getItemId(int i){
            return i;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            View v;
            if (convertView == null) {
                v = mInflator.inflate(android.R.layout.simple_spinner_dropdown_item, null);
                // Padding is set only on newly inflated rows; recycled rows keep it.
                v.setPadding(10 , 10, 10, 10);
            } else
                v = convertView;

            Term term = getItem(position);

            text = (TextView) v.findViewById(android.R.id.text1);
            text.setText(String.valueOf(term.getNumber()) + " " + term.getSemesterName()  + " " + term.getYear());
            return v;
        }
    }

    /**
     * Binds mAssessmentList to rows showing grade, subject, form and teacher, with backgrounds
     * that alternate by position.
     */
    private class ListViewAdapter extends BaseAdapter{
        private LayoutInflater mInflater;

        private int accentColor;

        public ListViewAdapter(){
            mInflater = (LayoutInflater) AssessmentsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The accent colour is read once and used for the bracketed form labels.
            accentColor = ContextCompat.getColor(AssessmentsActivity.this, R.color.button_background_color);
        }

        private class ViewHolder
        {
            TextView courseNameTextView;
            TextView teacherTextView;
            TextView textViewFinalTermRating;
            TextView textViewForm;
        }

        @Override
        public int getCount() {
            return mAssessmentList.size();
        }

        @Override
        public Assessment getItem(int i){
            return mAssessmentList.get(i);
        }

        @Override
        public View getView(int position, View view, ViewGroup viewgroup) {
            ViewHolder holder;
            Assessment dataProvider = getItem(position);
            if(view == null)
            {
                // Passing the parent with attach set to false lets the row keep its layout
                // parameters without being added twice.
                view = mInflater.inflate(R.layout.assessments_list_item, viewgroup, false);
                holder = new ViewHolder();

                holder.courseNameTextView = (TextView)view.findViewById(R.id.courseNameTextView);
                holder.textViewForm = (TextView)view.findViewById(R.id.textViewForm);
                holder.textViewFinalTermRating = (TextView) view.findViewById(R.id.textViewFinalTermScore);
                holder.textViewFinalTermRating.setTypeface(mRobotoFont);
                holder.teacherTextView = (TextView)view.findViewById(R.id.teacherTextView);

                // The holder is stored on the view, so recycled rows skip the findViewById
                // lookups.
                view.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)view.getTag();
            }

            String assessment = dataProvider.getAssessment();
            // A missing grade is shown as blank text rather than passed to setText as null.
            if (assessment == null) assessment = "";

            holder.textViewFinalTermRating.setText(assessment);
            holder.courseNameTextView.setText(dataProvider.getSubject());

            // The form is wrapped in brackets, and only the text inside is coloured: for form "W",
            // "[W]" has length 3, so the span from 1 to 2 covers just "W".
            Spannable spannable = new SpannableString("[" + dataProvider.getForm() + "]");
            spannable.setSpan(new ForegroundColorSpan(accentColor), 1, spannable.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.textViewForm.setText(spannable);

            // Visibility is set in both branches because rows are recycled; otherwise a teacher
            // view hidden for one row would stay hidden when the view is reused.
            if(dataProvider.getTeacher().equals(""))
                holder.teacherTextView.setVisibility(View.GONE);
            else
            {
                holder.teacherTextView.setText(dataProvider.getTeacher());
                holder.teacherTextView.setVisibility(View.VISIBLE);
            }

            // Positions 0, 2 and 4 get the even selector, and 1, 3 and 5 the odd one.
            if (position % 2 == 0)
                view.setBackgroundResource(R.drawable.list_even_selector);
            else
                view.setBackgroundResource(R.drawable.list_odd_selector);

            return view;
        }

        @Override
        public long getItemId(int i){
            return i;
        }
    }
}
