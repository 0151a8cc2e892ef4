/*
 * Holds a single b, built once when this class initializes, and returns that same object on every
 * call.
 */
package es.zensavia.transport.d;

final class InstanceHolder
{
    private static final b instance;
    
    static {
        instance = new b((byte) 0);
    }

    static b getInstance() {
        return instance;
    }
}
