/*
 * Stands in for xUtils3 image loading (org.xutils.x.image()), which the app shows avatars and
 * photos with. Only what the app calls is here.
 */
package org.xutils;

/** Entry point: x.image() is the one image loader. */
public final class x {
    private static final ImageManager imageManager = new ImageManager();

    private x() {
    }

    public static ImageManager image() {
        return imageManager;
    }
}
