// Stand-in for the EasyPhotos library, which no registry serves: the album's image loader. The stand-in album
// is the system picker, which draws its own images, so it asks the engine nothing.
package com.huantansheng.easyphotos.engine;

public interface ImageEngine {
}
