/*
 * Request event that carries a PictureData and passes it on without any check.
 */
package com.zalrelix.eim.model.event;

import com.zalrelix.eim.model.picture.PictureData;

public final class PictureEvent extends RequestBase {
    private final PictureData picture;

    public PictureEvent (PictureData picture) {

        // No null check, so getPicture may return null.
        this.picture = picture;
    }

    public PictureData getPicture () {
        return picture;
    }
}
