/*
 * Hosts an albums grid fragment for one person. start launches this activity for a result with the
 * person's server id as an extra, and onCreate hands all launch extras to the fragment unchanged.
 */
package kz.obrilia.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import kz.obrilia.app.R;
import kz.obrilia.app.fragments.AlbumsGridFragment;
import kz.obrilia.app.interfaces.OnAlbumChangedListener;
import kz.obrilia.app.model.Person;

public class AlbumsGridActivity extends GenericActivity implements
		OnAlbumChangedListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//инициализация первого фрагмента
		if (savedInstanceState == null) {
			// The fragment is added only when there is no saved state; after recreation the
			// fragment manager restores the existing fragment, and adding again would stack a
			// second copy.
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.content_frame,
							AlbumsGridFragment.newInstance(getIntent().getExtras())).commit();
		}
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.activity_with_fragment;
	}

    public static void start(Fragment fragment, Person person, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), AlbumsGridActivity.class);
        intent.putExtra(AlbumsGridFragment.KEY_PERSON_SERVER_ID, person.getServerId());
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
	public void onAlbumChanged() {
	}

	@Override
	public void onAlbumRemoved() {
	}
}
