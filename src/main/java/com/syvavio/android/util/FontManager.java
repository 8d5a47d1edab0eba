/*
 * Lazily creates three typefaces from asset files and caches them in a process-wide singleton.
 * setContext must be called before the first getter, because loading reads the assets through the
 * stored context.
 */
package com.syvavio.android.util;

import android.content.Context;
import android.graphics.Typeface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared Roboto typefaces, read once from the assets under fonts/Roboto/.
 */
public class FontManager {

    private static final Logger logger = LoggerFactory.getLogger(FontManager.class);
    /**
     * Created on the first getInstance call, under the class lock.
     */
    private static FontManager instance = null;

    private Context context;
    private Typeface robotoRegular, robotoLight, robotoBold;

    public static FontManager getInstance() {
        synchronized (FontManager.class) {
            if (instance == null) {
                instance = new FontManager();
            } else if (instance.context == null) {
                logger.error("Context == null, set FontManager context before get typefaces.");
            }
        }
        return instance;
    }

    public void setContext(Context context) {
        // The application context is kept instead of the one passed in, so the singleton does not
        // hold on to an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so two threads can't both find the field null and load the file twice; the
     * typeface is reused after that.
     */
    public synchronized Typeface getTypefaceRobotoRegular() {
        if (robotoRegular == null) {
            robotoRegular = load("Roboto-Regular");
        }
        return robotoRegular;
    }

    public synchronized Typeface getTypefaceRobotoLight() {
        if (robotoLight == null) {
            robotoLight = load("Roboto-Light");
        }
        return robotoLight;
    }

    public synchronized Typeface getTypefaceRobotoBold() {
        if (robotoBold == null) {
            robotoBold = load("Roboto-Bold");
        }
        return robotoBold;
    }

    private Typeface load(String name) {
        // Builds a path such as fonts/Roboto/Roboto-Light.ttf; context is dereferenced here, so
        // setContext must come first.
        return Typeface.createFromAsset(context.getAssets(), "fonts/Roboto/" + name + ".ttf");
    }
}
