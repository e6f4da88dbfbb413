/*
 * Shows a message together with the app name and version, and links out to a store listing when no
 * message is supplied. The "message" extra is parsed as HTML; without it a built-in string is used
 * and the store button gets a click handler. Web addresses in the text are made tappable.
 */
package wellefen.pack.lang.en_US;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Display redirect message
 */
public final class Redirect extends AppCompatActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
			EdgeToEdge.enable(this, SystemBarStyle.dark(Color.TRANSPARENT));
		String msg = getIntent().getStringExtra("message");
		// The same nullness of msg decides both the shown text and whether the store button is
		// wired up.
		Spanned dialogMessage = Html.fromHtml(msg == null ?
				getResources().getString(R.string.U) : msg);

		this.setContentView(R.layout.J);
		TextView messageText = findViewById(R.id.E0);
		// Plain web addresses become tappable links.
		messageText.setAutoLinkMask(Linkify.WEB_URLS);
		// The movement method is what lets taps on links and HTML anchors open them.
		messageText.setMovementMethod(LinkMovementMethod.getInstance());
		messageText.setText(TextUtils.concat(getString(R.string.d), "(", DictionaryBase.getVersion(), ")\n\n",
				dialogMessage));

		//show custom button to jump to Play Store
		if(msg == null) {
			ImageButton btPlay = findViewById(R.id.T);
			btPlay.setOnClickListener(v -> {
				// The store app's scheme is tried first; without an app for it the web search page
				// is opened, and if nothing handles either the tap does nothing.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://search?q=pub:ExamplePublisher")));
				} catch(ActivityNotFoundException anfe) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://play.google.com/store/search?q=pub%3AExamplePublisher&c=apps")));
					} catch(ActivityNotFoundException anfe2) {
						//no store app or browser available
					}
				}
			});
		}
	}
}
