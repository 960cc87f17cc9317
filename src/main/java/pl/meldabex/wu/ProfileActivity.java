/*
 * Lists the student's personal data from Globals as label and value rows in a ListView, using an
 * inner ArrayAdapter over ProfileInfoElement. Each row's label comes from a string resource and
 * its value from a StudentPersonalData getter. When Globals has no data, the list gets no adapter
 * and stays empty. The address uses the preformatted value when there is one and is otherwise put
 * together from its parts.
 */
package pl.meldabex.wu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.meldabex.wu.entities.StudentPersonalData;
import pl.meldabex.wu.model.ProfileInfoElement;
import pl.meldabex.wu.singletons.Globals;

public class ProfileActivity extends BaseActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);

        // Set the header title
        ViewGroup headerView = (ViewGroup) findViewById(R.id.header);
        TextView textViewHeaderTittle = (TextView) headerView.findViewById(R.id.pageTitle);
        textViewHeaderTittle.setText(getString(R.string.PROFILE_TITLE));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    	StudentPersonalData studentData = Globals.getStudentPersonalData();
    	
    	// Without personal data no adapter is set, so the list stays empty.
    	if (studentData != null)
    	{
    		List<ProfileInfoElement> studentPersonalData = new ArrayList<ProfileInfoElement>();
    		studentPersonalData.add(new ProfileInfoElement(getResources().getText(R.string.PROFILE_NAME).toString(), studentData.getName() + " " + studentData.getSurname()));
    		studentPersonalData.add(new ProfileInfoElement(getResources().getText(R.string.PROFILE_ALBUM).toString(), studentData.getAlbumNumber()));
    		// Both emails are joined by a space, so an empty second email leaves a trailing space.
    		studentPersonalData.add(new ProfileInfoElement(getResources().getText(R.string.PROFILE_MAIL).toString(), studentData.getEmail() + " " + studentData.getEmail2()));
    		studentPersonalData.add(new ProfileInfoElement(getResources().getText(R.string.PROFILE_FACULTY).toString(), studentData.getFacultyName()));
    		studentPersonalData.add(new ProfileInfoElement(getResources().getText(R.string.PROFILE_COURSE).toString(), studentData.getFieldOfStudyName()));
    		studentPersonalData.add(new ProfileInfoElement(getResources().getText(R.string.PROFILE_HOME_PHONE).toString(), studentData.getHomePhoneNumber()));
    		studentPersonalData.add(new ProfileInfoElement(getResources().getText(R.string.PROFILE_MOBILE_PHONE).toString(), studentData.getMobilePhoneNumber()));

            String addressFormatted = studentData.getAddressFormatted();
            // Built from parts only when no preformatted address exists. Example: street "Long",
            // house "5", flat "3", postal code "00-001", city "Town" gives "Long 5/3, 00-001
            // Town"; with no flat number it gives "Long 5, 00-001 Town".
            if (addressFormatted.equals("")) {
                if (!studentData.getStreet().equals("")) {
                    addressFormatted += studentData.getStreet() + " ";
                }
                if (!studentData.getHouseNumber().equals("")) {
                    addressFormatted += studentData.getHouseNumber();
                }
                // The slash goes in only when both the house and flat numbers are present.
                if (!studentData.getHouseNumber().equals("") && !studentData.getFlatNumber().equals("")) {
                    addressFormatted += "/";
                }
                // The comma closes the street part after the flat number if there is one,
                // otherwise after the house number; with neither, no comma is added.
                if (!studentData.getFlatNumber().equals("")) {
                    addressFormatted += studentData.getFlatNumber() + ", ";
                } else if (!studentData.getHouseNumber().equals("")) {
                    addressFormatted += ", ";
                }
                addressFormatted += studentData.getPostalCode() + " ";
                addressFormatted += studentData.getCity();
            }

    		studentPersonalData.add(new ProfileInfoElement(getResources().getText(R.string.PROFILE_ADDRESS).toString(), addressFormatted));

    		ProfileAttrListAdapter adapter = new ProfileAttrListAdapter(studentPersonalData);
    		
            ListView profileAttrListView = (ListView) findViewById(R.id.listOfStudentsAttr);
            profileAttrListView.setAdapter(adapter);
    	}
    }
    
    /**
     * Inner class, so it uses the activity as its context and the activity's inflater service.
     */
    private class ProfileAttrListAdapter extends ArrayAdapter<ProfileInfoElement>
    {

        public ProfileAttrListAdapter(List<ProfileInfoElement> listOfProfileAttr)
        {
            super(ProfileActivity.this, R.layout.profile2_list_item, listOfProfileAttr);
        }

        /**
         * Reuses the recycled row when one is given and inflates the row layout only when
         * convertView is null.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            if (view == null)
            {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.profile2_list_item, parent, false);
            }

			TextView profileAttrNameTextView = (TextView) view.findViewById(R.id.ProfileAttrName);
			TextView profileAttrValueTextView = (TextView) view.findViewById(R.id.ProfAttrValue);

            ProfileInfoElement profileAttrRecord = getItem(position);

            // A null item leaves a recycled row showing its previous text.
            if (profileAttrRecord != null)
            {
                profileAttrNameTextView.setText(profileAttrRecord.Name);
                profileAttrValueTextView.setText(profileAttrRecord.Value);
            }

            return view;
        }
    }
}
