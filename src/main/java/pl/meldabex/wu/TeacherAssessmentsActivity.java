/*
 * Shows a teacher's groups for one chosen term, with the terms in a spinner and the groups in a
 * list whose rows open a per-group assessments screen. Terms and groups are first read from the
 * local SQLite store through SQLUtils. When auto-update is on, the device is online, no Wi-Fi
 * restriction blocks it and cache mode is off, they are also requested from the backend, and each
 * callback writes the reply into the store and then reads the store back. Every change of term
 * goes through reloadTeachersGroups, and request ids kept in fields let each callback drop replies
 * that are not the newest request of its kind.
 */
package pl.meldabex.wu;

import android.content.Intent;
import android.os.Bundle;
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
import pl.meldabex.wu.data.entities.TeacherAssessment;
import pl.meldabex.wu.data.entities.TeacherGroup;
import pl.meldabex.wu.data.entities.TeacherTerm;
import pl.meldabex.wu.singletons.Globals;
import pl.meldabex.wu.singletons.Preferences;
import pl.meldabex.wu.singletons.Utils;

public class TeacherAssessmentsActivity extends BaseActivity  {

    /**
     * Rows come from mTeacherGroupList by position, so the click handler and ListViewAdapter must
     * index the same list.
     */
    private ListView mAssessmentsListView;
    private List<TeacherGroup> mTeacherGroupList;
    private Spinner mTermsSpinner;
    private TextView mNoData;

    /**
     * Read by TermsAdapter through this field on every call, so replacing or clearing the list
     * shows up after notifyDataSetChanged.
     */
    private List<TeacherTerm> mTeacherTermList;

    /**
     * Ids returned by invokerRequest for the newest term and group requests; a callback whose
     * requestId differs only hides the activity indicator.
     */
    private int mTeachersTermsRequestId = 0;
    private int mTeachersGroupsRequestId = 0;
    // adapters
    private TermsAdapter mTermsAdapter = null;
    /**
     * Holds the term id sent to the backend and used as the key for stored groups; 0 means no term
     * has been chosen yet.
     */
    private int mCurrentTermId = 0;// represent the (rok rozkładu / semestr zimowy,letntni)

    /**
     * Term whose groups were last put on screen; it starts at 0, so a call with term 0 before any
     * load is skipped as well.
     */
    private int mLastTermLoadded = 0; // for cerytain decisions on rotation event


    private ListViewAdapter mListViewAdapter = null;

    /**
     * Set by the first connectivity message and never reset, so onCreate and every later term
     * change show at most one such message per activity instance.
     */
    private boolean internetConnectionErrorOccurs = false;


