/*
 * Shows a text-answer quiz for a stop. Up to four proposition texts come from the stop's
 * properties, and their views get the inherited answer touch listener. Before the stop's image is
 * fetched, any question audio asset is downloaded and played. The question text is set when that
 * audio download starts, or at once when there is no audio. The stop's asset download then runs,
 * and each finished question image is decoded on the UI thread into bitmapQuestion and shown by
 * displayImage, which also hides the progress bar.
 */
package com.aldenor.orpheodroidui.stop.quizz;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.Image;

import java.util.HashMap;

public class StopQuizzTextsActivity extends StopQuizzActivity {

	private ImageView questionImageView;
	private TextView textView1, textView2, textView3, textView4;
	/**
	 * Maps the keys "1" to "4" to proposition texts. A key is absent when the stop has no matching
	 * property, and initQuizz uses the key as the tag of that answer view.
	 */
	private HashMap<String, String> texts = new HashMap<String, String>();
	private Bitmap bitmapQuestion = null;
	private ProgressBar pgTI;
	/**
	 * Question audio asset picked in onCreate; null makes downloadAssetAudio go straight to the
	 * stop's asset download.
	 */
	private Asset audio = null;
	private AssetRef ref = null;
	private boolean srcAudioSaved = true;
	private boolean srcSaved = true;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stop_quizz_texts);
		
		questionTextView = (TextView) findViewById(R.id.stop_quizz_texts_question);
		questionImageView = (ImageView) findViewById(R.id.stop_quizz_texts_question_image);
		textView1 = (TextView) findViewById(R.id.stop_quizz_texts_text1);
		textView2 = (TextView) findViewById(R.id.stop_quizz_texts_text2);
		textView3 = (TextView) findViewById(R.id.stop_quizz_texts_text3);
		textView4 = (TextView) findViewById(R.id.stop_quizz_texts_text4);
        pgTI = (ProgressBar) findViewById(R.id.pgTI);
        // Stays visible until displayImage runs, which happens only through initializeBitmap after
        // a question image download.
        pgTI.setVisibility(View.VISIBLE);

		questionTextView.setMovementMethod(new ScrollingMovementMethod());

		if(mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {
			for(Property p : mStop.getPropertySet().getList()) {

				// Names match without regard to case; if a name repeats, the later property
				// replaces the earlier text for that key.
				if(p.getName().equalsIgnoreCase("quizz_proposition_text_1")) {
					texts.put("1", p.getProperty());
				}

				if(p.getName().equalsIgnoreCase("quizz_proposition_text_2")) {
					texts.put("2", p.getProperty());
				}

				if(p.getName().equalsIgnoreCase("quizz_proposition_text_3")) {
					texts.put("3", p.getProperty());
				}

				if(p.getName().equalsIgnoreCase("quizz_proposition_text_4")) {
					texts.put("4", p.getProperty());
				}
			}
		}


        srcSaved = true;
        srcAudioSaved = true;
        audio = null;

		initQuizz();

		if(mStop.getAssetRefList() != null) {

            // This loop variable hides the field ref. Each ref's asset is looked up in the tour,
            // but only a ref whose usage is exactly "quizz_question_audio" is kept; with several,
            // the last one wins.
            for(AssetRef ref : mStop.getAssetRefList() ) {

                Asset assetAudioQuestion = DownloadManager.getInstance().searchTourAssetById(mTour, ref.getId());

                if(ref.getUsage().equals("quizz_question_audio")){
                    audio = assetAudioQuestion;

                }
            }


        }

		// Without an audio ref this shows the question and starts the stop's image download.
		downloadAssetAudio();
	}

    /**
     * Downloads the question audio, then plays it. Only after that does it start the stop's image
     * download, which starts at once when there is no question audio.
     */
    private void downloadAssetAudio() {
        if(audio != null) {

            DownloadManager.getInstance().downloadAsset(this, mTour, audio, mStop.getId(), dataPersistence, new DownloadAssetHandler() {
                @Override
                public void onStartDownload() {
					// String concatenation gives setText a String, so the question appears as the
					// audio download begins.
					questionTextView.setText(""+question);

                    Log.d("SQTA-", "DOWNLOAD Started audio quizz activity");
                }


                @Override
                public void onDownloadedAsset(DownloadAsset downloadAssetProgress) {
                    // The handler can report other assets, so only this stop's question audio goes
                    // on to playback.
                    if (downloadAssetProgress.getAsset().getId().equals(audio.getId()) && downloadAssetProgress.getParentID().equals(mStop.getId())) {
                        Log.d("SQTA-", "Complete audio asset downlaod");

                        // Stores the file path of the first source in the inherited audioFilePath
                        // for playback; it is left unchanged when no source is found.
                        dataPersistence.getSourceByUri(audio.getSourceList().get(0).getUri(), new PersistenceHandler() {
                            @Override
                            public void onSuccessLoadSource(SourceDB source) {
                                if (source != null) {
                                    audioFilePath = source.getFilePath();
                                }
                            }
                        });

                        StopQuizzTextsActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("SQIA- AUDIO-", "Play audio src AUDIO NOT Saved SQIA");

                                    playAudio();

                                downloadStopQuizzAssets();
                            }

                        });

                    }
                }
            });
        } else {
            questionTextView.setText(""+question);
            downloadStopQuizzAssets();
        }

    }

        /**
         * Downloads all of the stop's assets but acts only on those whose parent is this stop and
         * whose usage contains "quizz_question_image". Each of those is passed to initializeBitmap
         * on the UI thread; a cancel is only logged.
         */
        private void downloadStopQuizzAssets() {
                Log.d("SQTA-","srcNOT Saved");
            DownloadManager.getInstance().downloadStopAssets(this, mTour, mStop, dataPersistence, new DownloadAssetHandler() {
                @Override
                public void onStartDownload() {
                    Log.d("SQTA-", "DOWNLOAD Started Stop quizz");
                }


                @Override
                public void onDownloadedAsset(DownloadAsset downloadAssetProgress) {
                    if (downloadAssetProgress.getParentID().equals(mStop.getId())) {
                        // Locals, so that a later download cannot change the asset the posted
                        // Runnable reads.
                        final AssetRef refA = downloadAssetProgress.getAssetRef();
                        final Asset dap = downloadAssetProgress.getAsset();

                        // A substring test, so longer usages that include this text also match;
                        // each match runs initializeBitmap again, and the last decoded image is
                        // the one kept.
                        if(refA.getUsage().contains("quizz_question_image")) {
                            StopQuizzTextsActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    initializeBitmap(dap);
                                }
                            });
                        }

                } else {
                    Log.d("SQTA-","DAP IS NULL");
                }
            }

            @Override
            public void onCancelDownload() {
                Log.d("SQTA-","cancel SQTA download");

            }

        });
    }

	/**
	 * Looks up the stored file for the asset's first source URI, decodes it into bitmapQuestion,
	 * then calls displayImage. If bitmapQuestion is still null when displayImage runs, the image
	 * view is hidden. A failed decode leaves any earlier bitmap in place.
	 */
	public void initializeBitmap(Asset asset) {
		if(asset.getSourceList() != null && asset.getSourceList().get(0) != null) {
			// Get del asset
			dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {

				@Override
				public void onSuccessLoadSource(SourceDB source) {

					if(source != null) {
						Log.e("DEBUG", "asset.getFilePath() " + source.getFilePath());

						// Elle est donc persisted donc get de la source
						// Load bitmap
						Bitmap bmp = Image.createBitmapFromAssetPaht(StopQuizzTextsActivity.this, source.getFilePath());

						if(bmp != null) {
                            Log.d("SQTA-","bitmapInitialized");
							bitmapQuestion = bmp;
						} else {
							Log.e("DEBUG", "bmp is null");
						}
					}
				}

			});
		}

        displayImage();
	}

	/**
	 * Only present propositions get text, the key "1" to "4" as tag, and listenerAnswer; a view
	 * with no text keeps its layout content and gets no listener.
	 */
	private void initQuizz() {
		if(texts.get("1") != null) {
			textView1.setText(texts.get("1"));
			textView1.setTag("1");

			textView1.setOnTouchListener(listenerAnswer);
		}

		if(texts.get("2") != null) {
			textView2.setText(texts.get("2"));
			textView2.setTag("2");

			textView2.setOnTouchListener(listenerAnswer);
		}

		if(texts.get("3") != null) {
			textView3.setText(texts.get("3"));
			textView3.setTag("3");

			textView3.setOnTouchListener(listenerAnswer);
		}

		if(texts.get("4") != null) {
			textView4.setText(texts.get("4"));
			textView4.setTag("4");

			textView4.setOnTouchListener(listenerAnswer);
		}
	}

    /**
     * Hides the progress bar in both cases; with no bitmap the image view is removed from the
     * layout (GONE) rather than left empty.
     */
    public void displayImage(){

        pgTI.setVisibility(View.GONE);

        if(bitmapQuestion!=null) {
            questionImageView.setImageBitmap(bitmapQuestion);
        }else{
            questionImageView.setVisibility(View.GONE);
        }

    }
}
