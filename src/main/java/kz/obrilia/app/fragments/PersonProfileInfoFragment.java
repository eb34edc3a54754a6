/*
 * Shows one person's profile: the person is loaded from the local database by a server id, and
 * their avatar, names, check-in line and personal fields are written into the views. The order is
 * fixed: onCreate sets mPerson, then onCreateView binds the views and calls fillInfo, which needs
 * both. A PersonProfileFragment set as target fragment can supply the check-in shown. The floating
 * button opens an edit screen when the person is authorized and a chat otherwise. profileChanged
 * and a successful result for request code 1 reload the logged-in person and fill the views again.
 */
package kz.obrilia.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnykov.fab.FloatingActionButton;
import com.squareup.picasso.Picasso;

import java.util.Date;

import kz.obrilia.app.R;
import kz.obrilia.app.activities.PlaceProfileActivity;
import kz.obrilia.app.model.CheckIn;
import kz.obrilia.app.model.Person;

import org.ocpsoft.prettytime.PrettyTime;

public class PersonProfileInfoFragment extends GenericFragment implements View.OnClickListener {
    ImageView imgAvatar;
    TextView tvName;
    TextView tvSurname;
    TextView tvCurrentCheckIn;
    TextView tvBirthday;
    TextView tvMaritalStatus;
    TextView tvGender;
    TextView tvHobby;
    TextView tvAbout;
    FloatingActionButton btnAction;
    /**
     * The person on screen: set in onCreate from the id argument, and replaced by the logged-in
     * person in profileChanged and onActivityResult.
     */
    Person mPerson;


    /**
     * Only the server id goes into the arguments, so onCreate reads the person from the database
     * again each time the fragment is created.
     */
    public static Fragment newInstance(long personServerId) {
        Bundle args = new Bundle();
        args.putLong(Person.KEY_SERVER_ID, personServerId);
        Fragment fragment = new PersonProfileInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The lookup runs only when the id argument is present; otherwise mPerson keeps its
        // current value.
        if (args != null && args.containsKey(Person.KEY_SERVER_ID)) {
            long personServerId = args.getLong(Person.KEY_SERVER_ID);
            mPerson = Person.getByServerId(mDbHelper, personServerId);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_person_info, container, false);
        imgAvatar = (ImageView) view.findViewById(R.id.img_profile_avatar);
        tvName = (TextView) view.findViewById(R.id.tv_person_name);
        tvSurname = (TextView) view.findViewById(R.id.tv_person_surname);
        tvCurrentCheckIn = (TextView) view.findViewById(R.id.tv_current_checkin);
        tvBirthday = (TextView) view.findViewById(R.id.tv_person_birthday);
        tvMaritalStatus = (TextView) view.findViewById(R.id.tv_person_marital_status);
        tvGender = (TextView) view.findViewById(R.id.tv_person_gender);
        tvHobby = (TextView) view.findViewById(R.id.tv_person_hobby);
        tvAbout = (TextView) view.findViewById(R.id.tv_person_about);

        btnAction = (FloatingActionButton) view.findViewById(R.id.fab_profile_info_action);

        // Both views send taps to onClick, which chooses the action by view id.
        tvCurrentCheckIn.setOnClickListener(this);
        btnAction.setOnClickListener(this);
        // fillInfo writes into every view field assigned above, so it must run after the
        // findViewById calls.
        fillInfo();
        setHasOptionsMenu(true);
        return view;
    }

    private void fillInfo() {
        // When the target fragment is a PersonProfileFragment, its person's check-in replaces the
        // one loaded from the database.
        if (getTargetFragment() instanceof PersonProfileFragment) {
            mPerson.setCheckIn(((PersonProfileFragment) getTargetFragment()).mPerson.getCheckIn());
        }
        Picasso.with(getActivity()).load(mPerson.getAvatarUrl()).placeholder(R.drawable.no_avatar).into(imgAvatar);
        tvName.setText(mPerson.getName());
        tvSurname.setText(mPerson.getSurname());

        // fillInfo can run more than once, so clearing the text here stops an earlier check-in
        // from staying on screen.
        if (mPerson.getCheckIn() == null) {
            tvCurrentCheckIn.setText("");
        } else {
            CheckIn checkIn = mPerson.getCheckIn();
            // A status other than these two leaves the previous text in place.
            switch (checkIn.getStatus()) {
                case CheckIn.STATUS_INACTIVE:
                    // The gender picks the female or male pattern. It is filled with the place
                    // title and a relative phrase that PrettyTime builds from the unchecked-at
                    // time, which Date reads as milliseconds since the epoch.
                    String pattern = getString((mPerson.getGender() == Person.GENDER_FEMALE) ? R.string.was_in_female : R.string.was_in_male);
                    tvCurrentCheckIn.setText(String.format(pattern, checkIn.getPlace().getTitle(),
                            new PrettyTime().format(new Date(checkIn.getUncheckedAt()))));
                    break;
                case CheckIn.STATUS_ACTIVE:
                    tvCurrentCheckIn.setText(String.format(getString(R.string.now_in), checkIn.getPlace().getTitle()));
                    break;
            }
        }

        tvMaritalStatus.setText(mPerson.getMaritalStatusText());
        tvGender.setText(mPerson.getGenderText());
        tvHobby.setText(mPerson.getHobby());
        tvAbout.setText(mPerson.getAboutSelf());
        tvBirthday.setText(mPerson.getBirthDateFormatted());
        
        // The icon changes only for an authorized person; for anyone else the layout's own icon
        // stays.
        if (mPerson.isAuthorized()) {
            btnAction.setImageDrawable(getResources().getDrawable(R.drawable.ic_edit_profile));
        }
    }

    /**
     * This always loads the logged-in person, whichever person was shown before.
     */
    public void profileChanged() {
        mPerson = Person.getLoggedInPerson(mDbHelper);
        fillInfo();
    }

    @Override
    public String getToolbarTitle(Context context) {
        return context.getString(R.string.full_profile);
    }

    @Override
    public boolean isShadowEnabled() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On OK for request code 1, the views are refreshed and OK is also set as the host
        // activity's result, so that activity's caller sees the change too.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            mPerson = Person.getLoggedInPerson(mDbHelper);
            fillInfo();
            getActivity().setResult(Activity.RESULT_OK);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //region menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_remove_from_friends:
                showToast("todo...");
                break;
            case R.id.action_add_to_black_list:
                showToast("todo...");
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    //endregion

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab_profile_info_action:
                // Uses the same check as the icon choice in fillInfo: the edit screen for the
                // authorized person, a chat with this person otherwise.
                if (mPerson.isAuthorized()) {
                    addFragment(PersonProfileEditFragment.newInstance());
                } else {
                    addFragment(ChatFragment.newInstance(mDbHelper, mPerson));
                }
                break;
            case R.id.tv_current_checkin:
                // Taps do nothing without a check-in, which matches the empty text fillInfo shows
                // in that case.
                if (mPerson.getCheckIn() != null) {
                    PlaceProfileActivity.start(getActivity(), mPerson.getCheckIn().getPlace());
                }
                break;
        }
    }
}
