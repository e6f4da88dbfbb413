package wellefen.pack.lang.en_US;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;

import dictionary.DictionaryBase;

public class ThemeDialog extends DialogPreference {
	String currentTheme = DictionaryBase.themeNames[0];
	int selectedIndex = 0;
	
	public ThemeDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Configuração da janela de diálogo utilizada nesta
	 * tela.
	 */
	
	@Override
	protected void onBindDialogView(View view){
		super.onBindDialogView(view);
		
		// Index i in both arrays pairs with DictionaryBase.themeNames[i]. The loop assumes
		// themeNames has at least four entries.
		RadioButton[] rb = new RadioButton[4];
		ImageButton[] ib = new ImageButton[4];
		
		// Criando as instâncias dos rádio botões e dos botões imagéticos
		rb[0] = (RadioButton)view.findViewById(R.id.theme_radioLightBlack);
		rb[1] = (RadioButton)view.findViewById(R.id.theme_radioDarkBlack);
		rb[2] = (RadioButton)view.findViewById(R.id.theme_radioLightBlue);
		rb[3] = (RadioButton)view.findViewById(R.id.theme_radioDarkBlue);
		
		ib[0] = (ImageButton)view.findViewById(R.id.theme_imageViewLightBlack);
		ib[1] = (ImageButton)view.findViewById(R.id.theme_imageViewDarkBlack);
		ib[2] = (ImageButton)view.findViewById(R.id.theme_imageViewLightBlue);
		ib[3] = (ImageButton)view.findViewById(R.id.theme_imageViewDarkBlue);
		
		// Criando uma instância para acessar o shared preferences
		SharedPreferences sp = getSharedPreferences();
		
		// Pegando o tema atual, se não existir, o tema preto é o padrão
		currentTheme = sp.getString("theme", "black");
		
		// Marcando o tema atual e mostrando o seu botão imagético
		for(int i = 0; i < rb.length; i++){
			// If the stored theme matches no name, no radio is checked, no image is shown, and
			// selectedIndex keeps its earlier value.
			if(currentTheme.equals(DictionaryBase.themeNames[i])){
				rb[i].setChecked(true);
				ib[i].setVisibility(View.VISIBLE);
				selectedIndex = i;
			}
			
			// Definindo os eventos de clique do rádio e do botão imagético
			rb[i].setOnClickListener(new ThemeRadioClickListener(this, rb, ib, sp));
			ib[i].setOnClickListener(new ThemeImageClickListener(this, ib));
		}
	}
}
