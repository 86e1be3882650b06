/*
 * Base screen for a quiz stop. onCreate reads the stop's question, its space-separated correct
 * answer indexes and its keycode, sets the title and theme colours, and builds a touch listener
 * that subclasses attach to answer views. A touch on a view whose tag is a correct index records
 * it in the answers map and shows a green overlay. A touch on any other view shows a red overlay
 * that is removed again. After the green overlay, once every correct index has been touched, the
 * answer screen opens and this one finishes. Audio plays through playAudio, resuming at a saved
 * position, and the player is released in onDestroy.
 */
package com.aldenor.orpheodroidui.stop.quizz;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;

import java.util.HashMap;

@SuppressLint("Registered")
public abstract class StopQuizzActivity extends StopActivity {
	protected MediaPlayer mp;
	protected TextView questionTextView;
	/**
	 * Playback position in milliseconds to resume from; -1 means start at the beginning.
	 */
	protected int previousPosition = -1;
	protected boolean isPlaying = true;
	protected String audioFilePath;
	protected String question;
	protected String[] answersIndex;
	/**
	 * Correct answer indexes already touched, each mapped to true.
	 */
	protected HashMap<String, Boolean> answers = new HashMap<>();
	/**
	 * Set while an overlay animation is running so touches during those 1300 ms are ignored.
	 */
	protected boolean checkingAnswer = false;
	protected int colorRightAnswer = Color.GREEN;
	protected int colorWrongAnswer = Color.RED;
	AssetRef refA = null;
	Asset dap = null;
	protected IDataPersistence dataPersistence;
    protected OrpheoActionBar actionBar;
	protected OnTouchListener listenerAnswer;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar = new OrpheoActionBar(this, this, getSupportActionBar());
		actionBar.setTitle(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("app_name_title_bar"));
		actionBar.hideHome();

		dataPersistence = new DataFilesPersistence(this);
		actionBar.setTitle(mStop.getTitle());

		// Theme colours replace the green and red defaults only when the theme defines them.
		if (ThemeManager.getInstance().getProperty("theme_quizz_color_right_answer") != null) {
			// The theme property is an Integer colour, unboxed into the int field.
			colorRightAnswer = ThemeManager.getInstance().getProperty("theme_quizz_color_right_answer");
		}
		if (ThemeManager.getInstance().getProperty("theme_quizz_color_wrong_answer") != null) {
			colorWrongAnswer = ThemeManager.getInstance().getProperty("theme_quizz_color_wrong_answer");
		}

