/*
 * Supplies TLS with one fixed alias, certificate chain and private key, each read once from the b
 * passed to the constructor. Each of those three values is read through a call site that is linked
 * on first use and cached in a shared four-slot array. A fourth slot caches the handle to the
 * bootstrap method that does the linking. Linking runs the bootstrap, which transforms a char
 * sequence in place and reads a class, member name and descriptor from the result to find a static
 * or virtual method. Every alias query answers with the one alias, and the chain and key lookups
 * ignore the alias they are given.
 */
package es.zensavia.transport.d;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.net.ssl.X509ExtendedKeyManager;

public final class SingleKeyManager extends X509ExtendedKeyManager
{
    private String alias;
    private X509Certificate[] chain;
    private PrivateKey key;

    /**
     * Alias, chain and key are read in that order. If any target fails, the constructor throws
     * that throwable unchanged. A failed link stays cached, so later constructions fail the same
     * way.
     */
    public SingleKeyManager(b source) {
        this.alias = resolveAlias(source);
        this.chain = (X509Certificate[])resolveChain(source);
        this.key = resolveKey(source);
    }

    @Override
    public final String[] getClientAliases(final String keyType, final Principal[] issuers) {
        // A new one-element array is built on each call, whatever key types or issuers are asked
        // for.
        return new String[] { this.alias };
    }

    @Override
    public final String chooseClientAlias(final String[] keyType, final Principal[] issuers, final Socket socket) {
        return this.alias;
    }

    @Override
    public final String[] getServerAliases(final String keyType, final Principal[] issuers) {
        return new String[] { this.alias };
    }

    @Override
    public final String chooseServerAlias(final String keyType, final Principal[] issuers, final Socket socket) {
        return this.alias;
    }

    @Override
    public final X509Certificate[] getCertificateChain(final String alias) {
        // The stored array itself is returned, not a copy, so a caller that changes its elements
        // changes what later handshakes get.
        return this.chain;
    }

    @Override
    public final PrivateKey getPrivateKey(final String alias) {
        return this.key;
    }

    // Accepts either a char[] or a String.
    private static char[] toChars(final Object value) {
        if (value instanceof char[]) {
            return (char[])value;
        }
        return ((String)value).toCharArray();
    }

