/*
 * run() calls only _1(), yet subclasses must implement all three abstract methods.
 */
package ru.dalvilix.safephotolite.util;

public abstract class XXX {
    public void run(){
        _1();
    }
    abstract protected void _1();
    abstract protected void _2();
    abstract protected void _3();
}
