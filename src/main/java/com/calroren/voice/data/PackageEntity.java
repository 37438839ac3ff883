package com.calroren.voice.data;

/**
 * A voice package of the grid; type 1 is a paid package. per, spd and pit are the Baidu speaker,
 * speed and pitch.
 */
public class PackageEntity {
    public int id;
    public String name;
    public String cover;
    public int type;
    public int per;
    public int spd;
    public int pit;
}
