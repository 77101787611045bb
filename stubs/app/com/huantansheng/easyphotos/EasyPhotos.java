// Stand-in for the EasyPhotos library, which no registry serves: the album is the system picker
// (EasyPhotosActivity), which offers images alone and has no camera, puzzle or clean menu, so those settings
// change nothing.
package com.huantansheng.easyphotos;

import android.app.Activity;
import android.content.Intent;

import com.huantansheng.easyphotos.engine.ImageEngine;

public class EasyPhotos {

    public static AlbumBuilder createAlbum(Activity activity, boolean showCamera, boolean useWidth, ImageEngine imageEngine) {
        return new AlbumBuilder(activity);
    }

    public static class AlbumBuilder {
        private final Activity mActivity;

        AlbumBuilder(Activity activity) {
            mActivity = activity;
        }

        public AlbumBuilder setFileProviderAuthority(String authority) {
            return this;
        }

        public AlbumBuilder setVideo(boolean video) {
            return this;
        }

        public AlbumBuilder setPuzzleMenu(boolean puzzleMenu) {
            return this;
        }

        public AlbumBuilder setCleanMenu(boolean cleanMenu) {
            return this;
        }

        public void start(int requestCode) {
            mActivity.startActivityForResult(new Intent(mActivity, EasyPhotosActivity.class), requestCode);
        }
    }
}
