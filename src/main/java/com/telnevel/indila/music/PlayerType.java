/*
 * Player kinds; STREAM is the only one defined.
 */
package com.telnevel.indila.music;

enum PlayerType {
    STREAM
}
