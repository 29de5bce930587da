package de.norlerix.livewallpaper.spacelive.free;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
