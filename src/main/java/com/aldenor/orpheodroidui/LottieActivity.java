package com.aldenor.orpheodroidui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.airbnb.lottie.LottieAnimationView;
import com.aldenor.orpheodroidui.languages.LanguagesActivity;

/**
 * Plays the theme's loading animation (extra LOTTIE_JSON, the Lottie JSON itself) once, then opens
 * the languages screen as the loading screens do without it.
 */
public class LottieActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lottie);

        LottieAnimationView lottieView = (LottieAnimationView) findViewById(R.id.lottie_animation_view);
        lottieView.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Intent intent = new Intent(LottieActivity.this, LanguagesActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        // The JSON is parsed in the background; the animation starts once it is loaded.
        lottieView.setAnimationFromJson(getIntent().getStringExtra("LOTTIE_JSON"));
        lottieView.playAnimation();
    }
}
