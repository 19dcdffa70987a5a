/*
 * Immutable holder for one finger cut from a fourprint scan: the decoded image, optional raw DIB
 * bytes, plate position, hand and bounding rectangle. FourprintSegmentation fills it from native
 * results.
 */
package com.bravira.afis.fourprint.segmentation;

import com.bravira.common.BraviraImage;

import java.awt.Rectangle;

/**
 * contains all the segmented finger image properties which can be get by the
 * FourprintSegmentation Interface
 */
public class SegmentedFingerprint {
    /**
     * FourprintSegmentation maps native hand numbers with values()[n], so the order of the
     * constants must keep matching their values.
     */
    public enum HandPosition {
        UNKNOWN(0),
        RIGHT(1),
        LEFT(2),
        THUMBS(3);

        private final int value;
        HandPosition(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    private final BraviraImage image;
    private final byte[] rawImage;
    /**
     * Plate position as reported by the native library. The interface docs give 1 to 4.
     */
    private final int position;
    private final HandPosition handPosition;
    private final Rectangle rectangle;

    //region Constructors
    public SegmentedFingerprint(BraviraImage image,
            int position,
            HandPosition handPosition,
            Rectangle rectangle) {
        this.image = image;
        // This constructor keeps no raw DIB bytes, so getRawImage returns null for objects built
        // with it.
        this.rawImage = null;
        this.position = position;
        this.handPosition = handPosition;
        this.rectangle = rectangle;
    }

    public SegmentedFingerprint(BraviraImage image,
            byte[] rawImage,
            int position,
            HandPosition handPosition,
            Rectangle rectangle) {
        this.image = image;
        this.rawImage = rawImage;
        this.position = position;
        this.handPosition = handPosition;
        this.rectangle = rectangle;
    }
    //endregion

    //region Getter

    public HandPosition getHandPosition() {
        return handPosition;
    }

    public int getPosition() {
        return position;
    }

    public BraviraImage getImage() {
        return image;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in this object.
     */
    public byte[] getRawImage() { return rawImage; }

    /**
     * Returns the stored mutable Rectangle without copying it.
     */
    public Rectangle getRectangle() {
        return rectangle;
    }
    //endregion

}
