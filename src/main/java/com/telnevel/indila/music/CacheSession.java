package com.telnevel.indila.music;

/** A cache service binding that is waited for. */
interface CacheSession {
}
