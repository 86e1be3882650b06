package com.aldenor.orpheodroidui.stop;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.aldenor.orpheodroidutils.slideshow.Image;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

public class SlidingDescriptionActivity extends StopActivity {

	/**
	 * Lines of description visible while the panel is collapsed; longer text shows the expand
	 * image and lets the panel be dragged open.
	 */
	private static final int NB_LINES_DESCRIPTION_COLLAPSED = 3;
	
	protected List<Image> mImages = new ArrayList<Image>();
	
	protected TextView slidingContentDescription;
	protected SlidingUpPanelLayout slidingUpPanelLayout;
	protected RelativeLayout slidingContent;
	protected ImageView slidingContentImage;
	protected ScrollView slidingContentScrollView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void pause() {

	}

	@Override
	public void resume() {

	}

	@Override
	public void finishActivity() {

	}
	
	/**
	 * positionImage must index mImages; an out-of-range index throws and is caught below, leaving
	 * the panel as it was.
	 */
	protected void updateDescription(int positionImage) {
		
		try {
			
			String descriptionString = "";
			
			if (mImages.get(positionImage).title != null)
				descriptionString = descriptionString + "<b>" + mImages.get(positionImage).title + "</b>";
			// Each part after the first is preceded by a break, so a title T and legend L give
			// "<b>T</b><br />L".
			if (mImages.get(positionImage).legend != null) {
				if (mImages.get(positionImage).title != null)
					descriptionString = descriptionString + "<br />";
				descriptionString = descriptionString + mImages.get(positionImage).legend;
			}
			if (mImages.get(positionImage).copyright != null) {

				if (mImages.get(positionImage).title != null
						|| mImages.get(positionImage).legend != null) {
					descriptionString = descriptionString + "<br />";
				}

				descriptionString = descriptionString + "<i>" + mImages.get(positionImage).copyright
						+ "</i>";
			}
			// Html.fromHtml collapses plain newlines, so they become explicit breaks.
			descriptionString = descriptionString.replace("\n", "<br />");

			if (!descriptionString.equals("")) {

                slidingContent.setVisibility(View.VISIBLE);

                slidingContentDescription.setText(Html.fromHtml(descriptionString));

                // Line count and heights are known only after layout, so sizing waits until the
                // text view has been measured.
                slidingContentDescription.post(new Runnable() {

					@Override
					public void run() {

						if (slidingContentDescription.getLineCount() <= NB_LINES_DESCRIPTION_COLLAPSED) {

                            slidingContentImage.setVisibility(View.GONE);

							slidingUpPanelLayout.setPanelHeight(slidingContentDescription.getHeight());
							
							slidingUpPanelLayout.setTouchEnabled(false);
							
						} else {

							slidingUpPanelLayout.setTouchEnabled(true);

                            slidingContentImage.setVisibility(View.VISIBLE);

                            // The collapsed height is three text lines plus the expand image: 40
                            // px lines with no extra spacing and a 30 px image give 3 × 40 + 30 =
                            // 150 px.
                            slidingUpPanelLayout
									.setPanelHeight((slidingContentDescription.getLineHeight() + (int) slidingContentDescription
											.getLineSpacingExtra()) * NB_LINES_DESCRIPTION_COLLAPSED
											+ slidingContentImage.getHeight());
						}
						
						slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
					}
				});

			} else
				slidingUpPanelLayout.setPanelHeight(0);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
