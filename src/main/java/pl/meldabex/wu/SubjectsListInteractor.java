/*
 * Asks the backend for the subject list and hands the parsed Subject objects to a callback
 * supplied by the caller. reloadSubjectsList sends the request only when online and remembers the
 * returned request id; subjectsCallback ignores any reply carrying a different id, so only the
 * latest request is answered. The callback is held weakly, so a caller that has been
 * garbage-collected receives nothing.
 */
package pl.meldabex.wu;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.meldabex.wu.backend.Backend;
import pl.meldabex.wu.data.entities.Subject;
import pl.meldabex.wu.singletons.Globals;
import pl.meldabex.wu.singletons.Utils;

class SubjectsListInteractor {
    private int mSubjectsRequestId = 0;

    private Backend.Callback subjectsCallback = new Backend.Callback() {
        @Override
        public void run(int requestId, JSONObject response) {
            if (mSubjectsRequestId==requestId) {
                try {
                    // An httperror status stops processing; a Status that fails to parse is only
                    // logged, and parsing of the subjects continues.
                    if(!response.isNull("Status")) {
                        String status = response.getString("Status");
                        if(status.equals("httperror")) {
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(!response.isNull("wybor_przedmiotow")) {
                    try {
                        List<Subject> subjects = new ArrayList<>();
                        JSONArray subjectsJSON = response.getJSONArray("wybor_przedmiotow");
                        JSONObject subjectObject;

                        // One malformed entry throws out of the loop, so no list at all is
                        // delivered for that reply rather than a partial one.
                        for(int i = 0; i < subjectsJSON.length(); i++) {
                            subjectObject = subjectsJSON.getJSONObject(i);
                            subjects.add(new Subject(subjectObject));
                        }

                        SubjectListLoadCallback callback = callbackWeakRef.get();
                        if(callback != null) {
                            callback.onSubjectLoaded(subjects);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    };

    /**
     * Weak so this interactor does not keep the callback's owner alive; get() returns null once it
     * has been collected.
     */
    private WeakReference<SubjectListLoadCallback> callbackWeakRef;

    SubjectsListInteractor(SubjectListLoadCallback callback) {
        callbackWeakRef = new WeakReference<>(callback);
    }

    void reloadSubjectsList(Activity activity) {
        // only run when online
        if (!Utils.isOnline(activity)) {
            return;
        }

        try {
            JSONObject parametersJSON = new JSONObject();
            parametersJSON.put("get_wybor_przedmiotow", false);
            // Overwriting the id here makes replies to any still-pending earlier request fail the
            // id check in subjectsCallback.
            mSubjectsRequestId = Globals.getBackend().invokerRequest(parametersJSON, subjectsCallback);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    interface SubjectListLoadCallback {
        public void onSubjectLoaded(List<Subject> subjects);
    }
}
