/*
 * Holds one cached fix as a "latitude,longitude" string and its fix time in milliseconds; an empty
 * string and 0 mean no fix is cached.
 */
package com.ixsavio.juhe.location.model;

/**
 * 定位缓存对象
 */
public class LocationRecord {
    public String address = "";
    public long time = 0;
}
