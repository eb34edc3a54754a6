/*
 * Lets the user pick a country and then a city from two spinners filled from the local database.
 * The city whose id arrives in the arguments is preselected. Choosing a country reloads the city
 * spinner with that country's getNotEmptyCities list. Choosing a city updates mSelectedCity. The
 * confirm menu action returns the chosen city's id to the calling activity and closes it.
 */
package kz.obrilia.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

import kz.obrilia.app.R;
import kz.obrilia.app.model.City;
import kz.obrilia.app.model.Country;

public class SelectCountryAndCityFragment extends GenericFragment
{
	Spinner spinnerCountries, spinnerCities;
	/**
	 * The same key names the incoming argument and the extra in the returned result.
	 */
	public static final String KEY_CITY_ID = "key_city_id";
	/**
	 * Holds the city currently chosen, or null when none is chosen.
	 */
	City mSelectedCity;

	public static SelectCountryAndCityFragment newInstance(Bundle bundle)
	{
		SelectCountryAndCityFragment f = new SelectCountryAndCityFragment();
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();

		if (args != null)
		{
			// A bundle without the key yields 0, and that value is looked up as it is.
			long cityId = args.getLong(KEY_CITY_ID);
			mSelectedCity = City.getById(mDbHelper, cityId);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_select_country_and_city,
				container, false);
		setHasOptionsMenu(true);

		spinnerCountries = (Spinner) v.findViewById(R.id.spinner_countries);
		spinnerCities = (Spinner) v.findViewById(R.id.spinner_cities);
		
		// Fires for every city selection, including the first city a spinner selects by itself
		// after a new adapter is set, so mSelectedCity always follows the visible choice.
		spinnerCities.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
	        {
	            @Override
	            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	            {
	                mSelectedCity = (City) ((ArrayAdapter) parent.getAdapter()).getItem(position);
	            }
	 
	            @Override
	            public void onNothingSelected(AdapterView<?> parent)
	            {
	                
	            }
	        });

		List<Country> countries = Country.getAll(mDbHelper);
		spinnerCountries.setAdapter(new ArrayAdapter<Country>(getActivity(),
				android.R.layout.simple_list_item_1, countries));
		
		spinnerCountries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		        {
		            @Override
		            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		            {
		                Country selectedCountry = (Country) ((ArrayAdapter) parent.getAdapter()).getItem(position);
		                List<City> countryCities = selectedCountry.getNotEmptyCities();
						spinnerCities.setAdapter(new ArrayAdapter<City>(getActivity(),
										android.R.layout.simple_list_item_1, countryCities));
		                // An empty list selects nothing and reports no change, so the city chosen before
		                // is dropped here.
		                if (countryCities.isEmpty())
		                	mSelectedCity = null;
		                
		                // The starting city is preselected only on the first country selection.
		                // Later country changes keep the default first city. If no city matches,
		                // the loop ends on the last index, for example 4 of 5 cities. An empty
		                // list left no city chosen above, so it does not get here.
		                if(isFirstRun && mSelectedCity!=null)
		                {
			                // Starting at -1 and incrementing before each comparison makes a match
			                // on the first city give index 0.
			                int positionOfCity = -1;
			                
			                for(City city : countryCities)
			                {
			                	positionOfCity++;
			                	if(city.getId() == mSelectedCity.getId())
				                {
			                		break;
				                }	
			                }
			                
			                spinnerCities.setSelection(positionOfCity);
		                }
		                
		                isFirstRun = false;
		            }
		 
		            @Override
		            public void onNothingSelected(AdapterView<?> parent)
		            {
		            	
		            }
		        });
		
		
		// The starting city's country is selected by the same index search. When no country
		// matches, the last one is selected.
		if(mSelectedCity!=null)
		{
			int positionOfCountry = -1;
			
			for(Country country : countries)
			{
				positionOfCountry++;
                
                if(country.getId() == mSelectedCity.getCountry().getId())
                {
                	break;
                }	
			}
			
			spinnerCountries.setSelection(positionOfCountry);

		}
		
		

		return v;
	}
	
	/**
	 * True until the country listener has run once. That first run is the only one that restores
	 * the starting city.
	 */
	boolean isFirstRun = true;


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_select_country_and_city, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.action_confirm:
			Intent intent = new Intent();
			// A country without cities leaves no city chosen; the result then carries no id,
			// which the callers read as -1.
			if (mSelectedCity != null)
				intent.putExtra(KEY_CITY_ID, mSelectedCity.getId());
			getActivity().setResult(Activity.RESULT_OK, intent);
			getActivity().finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public String getToolbarTitle(Context context)
	{
		return getActivity().getTitle().toString();
	}

	@Override
	public boolean isShadowEnabled()
	{
		return true;
	}
	
	/**
	 * A callback contract with one method that receives the chosen City.
	 */
	public interface CityChoiceInterface
	{
		public void setCity(City city);
	}
}
