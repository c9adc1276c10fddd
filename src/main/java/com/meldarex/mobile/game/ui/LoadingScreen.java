/*
 * Lays a loading overlay with a status line over the activity's ui_layout frame, visible from
 * construction. Its hide, show and setStatus calls hand their work to the UI thread so they can
 * come from any thread, while isVisible reads the state directly.
 */
package com.meldarex.mobile.game.ui;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.meldarex.mobile.R;

public class LoadingScreen {
    private final Activity activity;
    private final ConstraintLayout mainLayout;
    private final TextView statusView;

    public LoadingScreen(Activity activity) {
        this.activity = activity;
        FrameLayout uiLayout = activity.findViewById(R.id.ui_layout);
        mainLayout = (ConstraintLayout) activity.getLayoutInflater().inflate(R.layout.loadingscreen, uiLayout, false);
        statusView = mainLayout.findViewById(R.id.loading_game_status);
        uiLayout.addView(mainLayout);
        // Raised above the views already in the frame so that it covers them.
        mainLayout.bringToFront();
        mainLayout.setVisibility(View.VISIBLE);
    }

    public void hide() {
        activity.runOnUiThread(() -> mainLayout.setVisibility(View.GONE));
    }

    public void show() {
        activity.runOnUiThread(() -> {
            mainLayout.setVisibility(View.VISIBLE);
            // Raised again so views added to the frame since construction don't cover it.
            mainLayout.bringToFront();
        });
    }

    public void setStatus(String status) {
        activity.runOnUiThread(() -> statusView.setText(status));
    }

    public boolean isVisible() {
        // Called off the UI thread right after hide or show, this can still report the old state
        // while that change waits in the queue.
        return mainLayout.getVisibility() == View.VISIBLE;
    }
}
