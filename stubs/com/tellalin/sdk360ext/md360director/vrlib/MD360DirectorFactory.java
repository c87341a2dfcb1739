// Stand-in for the 360° renderer's director factory.
package com.tellalin.sdk360ext.md360director.vrlib;

public abstract class MD360DirectorFactory {

    public abstract MD360Director createDirector(int index);
}
