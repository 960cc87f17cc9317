/*
 * Stores, for each student, whether each subject is selected, in a private preferences file named
 * after the package. updateSubjects copies the stored flags into Subject objects and saveSubject
 * writes one flag back asynchronously with apply. initialize must run before either, because both
 * use the static mPreferences field.
 */
package pl.meldabex.wu.singletons;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import pl.meldabex.wu.data.entities.Subject;

public class SubjectSelectedPreferences {
    private static SharedPreferences mPreferences;

    public static void initialize(Context context) {
        mPreferences = context.getSharedPreferences(
                getDefaultSharedPreferencesName(context),
                Context.MODE_PRIVATE);
    }

    private static String getDefaultSharedPreferencesName(Context context) {
        // For package "a.b" the file is "a.b_preferences_subjects_list", separate from the default
        // preferences file.
        return context.getPackageName() + "_preferences_subjects_list";
    }

    public static void updateSubjects(List<Subject> subjects, String studentId) {
        for (Subject subject : subjects) {
            String key = subjectStudentKey(subject, studentId);
            // A subject with no stored flag for this student is marked unselected.
            subject.setSelected(mPreferences.getBoolean(key, false));
        }
    }

    public static void saveSubject(Subject subject, String studentId) {
        String key = subjectStudentKey(subject, studentId);
        mPreferences.edit().putBoolean(key, subject.isSelected()).apply();
    }

    private static String subjectStudentKey(Subject subject, String studentId) {
        // The key combines the student id with the hash of "name/form". For student "7" and
        // subject "Math" with form "lecture", the key is "key7_" followed by the hashCode of
        // "Math/lecture".
        return "key" + studentId + "_" + (subject.getSubjectName() + "/" +
                subject.getSubjectForm()).hashCode();
    }

    public static void removeAll() {
        // Clears the selections of every student at once.
        mPreferences.edit().clear().apply();
    }
}
