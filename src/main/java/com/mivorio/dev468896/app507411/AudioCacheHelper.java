package com.mivorio.dev468896.app507411;

/**
 * The type of Radio125979's cache helper field. The activity only declares the field and clears
 * it when the cache service disconnects, so the class has no members.
 */
final class AudioCacheHelper {
}
