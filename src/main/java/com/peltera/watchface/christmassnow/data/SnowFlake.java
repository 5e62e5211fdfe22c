package com.peltera.watchface.christmassnow.data;

import java.util.Random;

/**
 * One falling flake of the animated snow. Positions are in face pixels; width and height are the
 * scale factors applied to the flake image, and blur is a radius (0 for a sharp flake).
 */
public class SnowFlake {
    private static final Random random = new Random();

    private final int screenHeight;
    private final float fallStep;
    private final float driftStep;
    private final float rotationStep;
    private int speed;
    private float xPosition;
    private float yPosition;
    private float rotation;
    private float width;
    private float height;
    private int blur;
    private int alpha;
    private boolean replaced;

    /**
     * A starting flake is placed anywhere on the face; a later one just above its top edge.
     */
    public SnowFlake(int speed, int screenWidth, int screenHeight, boolean isStart) {
        this.speed = speed;
        this.screenHeight = screenHeight;
        xPosition = random.nextFloat() * screenWidth;
        // A later flake starts up to 5% of the face height above the top, so 0 to -15 px on a 300
        // px face, and then falls into view.
        yPosition = isStart ? random.nextFloat() * screenHeight : -random.nextFloat() * screenHeight * 0.05f;
        rotation = random.nextFloat() * 360f;
        // The scale runs from 0.7 to 1.3, and the height copies it so the flake keeps its shape.
        width = 0.7f + random.nextFloat() * 0.6f;
        height = width;
        blur = random.nextInt(3);
        // Alpha runs from 155 to 255 and is never 0 at the start, because 0 marks a flake for
        // removal.
        alpha = 155 + random.nextInt(101);
        // Steps are written for a 300px face, as the face's own sizes are.
        fallStep = (0.5f + random.nextFloat()) * screenHeight / 300f;
        // The drift stays under half the fall step either way, so flakes always fall more than
        // they move sideways.
        driftStep = (random.nextFloat() - 0.5f) * fallStep;
        // Turns by up to 3° a frame, in either direction.
        rotationStep = (random.nextFloat() - 0.5f) * 6f;
    }

    /**
     * Moves the flake one frame down, sideways and round. Once it has fallen past the face its
     * alpha is 0, which tells the face to remove it.
     */
    public void increase() {
        // Every step is multiplied by speed, so a speed of 0 freezes the flake where it is.
        yPosition += fallStep * speed;
        xPosition += driftStep * speed;
        // Java's % keeps the sign, so a flake turning backwards has an angle between -360 and 0.
        rotation = (rotation + rotationStep) % 360f;
        if (yPosition > screenHeight) {
            alpha = 0;
        }
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getAlpha() {
        return alpha;
    }

    public int getBlur() {
        return blur;
    }

    public float getRotation() {
        return rotation;
    }

    public float getxPosition() {
        return xPosition;
    }

    public float getyPosition() {
        return yPosition;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public boolean isReplaced() {
        return replaced;
    }

    public void setReplaced(boolean replaced) {
        this.replaced = replaced;
    }
}