    /**
     * Handles the reply to get_pracownik_tok: it syncs the stored terms with the server list,
     * picks a current term and starts loading that term's groups.
     */
    private Backend.Callback termsCallback = new Backend.Callback() {

        @Override
        public void run(int requestId, JSONObject response) {
            // The indicator is hidden before the id check, so even a stale reply turns it off.
            mActivityIndicator.setVisibility(View.GONE);

            if (mTeachersTermsRequestId == requestId) {

                try {

                    // A JSONException while reading Status is only printed, and processing goes on
                    // to the term array.
                    if (!response.isNull("Status")) {

                        if (response.getString("Status").equals("httperror")) {

                            Utils.report(TeacherAssessmentsActivity.this,
                                    getString(R.string.SERVER_NOT_RESPONDING));
                            return;
                        }

                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                }

                if (!response.isNull("pracownik_tok")) {

                    try {
                        // save specific json for automated update
                        Preferences.setJSONDatabaseKey("pracownik_tok", response.getJSONArray("pracownik_tok"));

                        // Entries are re-added below in server order, and that order sets the
                        // spinner positions.
                        mTeacherTermList.clear();

                        JSONArray jTermsArray = response.getJSONArray("pracownik_tok");
                        TeacherTerm term;
                        String termIds = "";
                        boolean foundActual = false;

                        for (int i = 0; i < jTermsArray.length(); i++) {

                            JSONObject jTerm = jTermsArray.getJSONObject(i);

                            term = new TeacherTerm(jTerm);

                            if (i == 0) {

                                // The ids are quoted and comma-joined for the SQL IN lists below;
                                // for example, ids 10 and 11 give "'10', '11'".
                                termIds += "'" + String.valueOf(term.getTermId()) + "'";

                            } else {

                                termIds += ", '" + String.valueOf(term.getTermId()) + "'";
                            }

                            // check in terms and replace if found
                            TeacherTerm old = SQLUtils.getTeacherTerm(TeacherAssessmentsActivity.this, term.getTermId());

                            if (old != null) {

                                // The server values are copied onto the stored object, and that
                                // object is saved instead of the new one, so the existing row is
                                // updated rather than duplicated.
                                old.copyFrom(term);
                                term = old;
                            }


                            Globals.getSQLiteHandler(TeacherAssessmentsActivity.this, TeacherTerm.class).save(term);

                            mTeacherTermList.add(term);

                            if (term.getTermId() == mCurrentTermId) {

                                foundActual = true;
                            }

                        }


                        // An empty term array leaves termIds empty, so stored terms, groups and
                        // assessments are kept rather than wiped.
                        if (!termIds.equals("")) {

                            // check terms to erase not matched

                            List<Object> terms = Globals.getSQLiteHandler(TeacherAssessmentsActivity.this,
                                                        TeacherTerm.class).load("TermId NOT IN ( " + termIds +" )  ", null, null, null, null);

                            // Groups and assessments of each vanished term are deleted before the
                            // term rows themselves, because the term rows are what this query
                            // finds.
                            for (int j = 0; j < terms.size(); j++) {

                                TeacherTerm removedTerm = (TeacherTerm) terms.get(j);

                                Globals.getSQLiteHandler(TeacherAssessmentsActivity.this,
                                                            TeacherGroup.class).delete("TermId = ? ", new String[]{String.valueOf(removedTerm.getTermId())});

                                Globals.getSQLiteHandler(TeacherAssessmentsActivity.this,
                                                            TeacherAssessment.class).delete("TermId = ? ", new String[]{String.valueOf(removedTerm.getTermId())});

                            }

                            Globals.getSQLiteHandler(TeacherAssessmentsActivity.this,
                                    TeacherTerm.class).delete("TermId NOT IN ( " + termIds +" )  ", null);

                        }

                        if (mTeacherTermList.size() > 0) {

                            // If the previous term is missing from the new list, or none was set,
                            // the last entry becomes current. For example, with three terms and an
                            // old id not among them, position 2 is selected.
                            if ((mCurrentTermId == 0) || (!foundActual)) {

                                term = mTeacherTermList.get(mTeacherTermList.size() - 1);
                                mCurrentTermId = term.getTermId();

                                mTermsSpinner.setSelection(mTeacherTermList.size() - 1);
                            }

                            // This does nothing when the same term's groups were already loaded,
                            // so a repeated terms reply triggers no second groups request.
                            reloadTeachersGroups(mCurrentTermId);
                        }

                        mTermsAdapter.notifyDataSetChanged();


                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                }
            }
        }
    };


    /**
     * Builds the views, shows stored terms at once, then asks the server for terms if the update
     * settings and connectivity allow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // #################### INFLATE VIEW AND SET TITLE ################################//
        setContentView(R.layout.teacher_assessments);
        // #################### INIT ACTIONBAR ############################################//

        ViewGroup customNav = (ViewGroup)findViewById(R.id.header);
        TextView title = (TextView) customNav.findViewById(R.id.pageTitle);
        // The page title is set on a TextView inside the custom header view, not on the action bar
        // title.
        title.setText(getString(R.string.TEACHER_ASSESSMENT_TITLE_GROUPS));

        // #################### ENABLE HOME TRANSITION BUTTON #############################//
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // #################### INIT COMPONENTS AND COMPONENT VARS#########################//

        mTeacherGroupList = new ArrayList<TeacherGroup>();
        mTeacherTermList = new ArrayList<TeacherTerm>();

        mTermsSpinner = (Spinner)findViewById(R.id.spinnerTerms);
        mTermsAdapter = new TermsAdapter();
        mTermsSpinner.setAdapter(mTermsAdapter);


        // Android also calls this for the spinner's initial selection and after setSelection, so
        // choosing a term in code reaches reloadTeachersGroups through here too.
        mTermsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes mTeacherTermList, which is the list the spinner adapter
                // shows.
                mCurrentTermId = mTeacherTermList.get(position).getTermId();
                reloadTeachersGroups(mCurrentTermId);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        mAssessmentsListView = (ListView)findViewById(R.id.assessmentsListView);
        mListViewAdapter = new ListViewAdapter();
        mAssessmentsListView.setAdapter(mListViewAdapter);

        mAssessmentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(TeacherAssessmentsActivity.this,
                        TeacherGroupAssessmentsActivity.class);

                // The extras carry the group's term, group, subject and class ids, so the next
                // screen can find that group's assessments.
                TeacherGroup tgroup = mTeacherGroupList.get(position);

                intent.putExtra("TERM_ID", tgroup.getTermId());
                intent.putExtra("GRUPA_ID", tgroup.getGroupId());
                intent.putExtra("SPRZEDMIOT_ID", tgroup.getSPrzedmiotId());
                intent.putExtra("ZAJECIA_ID",tgroup.getZajeciaId());

                startActivity(intent);
                // Passing zeros for both animations switches screens with no transition.
                overridePendingTransition(0,0);

            }

        });

        mNoData = (TextView)findViewById(R.id.textViewNoData);


        // check terms
        mTeacherTermList = SQLUtils.getAllTeacherTerms(TeacherAssessmentsActivity.this);

        if (mTeacherTermList.size() > 0) {

            // no actual specified on rotation, get actual
            if ( (mCurrentTermId == 0) && (Utils.isOnline(TeacherAssessmentsActivity.this)) ) {

                // With the device online the last stored term is made current. The spinner then
                // reports that position, and its groups load through the selection listener.
                mCurrentTermId = mTeacherTermList.get(mTeacherTermList.size()-1).getTermId();

                mTermsSpinner.setSelection(mTeacherTermList.size()-1);
            }

            mTermsAdapter.notifyDataSetChanged();

        } else {

            // The no-data message is shown only when neither an assessment update nor auto-update
            // will fetch data.
            if (!Preferences.getUpdateAssessmentStatus() && !Preferences.isAutoupdateOn()) {

                Utils.report(TeacherAssessmentsActivity.this,
                                getString(R.string.NO_DATA_TITLE),
                                    getString(R.string.NO_DATA_MESSAGE));

                mCurrentTermId = 0;

            }
        }



        // ##################### CHECK IF UPDATE FROM SETTINGS #######################

        if (Preferences.isAutoupdateOn()) {

            // Wifi restrictions case

            if (Preferences.getWiFiREstrictions() && !Utils.isWiFiEnabled(TeacherAssessmentsActivity.this)) {

                // cache mode stays silent
                if (Preferences.isCacheMode()) {

                    // In cache mode the missing connection is ignored and no request is sent; the
                    // return is harmless because this is the last step of onCreate.
                    return;
                }

                if (!internetConnectionErrorOccurs) {

                    internetConnectionErrorOccurs = true;
                    // show message
                    Utils.reportNoInternetConnection(TeacherAssessmentsActivity.this,
                            getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS),
                            getString(R.string.AUTOUPDATE_WIFI_HELP));
                }

            } else if (!Utils.isOnline(TeacherAssessmentsActivity.this)) {

                // cache mode stays silent
                if (Preferences.isCacheMode()) { return; }

                if (!internetConnectionErrorOccurs) {

                    internetConnectionErrorOccurs = true;

                    // show message
                    Utils.reportNoInternetConnection(TeacherAssessmentsActivity.this,
                            getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS),
                            getString(R.string.AUTOUPDATE_WIFI_CONNECTION_HELP));
                }

            } else if (!Preferences.isCacheMode()) {

                try {

                    JSONObject json = new JSONObject();

                    json.put("get_pracownik_tok", true);

                    // Only the newest id is kept, so the reply to an earlier terms request is
                    // ignored.
                    mTeachersTermsRequestId = Globals.getBackend().invokerRequest(json, termsCallback);
                    mActivityIndicator.setVisibility(View.VISIBLE);

                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Saves the chosen term so that a recreated activity, for example after rotation, can keep it.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstance) {

        super.onSaveInstanceState(savedInstance);
        // in case of rotation save current term Id (as equal to current selection)

        savedInstance.putInt("CURRENT_TERM_ID", mCurrentTermId);

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstance) {

        super.onRestoreInstanceState(savedInstance);

        // getInt gives 0 when the key is absent, and 0 is the "no term chosen" value.
        mCurrentTermId = savedInstance.getInt("CURRENT_TERM_ID");

    }


    /**
     * Handles the reply to get_grupy_prac for the current term, stores the groups through the term
     * and shows the stored result.
     */
    private Backend.Callback groupsCallback = new Backend.Callback() {

        @Override
        public void run(int requestId, JSONObject response) {

            // As in termsCallback, the indicator is hidden even for a reply that is ignored.
            mActivityIndicator.setVisibility(View.GONE);

            if (mTeachersGroupsRequestId == requestId) {

                try {

                    if (!response.isNull("Status")) {

                        if (response.getString("Status").equals("httperror")) {

                            Utils.report(TeacherAssessmentsActivity.this,
                                    getString(R.string.SERVER_NOT_RESPONDING));
                            return;
                        }

                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                }


                if (!response.isNull("grupy_prac")) {

                    try {

                        // The reply is tied to the term in mCurrentTermId at arrival time, which
                        // matches the request because changing the term resets
                        // mTeachersGroupsRequestId.
                        TeacherTerm term = SQLUtils.getTeacherTerm(TeacherAssessmentsActivity.this, mCurrentTermId);

                        // The groups are written through the term object, and the list is then
                        // read back from the store rather than from the JSON, so the screen shows
                        // exactly what was saved.
                        term.registerGroups(TeacherAssessmentsActivity.this, response);

                        List<TeacherGroup> groups = SQLUtils.getAllTeacherGroups(TeacherAssessmentsActivity.this, mCurrentTermId);
                        updateTeacherGroups(groups);



                    } catch (Exception e) {

                        // Any failure while storing or reading groups is only printed, and the
                        // list stays as it was.
                        e.printStackTrace();
                    }

                }

            }

        }

    };




    /**
     * Shows stored groups for the given term at once, then asks the server for that term's groups
     * when the update settings and connectivity allow it.
     */
    private void reloadTeachersGroups (int selected) {

        // skip when this term is already loaded
        if (mLastTermLoadded == selected) {

            // Without this guard, a term reply and a spinner callback for the same term would each
            // send their own groups request.
            return;
        }

        mLastTermLoadded = selected;
        // A groups reply still pending for the term shown before no longer matches.
        mTeachersGroupsRequestId = 0;

        // Stored groups are shown before any network work, so the list is filled even when offline
        // or in cache mode.
        List<TeacherGroup> groups = SQLUtils.getAllTeacherGroups(TeacherAssessmentsActivity.this, selected);

        // The chosen term's stored groups replace the list; with none the list is emptied until a
        // server answer fills it.
        updateTeacherGroups(groups);
        if (groups.size() == 0) {

            // The same no-data condition as in onCreate, checked here for the newly chosen term.
            if (!Preferences.getUpdateAssessmentStatus() && !Preferences.isAutoupdateOn()) {

                Utils.report(TeacherAssessmentsActivity.this,
                        getString(R.string.NO_DATA_TITLE),
                        getString(R.string.NO_DATA_MESSAGE));
            }
        }


        // ##################### CHECK IF UPDATE FROM SETTINGS #######################

        if (Preferences.isAutoupdateOn()) {


            // Wifi restrictions case

            if (Preferences.getWiFiREstrictions() && !Utils.isWiFiEnabled(TeacherAssessmentsActivity.this)) {

                // cache mode stays silent
                if (Preferences.isCacheMode()) {

                    // Cache mode ends the method silently, leaving only the stored groups on
                    // screen.
                    return;
                }

                if (!internetConnectionErrorOccurs) {

                    internetConnectionErrorOccurs = true;
                    // show message
                    Utils.reportNoInternetConnection(TeacherAssessmentsActivity.this,
                                                        getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS),
                                                         getString(R.string.AUTOUPDATE_WIFI_HELP));
                }

            } else if (!Utils.isOnline(TeacherAssessmentsActivity.this)) {

                // cache mode stays silent
                if (Preferences.isCacheMode()) { return; }

                if (!internetConnectionErrorOccurs) {

                    internetConnectionErrorOccurs = true;

                    // show message
                    Utils.reportNoInternetConnection(TeacherAssessmentsActivity.this,
                                                        getString(R.string.AUTOUPDATE_WIFI_PTERMISSIONS),
                                                         getString(R.string.AUTOUPDATE_WIFI_CONNECTION_HELP));
                }

            } else if (!Preferences.isCacheMode()) {

                try {

                    JSONObject request = new JSONObject();

                    // bit 0x8000 of the term id marks the summer semester, the rest is the year
                    boolean summerSemester = (selected & 0x8000) > 0;
                    // For example, a selected value of 0x8000 + 2015 sends rok 2015 with letni
                    // true, while a plain 2015 sends rok 2015 with letni false.
                    request.put("rok", selected & ~0x8000);
                    request.put("letni", summerSemester);
                    request.put("lang", Preferences.getLanguage());

                    JSONObject json = new JSONObject();

                    json.put("get_grupy_prac", request);

                    // The new id replaces the 0 set above, so only this request's reply is
                    // processed.
                    mTeachersGroupsRequestId = Globals.getBackend().invokerRequest(json, groupsCallback);

                    mActivityIndicator.setVisibility(View.VISIBLE);

                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows a non-empty list by taking over the caller's list object; an empty list clears the
     * current list in place and shows the no-data label.
     */
    private void updateTeacherGroups (List<TeacherGroup> list) {

        if (list.size() > 0) {

            mNoData.setVisibility(View.GONE);
            mTeacherGroupList = list;
            mListViewAdapter.notifyDataSetChanged();

        } else {

            // The list is cleared and not reassigned, so the adapter keeps reading the same
            // object.
            mNoData.setVisibility(View.VISIBLE);
            mTeacherGroupList.clear();
            mListViewAdapter.notifyDataSetChanged();
        }

    }


    /**
     * define adapter classes
     *
     **/

    private class ListViewAdapter extends BaseAdapter {

        /**
         * Taken once from the activity's system services and reused for every row.
         */
        private LayoutInflater mInflater = null;


        public ListViewAdapter() {

            mInflater = (LayoutInflater) TeacherAssessmentsActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {

            return mTeacherGroupList.size();
        }

        @Override
        public TeacherGroup getItem(int position) {

            return mTeacherGroupList.get(position);
        }

        @Override
        public long getItemId(int position) {

            // The position is used as the id, so ids are not stable across reloads; only the click
            // handler's position lookup relies on them.
            return position;
        }

        /**
         * Reuses a recycled row and its ViewHolder when one is given; otherwise it inflates a new
         * row and stores the holder in the view's tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TeacherGroup att = getItem(position);
            ViewHolder holder;

            if (convertView == null) {

                // Inflating with the parent and false applies the parent's layout params without
                // attaching the row, which the ListView does itself.
                convertView = mInflater.inflate(R.layout.teacher_assessments_list_item, parent, false);
                holder = new ViewHolder();

                // init
                holder.TextViewSubject = (TextView)convertView.findViewById(R.id.TextViewSubject);
                holder.TextViewForm = (TextView)convertView.findViewById(R.id.TextViewForm);
                holder.TextViewDirecion = (TextView)convertView.findViewById(R.id.TextViewDirection);
                holder.TextViewType = (TextView)convertView.findViewById(R.id.TextViewType);
                holder.TextViewSemestrNumber = (TextView)convertView.findViewById(R.id.TextViewSemNumber);
                holder.TextViewGroup = (TextView)convertView.findViewById(R.id.TextViewGroup);

                convertView.setTag(holder);

            } else {

                holder = (ViewHolder) convertView.getTag();
            }


            holder.TextViewSubject.setText(att.getSubject());
            // The form is wrapped in square brackets, for example "[W]" for a form value of "W".
            holder.TextViewForm.setText("["+att.getForm()+"]");

            holder.TextViewDirecion.setText(att.getDirection());
            holder.TextViewType.setText(att.getType());

            holder.TextViewSemestrNumber.setText("Nr. sem.:" + att.getSemesterNumber());
            holder.TextViewGroup.setText(att.getGroupName());


            // Backgrounds alternate by position: rows 0, 2, 4 get the even selector and rows 1, 3,
            // 5 the odd one. Both branches set it, so recycled rows never keep a stale background.
            if ((position % 2) == 0) {

                convertView.setBackgroundResource(R.drawable.list_even_selector);

            } else {

                convertView.setBackgroundResource(R.drawable.list_odd_selector);
            }

            return convertView;
        }

        /**
         * Caches the row's text views so that findViewById runs only when a row is first inflated.
         */
        private class ViewHolder {

            TextView TextViewSubject;
            TextView TextViewForm;
            TextView TextViewDirecion;
            TextView TextViewType;
            TextView TextViewSemestrNumber;
            TextView TextViewGroup;
        }
    }


    /**
     * Supplies the terms spinner from mTeacherTermList, labelling each entry with its year and
     * semester type name.
     */
    private class TermsAdapter extends BaseAdapter {

        /**
         * Reassigned in every getView and getDropDownView call, so it only ever refers to the view
         * being filled at that moment.
         */
        private TextView text;
        private LayoutInflater mInflator;


        public TermsAdapter() {

            mInflator = (LayoutInflater) TeacherAssessmentsActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);


        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            View view = convertView;

            if (view == null) {


                // A null parent means the spinner item gets no layout params from the spinner at
                // inflation.
                view = mInflator.inflate(R.layout.spinner_item, null);

            }

            TeacherTerm term = getItem(position);

            text = (TextView)view.findViewById(R.id.spinnerText);
            // The closed spinner and the dropdown build the same "year - semester type" label, so
            // both show the same text for each term.
            text.setText(term.getYear() + " - " + term.getNameOfSemesterType());

            return view;
        }

        @Override
        public TeacherTerm getItem(int position) {

            return mTeacherTermList.get(position);

        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public int getCount() {

            return mTeacherTermList.size();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            View view = convertView;

            if (view == null) {


                view = mInflator.inflate(android.R.layout.simple_spinner_dropdown_item , null);
                // The 10-pixel padding is set only when a dropdown row is first inflated; recycled
                // rows already have it.
                view.setPadding(10, 10, 10, 10);

            }

            TeacherTerm term = getItem(position);
            // android.R.id.text1 is the text view inside the platform simple_spinner_dropdown_item
            // layout used above.
            text = (TextView)view.findViewById(android.R.id.text1);
            text.setText(term.getYear() + " - " + term.getNameOfSemesterType());

            return view;
        }

    }




}
