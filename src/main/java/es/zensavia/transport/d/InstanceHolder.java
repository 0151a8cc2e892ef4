package es.zensavia.transport.d;

final class InstanceHolder
{
    private static final b instance;
    
    static {
        instance = new b();
    }

    static b getInstance() {
        return instance;
    }
}
