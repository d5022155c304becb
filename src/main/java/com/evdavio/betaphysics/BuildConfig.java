package com.evdavio.betaphysics;

/**
 * Build flags. IS_PRO marks the paid pro build: no ads, no purchase screen in the drawer.
 */
public final class BuildConfig {
    public static final boolean IS_PRO = false;
}
