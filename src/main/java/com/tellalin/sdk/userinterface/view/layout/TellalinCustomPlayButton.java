/*
 * Clickable icon with three states: 1 shows pause, 2 shows play and 3 shows replay. A tap reports
 * the current state to the listener but does not change it, so the listener decides the next state
 * and calls setState.
 */
package com.tellalin.sdk.userinterface.view.layout;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tellalin.sdk.userinterface.view.assets.ImageAssets;

public class TellalinCustomPlayButton extends RelativeLayout {

    private PlayButtonListener playbackListener;
    private final ImageView iconView;
    /**
     * Starts at 1, so a new button shows the pause icon.
     */
    private int state = 1;


    public  TellalinCustomPlayButton(Context context) {
        super(context);
        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        iconView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (playbackListener != null) {
                    // Reports the state shown at tap time; with no listener the tap is ignored.
                    playbackListener.onStateSelected(state);
                }
            }
        });
        setState(state);
    }

    public  void setState(int state) {
        this.state = state;
        // Any other value is stored and returned by getState, but the previous icon stays.
        switch (state) {
            case 1:
                iconView.setImageBitmap(ImageAssets.getPauseIcon());
                break;
            case 2:
                iconView.setImageBitmap(ImageAssets.getPlayIcon());
                break;
            case 3:
                iconView.setImageBitmap(ImageAssets.getReplayIcon());
                break;
        }
    }

    public int getState() {
        return state;
    }

    public  void setPlaybackControl(PlayButtonListener playbackListener) {
        this.playbackListener = playbackListener;
    }

    public interface PlayButtonListener {
        void onStateSelected(int state);
    }
}
