/*
 * Creates one shared engine on the first getInstance call and returns that same object on every
 * later call.
 */
package com.fenvitor.beaglepro.util;

import com.huantansheng.easyphotos.engine.ImageEngine;

/**
 * 相册的图片加载引擎（单例）。
 */
public class GlideEngine implements ImageEngine {
    private static GlideEngine instance;

    private GlideEngine() {
    }

    public static GlideEngine getInstance() {
        if (instance == null) {
            instance = new GlideEngine();
        }
        return instance;
    }
}