        String keycode = null;
        boolean displayKeycode = false;
        if (mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {
            for (Property property : mStop.getPropertySet().getList()) {
                // RETRIEVE QUESTION TEXT
                if (property.getName().equalsIgnoreCase("quizz_question_text")) {
                    question = property.getProperty();
                }
                // RETRIEVE QUESTION ANSWERS INDEX
                if (property.getName().equalsIgnoreCase("quizz_answers_index")) {
                    // The property is split on whitespace, so "2 4" gives the correct answers "2"
                    // and "4".
                    answersIndex = property.getProperty().split("\\s");
                }

                // RETRIEVE POI CODE FOR TITLE STOP
                if (property.getName().equalsIgnoreCase("keycode") || property.getName().equalsIgnoreCase("poi_keycode"))
                    keycode = property.getProperty();
                if (property.getName().equalsIgnoreCase("poi_display_keycode"))
                    displayKeycode = Boolean.parseBoolean(property.getProperty());

            }
        }

        // The title rules run in order and the last one that applies wins, so a displayed keycode
        // gives "keycode - title" even when only the keycode was set before.
        if (keycode != null && getResources().getBoolean(R.bool.title_use_keycode_instead_of_title))
            actionBar.setTitle(keycode);

        if (keycode != null && getResources().getBoolean(R.bool.title_display_keycode_before_title))
            actionBar.setTitle(keycode + " - " + mStop.getTitle());

        if (keycode != null && displayKeycode)
            actionBar.setTitle(keycode + " - " + mStop.getTitle());


		listenerAnswer = new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Check if actions are not still running
				if (!checkingAnswer) {
					checkingAnswer = true;
					boolean isGoodAnswer = false;
					// A view counts as correct when its tag equals one of the indexes; repeated
					// taps on a correct answer just set the same entry again.
					for (String answerIndex : answersIndex) {
						if (view.getTag().equals(answerIndex)) {
							answers.put(answerIndex, true);
							isGoodAnswer = true;
						}
					}
					if (isGoodAnswer) {
						animateGreen(view);
					} else {
						animateRed(view);
					}
				}
				// Returning false leaves the event unconsumed, so the view's own touch handling
				// still runs.
				return false;
			}

		};
        if (mStop.getAssetRefList() != null) {
        }

	}

	/**
	 * Returns without playing when there is no file path or the activity is already destroyed.
	 */
	protected void playAudio() {
		// Once the screen is gone (onDestroy released the player), no new one is started.
		if (audioFilePath == null || isDestroyed()) {
			return;
		}
		try
		{
			mp = new MediaPlayer();
			mp.setDataSource(audioFilePath);

			mp.prepare();
			// The saved position is applied before start, and isPlaying decides whether playback
			// begins or the player stays prepared but paused.
			if (previousPosition != -1) {
				mp.seekTo(previousPosition);
			}
			if (isPlaying) {
				mp.start();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
	}

	/**
	 * A full-size overlay in the right-answer colour is added to the answer's parent and left in
	 * place; after 1300 ms the answers are checked and touches are accepted again.
	 */
	private void animateGreen(View view) {
		final RelativeLayout layer = new RelativeLayout(this);
		layer.setLayoutParams(new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layer.setBackgroundColor(colorRightAnswer);

		final ViewGroup parent = (ViewGroup) view.getParent();
		parent.addView(layer);

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				checkAllAnswers();
				checkingAnswer = false;
			}
		}, 1300);

	}

	/**
	 * The wrong-answer overlay is removed again after 1300 ms, and touches are accepted again at
	 * the same moment.
	 */
	private void animateRed(final View view) {
		final RelativeLayout layer = new RelativeLayout(this);
		layer.setLayoutParams(new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layer.setBackgroundColor(colorWrongAnswer);
		final ViewGroup parent = (ViewGroup) view.getParent();
		parent.addView(layer);

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				((ViewGroup) view.getParent()).removeView(layer);
				checkingAnswer = false;
			}
		}, 1300);

	}

	/**
	 * Example: with indexes "2" and "4", touching 2 leaves 4 missing, so nothing happens; touching
	 * 4 as well makes both true and opens the answer screen.
	 */
	protected void checkAllAnswers() {
		boolean areAllAnswersGood = true;
		for (String answer : answersIndex) {
			if (answers.get(answer) == null || !answers.get(answer)) {
				areAllAnswersGood = false;
			}
		}
		if (areAllAnswersGood) {
			startAnswerActivity();
		}
	}

	private void startAnswerActivity() {
		// The answer screen gets only the tour and stop ids and looks the data up itself; this
		// quiz screen then finishes.
		Intent intent = new Intent(this, StopQuizzAnswerActivity.class);
		intent.putExtra("tour", mTour.getId());
		intent.putExtra("stop", mStop.getId());
		startActivity(intent);
		finish();
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void finishActivity() {
		finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mp != null) {
			mp.release();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		try {
            if (mp != null) {
                // The position and playing state are stored both in the fields and in the bundle
                // under "PreviousPosition" and "IsPlaying"; failures are only logged.
                previousPosition = mp.getCurrentPosition();
                savedInstanceState.putInt("PreviousPosition", previousPosition);
                savedInstanceState.putBoolean("IsPlaying", mp.isPlaying());
            }
		} catch (Exception e) {
            e.printStackTrace();
		}
	}
}
