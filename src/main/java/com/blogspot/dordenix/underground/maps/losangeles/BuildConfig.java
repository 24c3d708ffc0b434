package com.blogspot.dordenix.underground.maps.losangeles;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
