/*
 * Encodes bitmaps into an MP4 through JCodec's SequenceEncoder. The constructor opens the file at
 * a whole-number frame rate, and addFrame converts each bitmap's packed ARGB ints into an RGB
 * picture. finish must be called after the last frame to complete the file.
 */
package com.callelix.livemotionpicturelivephotoanimation.controllers;

import android.graphics.Bitmap;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.File;
import java.io.IOException;

/**
 * Writes bitmaps as the frames of an H.264 MP4, one video frame per addFrame, with JCodec.
 */
public class ALSHDVPR_VideoEncoder {

    private final SequenceEncoder encoder;
    private final int width;
    private final int height;
    /**
     * One buffer of width x height ints, reused for every frame. Each added bitmap must be at
     * least width x height, or getPixels fails.
     */
    private final int[] pixels;

    public ALSHDVPR_VideoEncoder(File outputFile, int width, int height, float fps, int durationMs) throws IOException {
        // The frame rate is rounded to a whole number, so 29.97 becomes 30.
        this.encoder = SequenceEncoder.createSequenceEncoder(outputFile, Math.round(fps));
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public void addFrame(Bitmap bitmap) throws IOException {
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // JCodec keeps each RGB sample as a signed byte, the value less 128.
        Picture picture = Picture.create(width, height, ColorSpace.RGB);
        byte[] data = picture.getPlaneData(0);
        // j walks the plane three bytes per pixel, in the order R, G, B. The alpha byte is
        // dropped.
        for (int i = 0, j = 0; i < pixels.length; i++) {
            int color = pixels[i];
            data[j++] = (byte) (((color >> 16) & 0xFF) - 128);
            data[j++] = (byte) (((color >> 8) & 0xFF) - 128);
            data[j++] = (byte) ((color & 0xFF) - 128);
        }
        encoder.encodeNativeFrame(picture);
    }

    public void finish() throws IOException {
        encoder.finish();
    }
}
