package com.torvelio.azc;

/**
 * The cache service as the screens hold it (AudioCacheService implements it). The screens keep a
 * field of this type for a pending request and only ever clear it, so it declares no methods.
 */
public interface AudioCacheInterface {
}
