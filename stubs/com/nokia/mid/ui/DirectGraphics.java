package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. The game only keeps
 * the handle, so no member is called on it.
 */
public interface DirectGraphics {
}
