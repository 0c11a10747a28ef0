/* Stand-in for the game's native library (libgame.so), which belongs to the Cocos2d-x engine: empty. */
