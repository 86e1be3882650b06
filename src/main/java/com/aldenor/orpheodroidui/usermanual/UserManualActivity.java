package com.aldenor.orpheodroidui.usermanual;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidui.R;

/**
 * Opens the user manual in the HTML screen (the class named by intent_stop_html) with its "title" and
 * "html" extras, then closes. The texts are the translations "user_manual_title" and
 * "user_manual_html" of the application, else the string resources of the same names.
 */
public class UserManualActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TranslationManager translationManager = TranslationManager.getInstance(getApplicationContext());
		try {
			Class<?> classToOpen = Class.forName(getResources().getString(R.string.intent_stop_html));

			Intent intent = new Intent(this, classToOpen);
			intent.putExtra("title", translationManager.getTranslationForDefaultLocale("user_manual_title"));
			intent.putExtra("html", translationManager.getTranslationForDefaultLocale("user_manual_html"));
			startActivity(intent);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		finish();
	}
}