    // Call site bootstrap: deciphers the packed member reference in place and binds a handle to it.
    private static Object bootstrap(final Object lookup, final Object constantString, final Object type, final Object constantArgs) {
        try {
            final char[] keyChars = toChars(constantString);
            // Each pair of key chars forms one int, with the higher index in the high 16 bits. For
            // example, chars 0x41 then 0x42 give 0x00420041.
            int[] k = new int[4];
            k[0] = keyChars[1] << 16 | keyChars[0];
            k[1] = keyChars[3] << 16 | keyChars[2];
            k[2] = keyChars[5] << 16 | keyChars[4];
            k[3] = keyChars[7] << 16 | keyChars[6];
            final char[] data = toChars(constantArgs);
            // All four states start at zero, so the stream depends only on the key and each char's
            // position.
            int state0 = 0;
            int state1 = 0;
            int state2 = 0;
            int state3 = 0;
            final int length = data.length;
            for (int i = 0; i < length; ++i) {
                // At the start of every block of eight chars, 48 rounds advance the states. Each
                // state of a pair is mixed from the other, plus a key word and the round number.
                if (i % 8 == 0) {
                    for (int round = 0; round <= 47; ++round) {
                        state1 += (state0 + (state0 << 6 ^ state0 >> 8) + (k[round % 4] + round));
                        state0 += (state1 + (state1 << 6 ^ state1 >> 8) + (k[round % 4] + round));
                        state3 += (state2 + (state2 << 6 ^ state2 >> 8) + (k[round % 4] + round));
                        state2 += (state3 + (state3 << 6 ^ state3 >> 8) + (k[round % 4] + round));
                    }
                }
                // Position mod 8 picks the source: 0 and 4 use the high half of state0, 1 and 5
                // the low half of state1, 2 and 6 the high half of state2, 3 and 7 the low half of
                // state3. Because this is XOR, running it twice restores the input.
                switch (i % 8) {
                    case 1:
                    case 5: {
                        data[i] = (char)(state1 ^ data[i]);
                        continue;
                    }
                    case 0:
                    case 4: {
                        data[i] = (char)(state0 >> 16 ^ data[i]);
                        continue;
                    }
                    case 3:
                    case 7: {
                        data[i] = (char)(state3 ^ data[i]);
                        continue;
                    }
                    case 2:
                    case 6: {
                        data[i] = (char)(state2 >> 16 ^ data[i]);
                        continue;
                    }
                }
            }
            // The result is laid out as follows. data[0] is the selector and data[1] is the
            // class-name length, with the name starting at 2. The member-name length comes next,
            // then the name, and the descriptor fills the rest. For example, with data[1]=3 and a
            // name length of 4, the name spans 6 to 9 and the descriptor starts at 3+4+3=10.
            final Class<?> forName = Class.forName(new String(data, 2, data[1]));
            MethodHandle methodHandle = null;
            // The value 184 selects a static lookup. Every other value selects a virtual one.
            switch (data[0]) {
                case 184: {
                    methodHandle = ((MethodHandles.Lookup)lookup).findStatic(forName, new String(data, data[1] + 2 + 1, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), SingleKeyManager.class.getClassLoader()));
                    break;
                }
                default: {
                    methodHandle = ((MethodHandles.Lookup)lookup).findVirtual(forName, new String(data, data[1] + 2 + 1, data[data[1] + 2]), MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3, data.length - (data[1] + data[data[1] + 2] + 3)), SingleKeyManager.class.getClassLoader()));
                    break;
                }
            }
            // asType adapts the handle to the type the call site needs. ConstantCallSite fixes
            // that target for good.
            return new ConstantCallSite(methodHandle.asType((MethodType)type));
        }
        catch (Exception e) {
            // Any exception becomes a BootstrapMethodError with no cause attached.
            throw new BootstrapMethodError();
        }
    }

    /**
     * This uses slot 0. Two threads can link at once, but keep stores only the first result, so
     * both end up with the same call site or the same error.
     */
    private static String resolveAlias(final Object source) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", aliasType(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (Object)String. If source is declared with another
            // type, the call throws WrongMethodTypeException.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(source);
        }
        catch (Throwable thrown) {
            // rethrow throws the original throwable unwrapped. The throw keyword here only
            // satisfies the compiler.
            throw Linkage.rethrow(thrown);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle. A reflective failure is turned into a LinkageError
     * before it is cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(SingleKeyManager.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        // The four Object parameters and Object return match the signature of bootstrap.
        final Class<?>[] parameters = { Object.class, Object.class, Object.class, Object.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType aliasType() {
        final Class<?>[] parameters = { Object.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 2 holds this site. The constructor casts the Object result to X509Certificate[], which
     * throws ClassCastException on any other type.
     */
    private static Object resolveChain(final Object source) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", chainType(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            // The (Object) cast keeps the call's return type equal to chainType, as invokeExact
            // needs.
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(source);
        }
        catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodType chainType() {
        final Class<?>[] parameters = { Object.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Slot 3 holds this site, and its result type must be exactly PrivateKey.
     */
    private static PrivateKey resolveKey(final Object source) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", keyType(), ""), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (PrivateKey)((CallSite)linked.get()).getTarget().invokeExact(source);
        }
        catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
    }

    private static MethodType keyType() {
        final Class<?>[] parameters = { Object.class };
        return MethodType.methodType(PrivateKey.class, parameters);
    }

    private static final class Linkage
    {
        /**
         * Slots are used as 0 alias, 1 bootstrap handle, 2 chain, 3 key.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray<Linkage>(4);
        }

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty slot, and the slot's current entry is what gets
         * returned. A thread that loses the race therefore gets the winner's entry, even when the
         * winner stored an error and the loser succeeded.
         */
        static Linkage keep(final int n, final Object o, final LinkageError linkageError) {
            Linkage.cells.compareAndSet(n, null, new Linkage(o, linkageError));
            return Linkage.cells.get(n);
        }

        /**
         * A cached error is thrown again as the same instance on every call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * array[2] must be the expected MethodType. The result must be a CallSite whose target
         * type equals it. Errors pass through, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object link(final MethodHandle methodHandle, final Object... array) {
            Object invokeWithArguments;
            try {
                invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return invokeWithArguments;
        }

        /**
         * The handle must take a Lookup first and at least two parameters. Its result is passed
         * through an identity handle for the class in array[2], which converts it to that class.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as it is. Otherwise the exception
         * maps by type: IllegalAccessException to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError. The new error's cause is the exception's cause, or the
         * exception itself when it has none.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            LinkageError linkageError;
            if (ex.getCause() instanceof LinkageError) {
                linkageError = (LinkageError)ex.getCause();
            }
            else {
                linkageError = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(ex.getMessage());
                }
                if (ex instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(ex.getMessage());
                }
                if (ex instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(ex.getMessage());
                }
                linkageError.initCause((ex.getCause() != null) ? ex.getCause() : ex);
            }
            return linkageError;
        }

        /**
         * The cast to T is erased, so t is thrown unchanged even if it is checked. The method
         * never returns normally.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
            throw (T)t;
        }
    }
}
