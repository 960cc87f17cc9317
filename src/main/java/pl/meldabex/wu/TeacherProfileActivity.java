/*
 * Shows the teacher's profile as a list of six label–value rows built from
 * Globals.getTeacherPersonalData(): name, institute, email, business phone, mobile phone and
 * correspondence address. When that data is null, no adapter is set and the list stays empty.
 * ProfileAttrListAdapter inflates one profile2_list_item per row and fills in its two text views.
 */
package pl.meldabex.wu;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.meldabex.wu.entities.TeacherPersonalData;
import pl.meldabex.wu.model.ProfileInfoElement;
import pl.meldabex.wu.singletons.Globals;

public class TeacherProfileActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.teacher_profile);

		// initialize the titlebar
		ViewGroup titleBar = (ViewGroup) findViewById(R.id.header);
		TextView pageTitle = (TextView) titleBar.findViewById(R.id.pageTitle);
		pageTitle.setText(getString(R.string.PROFILE_TITLE));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		TeacherPersonalData personalData = Globals.getTeacherPersonalData();

		if (personalData != null) {
			ArrayList<ProfileInfoElement> profileInfo = new ArrayList<ProfileInfoElement>();
			// Each label is a string resource and each value comes from personalData, in the order
			// the rows appear.
			profileInfo.add(new ProfileInfoElement(getResources().getText(R.string.PROFILE_NAME).toString(), personalData.getTitleBarText()));
			profileInfo.add(new ProfileInfoElement(getResources().getText(R.string.PROFILE_INSTITUTE).toString(), personalData.getInstitute()));
			profileInfo.add(new ProfileInfoElement(getResources().getText(R.string.PROFILE_MAIL).toString(), personalData.getEmail()));
			profileInfo.add(new ProfileInfoElement(getResources().getText(R.string.PROFILE_BUSSINESS_PHONE).toString(), personalData.getBussinessPhoneNumber()));
			profileInfo.add(new ProfileInfoElement(getResources().getText(R.string.PROFILE_MOBILE_PHONE).toString(), personalData.getMobilePhoneNumber()));
			profileInfo.add(new ProfileInfoElement(getResources().getText(R.string.PROFILE_ADDRESS).toString(), personalData.getAddressForCorrespondence()));

			ProfileAttrListAdapter adapter = new ProfileAttrListAdapter(profileInfo);
			ListView listOfTeachersattr = (ListView)findViewById(R.id.listOfTeachersAttr);
			listOfTeachersattr.setAdapter(adapter);
		}
	}

	/**
	 * An ArrayAdapter over the list built in onCreate; the base class keeps that list and getItem
	 * reads from it.
	 */
	private class ProfileAttrListAdapter extends ArrayAdapter<ProfileInfoElement> {
		public ProfileAttrListAdapter(List<ProfileInfoElement> objects) {
			super(TeacherProfileActivity.this, R.layout.profile2_list_item, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// sprawdzenie czy jest już obiekt

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.profile2_list_item, parent, false);
			}

			TextView textViewProfAttrName = (TextView) convertView.findViewById(R.id.ProfileAttrName);
			TextView textViewProfAttrValue = (TextView) convertView.findViewById(R.id.ProfAttrValue);
			ProfileInfoElement profileInfoElement = getItem(position);

			// A null element leaves the recycled row showing its earlier texts.
			if (profileInfoElement != null) {
				textViewProfAttrName.setText(profileInfoElement.Name);
				textViewProfAttrValue.setText(profileInfoElement.Value);
			}
			return convertView;
		}
	}
}
