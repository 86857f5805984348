/*
 * run() calls only _1(), yet subclasses must implement all four abstract methods.
 */
package ru.dalvilix.safephotolite.util;

public abstract class X4 {
    public void run(){
        _1();
    }
    abstract protected void _1();
    abstract protected void _2();
    abstract protected void _3();
    abstract protected void _4();
}
