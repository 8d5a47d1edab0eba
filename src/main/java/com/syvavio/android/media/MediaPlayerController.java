/*
 * Inflates a playback control bar into a parent view, wires its previous, pause, play, next and
 * optional replay buttons, and forwards each click to a MediaPlayerControllerHandler if one is
 * set. setParentView must run before the enable and touch-image setters, because those use the
 * buttons it looks up. The show, hide and switchPlayAndPauseButton methods instead do nothing
 * until inflation succeeds. Play and pause are toggled so that only one of them is visible at a
 * time.
 */
package com.syvavio.android.media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.syvavio.android.R;

public class MediaPlayerController {
    
    private Context context;
    
    private View rootView;
    
    private ImageButton previousButton;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private ImageButton nextButton;
    
    private MediaPlayerControllerHandler mediaPlayerControllerHandler;
    
    /**
     * Receives the button clicks; the controller only calls these methods and keeps no playback
     * state of its own.
     */
    public interface MediaPlayerControllerHandler {
        
        public void previous();
        
        public void pause();
        
        public void play();
        
        public void next();
        
        public void replay();
    }
    
    public MediaPlayerController(Context context) {
        this.context = context;
    }
    
    /**
     * Inflates the layout without attaching it, wires the buttons, then adds the view to
     * parentView. If inflation yields null, the controller stays detached and the guarded methods
     * become no-ops.
     */
    public void setParentView(ViewGroup parentView, int layoutResId) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(layoutResId, null);
        if (rootView != null) {
            initControllerView();
            parentView.addView(rootView);
        }
    }

    /**
     * The listener fields are already set here because field initializers run before the
     * constructor body. The four main buttons must exist in the layout; the replay button is
     * optional and simply gets no listener when absent.
     */
    private void initControllerView() {
        previousButton = (ImageButton) rootView.findViewById(R.id.previousButton);
        previousButton.setOnClickListener(previousButtonOnClickListener);
        pauseButton = (ImageButton) rootView.findViewById(R.id.pauseButton);
        pauseButton.setOnClickListener(pauseButtonOnClickListener);
        playButton = (ImageButton) rootView.findViewById(R.id.playButton);
        playButton.setOnClickListener(playButtonOnClickListener);
        nextButton = (ImageButton) rootView.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextButtonOnClickListener);
        
        ImageButton replayButton = (ImageButton) rootView.findViewById(R.id.replayButton);
        if (replayButton != null) {
            replayButton.setOnClickListener(replayButtonOnClickListener);
        }
        
        // Starts in the stopped look: play visible, pause invisible.
        switchPlayAndPauseButton(false);
    }
    
    /**
     * Each pair is a normal and a pressed background resource; for example, touchPreviousDrawable
     * shows while previous is held down and previousDrawable returns on release.
     */
    public void setOnTouchImage(int previousDrawable, int touchPreviousDrawable, 
            int pauseDrawable, int touchPauseDrawable, 
            int playDrawable, int touchPlayDrawable,
            int nextDrawable, int touchNextDrawable) {
        setOnTouchImage(previousButton, previousDrawable, touchPreviousDrawable);
        setOnTouchImage(pauseButton, pauseDrawable, touchPauseDrawable);
        setOnTouchImage(playButton, playDrawable, touchPlayDrawable);
        setOnTouchImage(nextButton, nextDrawable, touchNextDrawable);
    }

    private void setOnTouchImage(final ImageButton button, final int drawable, final int touchDrawable) {
        button.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Swaps the background on press and restores it on release. Returning false leaves
                // the event unconsumed, so the button still gets its normal click handling.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    button.setBackgroundResource(touchDrawable);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    button.setBackgroundResource(drawable);
                }
                return false;
            }
        });
    }
    
    /**
     * Requires setParentView to have found the button first, since previousButton is null until
     * then.
     */
    public void setPreviousButtonEnabled(boolean enabled) {
        previousButton.setEnabled(enabled);
    }
    
    public void setNextButtonEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
    }
 
    /**
     * INVISIBLE, unlike GONE, keeps the hidden button's space in the layout, so swapping does not
     * reflow the bar.
     */
    public void switchPlayAndPauseButton(boolean isPlaying) {
        if (rootView != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.INVISIBLE);
            } else {
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    /**
     * GONE removes the whole bar from layout, not just its pixels.
     */
    public void hide() {
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
    }
    
    public void show() {
        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * May be set before or after setParentView, because each listener reads this field at click
     * time; a null handler makes clicks do nothing.
     */
    public void setMediaPlayerControllerHandler(MediaPlayerControllerHandler mediaPlayerControllerHandler) {
        this.mediaPlayerControllerHandler = mediaPlayerControllerHandler;
    }
    
    private View.OnClickListener previousButtonOnClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (mediaPlayerControllerHandler != null) {
                mediaPlayerControllerHandler.previous();
            }
        }
    };
    
    private View.OnClickListener pauseButtonOnClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (mediaPlayerControllerHandler != null) {
                mediaPlayerControllerHandler.pause();
            }
        }
    };

    private View.OnClickListener playButtonOnClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (mediaPlayerControllerHandler != null) {
                mediaPlayerControllerHandler.play();
            }
        }
    };
    
    private View.OnClickListener nextButtonOnClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (mediaPlayerControllerHandler != null) {
                mediaPlayerControllerHandler.next();
            }
        }
    };
    
    private View.OnClickListener replayButtonOnClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if (mediaPlayerControllerHandler != null) {
                mediaPlayerControllerHandler.replay();
            }
        }
    };
    
}
