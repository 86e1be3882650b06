/*
 * Shows a quiz question whose four answer choices are images. It first downloads the question
 * audio if the stop has one, plays it, and only then downloads the stop's other assets; without
 * audio it goes straight to those downloads. Each downloaded asset whose usage names a proposition
 * image slot is decoded into a bitmap, shown in one of four image views and made touchable, and
 * that slot's progress bar is hidden. Download callbacks hand their view work to the UI thread
 * with runOnUiThread.
 */
package com.aldenor.orpheodroidui.stop.quizz;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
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
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.Image;

import java.util.HashMap;

/**
 * StopQuizzActivity subclasse used to define the view of a Stop (POI) with a multimedia question presented in image.
 *
 * @see StopQuizzActivity
 * <br/><br/>
 * The view of this activity is defined in <i>stop_quizz_images.xml</i>.
 **/
public class StopQuizzImagesActivity extends StopQuizzActivity {
    private ImageView imageView1;
    private ImageView imageView2;
    private ImageView imageView3;
    private ImageView imageView4;
    private ProgressBar pg1, pg2, pg3, pg4;
    /**
     * Bitmaps keyed by slot number "1" to "4"; a later put for the same slot replaces the earlier
     * bitmap.
     */
    private HashMap<String, Bitmap> bitmaps = new HashMap<>();

    /**
     * The download callback declares its own final locals named refA and dap, which shadow these
     * two fields inside it.
     */
    private AssetRef refA = null;
    private Asset dap = null;
    /**
     * The question audio asset; it stays null when no asset ref has usage "quizz_question_audio",
     * and that null selects the no-audio branch of downloadAssetAudio.
     */
    private Asset audio = null;
    /**
     * True if, for the current POI, data (url/file) is saved.<br/>
     * False otherwise.
     **/
    private boolean srcSaved = true;
    /**
     * True if, for the current POI, audio data (url/file) is saved.<br/>
     * False otherwise.
     **/
    private boolean srcAudioSaved = true;

