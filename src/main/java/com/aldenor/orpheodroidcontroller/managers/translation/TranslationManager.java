package com.aldenor.orpheodroidcontroller.managers.translation;

import android.content.Context;

import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.Translation;

import java.util.HashMap;
import java.util.Locale;

/**
 * This manager is used for translations
 */
public class TranslationManager {

    /**
     * The one shared instance keeps the context from the first getInstance call; contexts passed
     * to later calls are ignored.
     */
    private static TranslationManager instance;
    private HashMap<String, HashMap<String, String>> translations = new HashMap<>();
    private Context context;

    private TranslationManager() {
    }

    private TranslationManager(Context context) {
        this.context = context;
    }

    /**
     * Get an instance of the translation manager
     */
    public static TranslationManager getInstance(Context context) {
        if (instance == null) {
            instance = new TranslationManager(context);
        }

        return instance;
    }

    public void init(Application application) {
        // Replaces the whole table, so calling init again drops anything added earlier through
        // addTranslation.
        translations = new HashMap<>();
        if (application != null && application.getApplicationMetadata() != null && application.getApplicationMetadata().getTranslationList() != null) {
            for (Translation translation : application.getApplicationMetadata().getTranslationList()) {
                addTranslation(translation.getLang(), translation.getName(), translation.getValue());
            }
        }
    }

    /**
     * A later text for the same language and key replaces the earlier one.
     */
    public void addTranslation(String lang, String key, String text) {
        if (!translations.containsKey(lang)) {
            translations.put(lang, new HashMap<String, String>());
        }

        translations.get(lang).put(key, text);
    }

    /**
     * This getter returns the text of a translation.
     * If not found we try look into string.xml and returns the translation found here
     * If not found we returns "MISSING TRANSLATION"
     */
    public String getTranslation(String lang, String key) {
        String translation = "";

        //Try to get the translation from the loaded translations
        if (translations.containsKey(lang) && translations.get(lang).containsKey(key)) {
            translation = translations.get(lang).get(key);
            if (translation != null) {
                // Turns the two characters backslash and n from the stored text into a real line
                // break; a stored null is returned as null.
                translation = translation.replace("\\n", "\n");
            }
        } else {
            //Try to get translation from strings.xml
            if (context != null) {
                String pkg = context.getPackageName();
                // The fallback looks up a string resource named like the key and ignores lang, so
                // the device locale picks the resource language.
                int id = context.getResources().getIdentifier(key, "string", pkg);
                if (id >= 0) {
                    try {
                        return context.getResources().getString(id);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return "MISSING TRANSLATION";
                    }
                }
            }
            //Else, we return "MISSING TRANSLATION"
            translation = "MISSING TRANSLATION";
        }


        return translation;
    }

    /**
     * Get the translation for the default locale of the tablet
     */
    public String getTranslationForDefaultLocale(String key) {
        // Only the language code, such as "en" or "fr", so translations must be stored under bare
        // codes and not under "en_US".
        String lang = Locale.getDefault().getLanguage();
        return getTranslation(lang, key);
    }
}
