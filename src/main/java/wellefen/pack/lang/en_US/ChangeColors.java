/*
 * Lists three color settings and, when one is tapped, opens a color picker dialog for it through
 * DictionaryBase.newColorPickerDialog. The dialog gets the caption, the list and a category number
 * from 1 to 3. The action bar's up button closes the screen.
 */
package wellefen.pack.lang.en_US;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

public class ChangeColors extends FragmentActivity implements AdapterView.OnItemClickListener{

	/**
	 * Configura a lista de opções de cores, o evento de clique
	 * e a ActionBar para quem suporta esse recurso.
	 */
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_colors_main_list_frag);
		
		// getActionBar only exists from Honeycomb on, and it can still return null when the theme
		// has no action bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			if (actionBar != null){
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}

		int layout;
		// The activated row layout can show the selected state but needs Honeycomb, so older
		// versions use the plain row.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			layout = android.R.layout.simple_list_item_activated_1;
		else
			layout = android.R.layout.simple_list_item_1;

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, layout);
		adapter.add(getString(R.string.analog_marker_colors_caption));
		adapter.add(getString(R.string.compass_colors_caption));
		adapter.add(getString(R.string.single_compass_colors_caption));

		ListView lv = findViewById(R.id.change_colors_themesSelectionList);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
	}

	/**
	 * Abre o seletor de cores correspondente ao item clicado.
	 */
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions follow the order of the adapter.add calls, and each category number is the
		// position plus one. Any other position opens nothing.
		if(position == 0)
			DictionaryBase.newColorPickerDialog(R.string.analog_marker_colors_caption, (ListView)parent, 1).show(getSupportFragmentManager(), "colorpicker");
		else if(position == 1)
			DictionaryBase.newColorPickerDialog(R.string.compass_colors_caption, (ListView)parent, 2).show(getSupportFragmentManager(), "colorpicker");
		else if(position == 2)
			DictionaryBase.newColorPickerDialog(R.string.single_compass_colors_caption, (ListView)parent, 3).show(getSupportFragmentManager(), "colorpicker");
	}

	/**
	 * Fecha a tela ao tocar no botão "home" da ActionBar.
	 */
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
			case android.R.id.home:

				// Returning true marks the home tap as handled; every other item goes to the
				// superclass.
				finish();
					return true;

			default:
				return super.onOptionsItemSelected(item);

		}
	}
}