    /**
     * StopQuizzActivity and StopQuizzActivity 's subclasses method called to create the view.
     **/
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stop_quizz_images);
        questionTextView = (TextView) findViewById(R.id.stop_quizz_images_question);
        imageView1 = (ImageView) findViewById(R.id.stop_quizz_images_image1);
        imageView2 = (ImageView) findViewById(R.id.stop_quizz_images_image2);
        imageView3 = (ImageView) findViewById(R.id.stop_quizz_images_image3);
        imageView4 = (ImageView) findViewById(R.id.stop_quizz_images_image4);

        pg1 = (ProgressBar) findViewById(R.id.pg1);
        pg2 = (ProgressBar) findViewById(R.id.pg2);
        pg3 = (ProgressBar) findViewById(R.id.pg3);
        pg4 = (ProgressBar) findViewById(R.id.pg4);

        // Every slot starts with a visible spinner, and only an arriving asset for that slot hides
        // it, so a slot that never gets an image keeps spinning.
        pg1.setVisibility(ProgressBar.VISIBLE);
        pg2.setVisibility(ProgressBar.VISIBLE);
        pg3.setVisibility(ProgressBar.VISIBLE);
        pg4.setVisibility(ProgressBar.VISIBLE);

        // Lets a long question scroll inside its TextView instead of being cut off.
        questionTextView.setMovementMethod(new ScrollingMovementMethod());
        srcSaved = true;
        srcAudioSaved = true;
        audio = null;

        if (mStop.getAssetRefList() != null) {

            for (AssetRef r : mStop.getAssetRefList()) {
                // The asset is looked up for every ref, but only a ref with the question-audio
                // usage is kept; if several match, the last one in list order wins.
                Asset assetAudioQuestion = DownloadManager.getInstance().searchTourAssetById(mTour, r.getId());

                if (r.getUsage().equals("quizz_question_audio")) {
                    audio = assetAudioQuestion;
                }
            }

            // The proposition images are requested after the question audio completes, or at once
            // without question audio.
            downloadAssetAudio();
        }
    }

    /**
     * Download audio data (url/file).
     **/
    private void downloadAssetAudio() {
        if (audio != null) {
            DownloadManager.getInstance().downloadAsset(this, mTour, audio, mStop.getId(), dataPersistence, new DownloadAssetHandler() {

                @Override
                public void onStartDownload() {
                    // The question text is set when the audio download starts here, and in the
                    // branch without audio, so both paths show it.
                    questionTextView.setText(question + "");
                    Log.d("SQIA-", "DOWNLOAD Started audio quizz activity");
                }

                @Override
                public void onDownloadedAsset(DownloadAsset downloadAssetProgress) {
                    // contains is used rather than equals, so an id that merely includes the audio
                    // id also matches, e.g. "a12" contains "a1"; either way only one audio
                    // completion starts the image downloads.
                    if (downloadAssetProgress.getAsset().getId().contains(audio.getId()) && downloadAssetProgress.getParentID().contains(mStop.getId())){

                        Log.d("SQIA-", "Complete audio asset downlaod");

                        // Only the first source of the audio asset is looked up, and the path it
                        // yields is what playAudio reads.
                        dataPersistence.getSourceByUri(audio.getSourceList().get(0).getUri(), new PersistenceHandler() {

                            @Override
                            public void onSuccessLoadSource(SourceDB mSource) {
                                // Source file path
                                if (mSource != null) {
                                    audioFilePath = mSource.getFilePath();
                                }
                            }
                        });

                        // Playback and the image downloads run on the UI thread, audio first, so
                        // the proposition images are only requested after the question audio has
                        // arrived.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("SQIA- AUDIO-", "Play audio src AUDIO NOT Saved SQIA");
                                playAudio();
                                downloadStopQuizzAssets();
                            }
                        });
                    }
                }
                // Cancelling only logs; the image downloads are started only from a completed
                // audio download, so after a cancel the spinners stay up.
                @Override
                public void onCancelDownload() {
                    Log.d("SQIA-", "cancel SQIA download");
                }
            });
        } else {
            questionTextView.setText(question + "");
            downloadStopQuizzAssets();
        }
    }

    /**
     * Download POI related assets data (file or url) by using DownloadManager.
     **/
    private void downloadStopQuizzAssets() {

            Log.d("SQIA-", "srcNOT Saved");
            // One request covers all of the stop's assets; the handler below is called once for
            // each asset that finishes.
            DownloadManager.getInstance().downloadStopAssets(this, mTour, mStop, dataPersistence, new DownloadAssetHandler() {
                @Override
                public void onStartDownload() {
                    Log.d("SQIA-", "DOWNLOAD Started Stop quizz");
                }

                @Override
                public void onDownloadedAsset(DownloadAsset downloadAsset) {
                    // Assets that belong to a different stop are ignored, so only this stop's
                    // images can reach the slots.
                    if (downloadAsset.getParentID().equals(mStop.getId())) {
                        final AssetRef refA = downloadAsset.getAssetRef();
                        final Asset dap = downloadAsset.getAsset();
                        // This is a prefix test, so a usage such as "quizz_proposition_image_7"
                        // passes here, but initializedImageBitmap matches only slots 1 to 4 and
                        // does nothing with it.
                        if (refA.getUsage().contains("quizz_proposition_image_")) {
                            // The Runnable reads these locals, so a later download cannot change them.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    initializedImageBitmap(refA, dap);
                                }
                            });
                        }
                    } else {
                        Log.d("SQIA-", "DAP IS NULL");
                    }
                }

                @Override
                public void onCancelDownload() {
                    Log.d("SQIA-", "cancel SQIA download");
                }
            });
    }

    /**
     * Initialize bitmap from images.
     *
     * @param ref
     *            - The AssetRef object of a the current asset.
     * @param asset
     *            - The Asset object of a the current asset.
     **/
    private void initializedImageBitmap(AssetRef ref, Asset asset) {
        // Each slot needs both its exact usage string and an asset whose id equals the ref id; an
        // asset that fails either test leaves the slot untouched.
        if (ref.getUsage().equals("quizz_proposition_image_1") && asset.getId().equals(ref.getId())) {
            setBitmapFromAsset(asset,"1");
            // Shows whatever the map holds for this slot at this point; if the callback in
            // setBitmapFromAsset has stored nothing for it, null is passed.
            imageView1.setImageBitmap(bitmaps.get("1"));
            // The same touch listener serves all four views, and the slot number in the tag is the
            // only thing that tells them apart.
            imageView1.setTag("1");
            imageView1.setOnTouchListener(listenerAnswer);
            // INVISIBLE hides the spinner but keeps its space in the layout, unlike GONE.
            pg1.setVisibility(ProgressBar.INVISIBLE);
        }

        if (ref.getUsage().equals("quizz_proposition_image_2") && asset.getId().equals(ref.getId())) {
            setBitmapFromAsset(asset,"2");
            imageView2.setImageBitmap(bitmaps.get("2"));
            imageView2.setTag("2");
            imageView2.setOnTouchListener(listenerAnswer);
            pg2.setVisibility(ProgressBar.INVISIBLE);
        }

        if (ref.getUsage().equals("quizz_proposition_image_3") && asset.getId().equals(ref.getId())) {
            setBitmapFromAsset(asset,"3");
            imageView3.setImageBitmap(bitmaps.get("3"));
            imageView3.setTag("3");
            imageView3.setOnTouchListener(listenerAnswer);
            pg3.setVisibility(ProgressBar.INVISIBLE);
        }

        if (ref.getUsage().equals("quizz_proposition_image_4") && asset.getId().equals(ref.getId())) {
            setBitmapFromAsset(asset,"4");
            imageView4.setImageBitmap(bitmaps.get("4"));
            imageView4.setTag("4");
            imageView4.setOnTouchListener(listenerAnswer);
            pg4.setVisibility(ProgressBar.INVISIBLE);
        }
    }

    /**
     * Get a bitmap for each asset usage.
     *
     * @param asset
     *            - The Asset object of a the current asset.
     * @param indexBitmap
     *            - ID of the bitmap.
     **/
    protected void setBitmapFromAsset(Asset asset, final String indexBitmap){
        // Nothing is stored unless the asset has a source list whose first entry is non-null; an
        // empty list makes get(0) throw here.
        if(asset.getSourceList() != null && asset.getSourceList().get(0) != null){
            dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {
                @Override
                public void onSuccessLoadSource(SourceDB mSource) {
                    if (mSource != null) {
                        Log.e("DEBUG", "asset.getFilePath() " + mSource.getFilePath());
                        // The bitmap is decoded from the local file path found for the source URI;
                        // if decoding fails, the map keeps any earlier bitmap for the slot.
                        Bitmap bmp = Image.createBitmapFromAssetPaht(StopQuizzImagesActivity.this, mSource.getFilePath());
                        if (bmp != null) {
                            bitmaps.put(indexBitmap, bmp);

                        } else {
                            Log.e("DEBUG", "bmp is null");
                        }
                    }
                }
            });
        }
    }

    /**
     * Called when destroying view.
     **/
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The player is released only if one exists; with no question audio nothing was played and
        // there is nothing to release.
        if (mp != null) {
            mp.release();
        }
    }

}
