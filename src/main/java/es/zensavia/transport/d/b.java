/*
 * Loads a PKCS#11 token through the SunPKCS11 provider and exposes the selected certificate, its
 * chain, the private key and a cached thumbprint. loadConfig must run first. It reads the config
 * file, captures the value for library from the first regex group and may append a slot number. It
 * then registers the provider, opens the key store, picks an alias and caches the key and
 * certificate. check, reload, close and the getters all work on the state loadConfig leaves. Many
 * library calls go through private static wrappers that link a call site on first use through bR
 * and keep it, or the linkage error, in one of 32 shared cells.
 */
package es.zensavia.transport.d;

import es.zensavia.transport.util.h;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.security.auth.login.LoginException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.centerinform.transporter.pki.jni.PKCS11JNI;

import sun.security.pkcs11.SunPKCS11;

/**
 * Acceso al certificado y a la clave privada de un token PKCS#11 cargado
 * mediante el proveedor SunPKCS11.
 */
public class b {
    private static final Logger log = LoggerFactory.getLogger(b.class);

    /**
     * Read in full on every loadConfig; a new file set through setConfigFile takes effect only on
     * the next load or reload.
     */
    private File configFile;
    private KeyStore keyStore;
    /**
     * Passed as the PIN when the key store is loaded; the constructor makes keyPassword point at
     * this same array.
     */
    private char keyStorePassword[];
    /**
     * Used for getKey in loadConfig and recoverKey in checkKey. It starts as the same array as
     * keyStorePassword, so replacing one field through its setter leaves the other on the old
     * array.
     */
    private char keyPassword[];
    /**
     * Null means loadConfig picks an alias through findAlias. Once it is set, later loads and
     * reloads keep it and skip the automatic choice.
     */
    private String alias;
    private PrivateKey privateKey;
    private X509Certificate certificate;
    /**
     * Lazy cache for getThumbprint. loadConfig clears it so the value always matches the
     * certificate of the latest load.
     */
    private String thumbprint;
    private X509Certificate[] certificateChain;
    /**
     * Set only after a successful configure in loadConfig, and cleared by close. A non-null value
     * tells close there is a session to log out.
     */
    private Provider provider;
    /**
     * When true, loadConfig hands a one-element KeyManager array to applyKeyManagers.
     */
    private boolean useKeyManager = true;
    /**
     * Filled from the first group of the config regex. Both resolveSlot and cleanup need it to
     * build a PKCS11JNI instance.
     */
    private String library;
    /**
     * Optional. When set, resolveSlot and cleanup use the three-argument PKCS11JNI constructor
     * instead of the shorter one.
     */
    private String slotName;

    /**
     * Static, so it affects every instance. It controls both the slot suffix appended in
     * loadConfig and the native cleanup that close runs on Windows.
     */
    public static boolean windowsCleanup = true;

    static boolean flag = false;

    public static boolean enabled = true;

    /**
     * Only sets defaults. No token access happens until loadConfig, so every getter returns null
     * before then.
     */
    private b() {
        this.configFile = new File(b$d$1.M(""));
        this.keyStorePassword = (char[]) passwordOf(b$d$1.M(""));
        // Shares the array reference rather than copying it, so both PINs are the same char[]
        // until a setter replaces one.
        this.keyPassword = keyStorePassword;
        this.alias = null;
    }

    /**
     * The byte argument is ignored; it only gives code in the same package a non-private way to
     * run the private constructor.
     */
    b(byte unused) {
        this();
    }

    /**
     * Returns whatever the call site in cell 2 yields, typed as b. The shown code keeps no
     * reference to it here.
     */
    public static b getInstance() {
        return instance();
    }

    /**
     * Builds the whole token state in order: config text, provider, key store, alias, key,
     * certificate, chain, key manager and thumbprint. Checked GeneralSecurityException and
     * IOException are wrapped in IllegalStateException. Unchecked failures, such as those from
     * resolveSlot or the null-certificate check, pass through unchanged.
     */
    public final void loadConfig() {
        log.debug(c$c.k(""));
        try {
            final String absolutePath = absolutePath(configFile);
            log.debug(c$c.k(""), absolutePath);
            final String configText = FileUtils.readFileToString(configFile);
            log.trace(configText);

            // parsear algunos parámetros significativos
            Pattern pattern = compile(c$c.k(""));
            // The matcher runs over the raw file text, before any slot suffix is added, so the
            // captured value comes from the file as written.
            Matcher matcher = matcher(pattern, configText);
            if (find(matcher)) {
                // Only group 1 of the first match is kept. Later matches in the same text are
                // ignored.
                this.library = group(matcher, 1);
                log.debug(c$c.k(""), this.library);
            } else {
                // library keeps whatever value it had before, which is null on a first load. With
                // windowsCleanup on, resolveSlot then throws IllegalStateException, and that
                // escapes this method's catch.
                log.warn(c$c.k(""));
            }
            String text = configText;
            if (windowsCleanup) {
                // Asking for the slot needs library, so this step has to follow the regex step
                // above.
                long slot = resolveSlot();
                // Negative results fall back to slot 0; for example a findSlot result of -1
                // becomes 0 before it is appended.
                if (slot < 0L) {
                    slot = 0L;
                }
                // The final text is the file contents, then the text from c$c.k, then the slot
                // number in decimal; for slot 2 the last character is 2.
                text = toText(
                        appendNumber(append(new StringBuilder(configText), c$c.k("")),
                                slot));
            }
            log.debug(c$c.k(""), text);
            // The text goes through bytesOf and back to a String below, so the provider receives
            // the same content the previous debug line logged.
            ByteArrayInputStream configStream = new ByteArrayInputStream((byte[]) bytesOf(text));
            // SunPKCS11.configure treats an argument that starts with "--" as inline configuration
            // rather than a file name, so the edited text is used directly and never written to
            // disk.
            SunPKCS11 pkcs11 = (SunPKCS11) new SunPKCS11().configure("--" + new String(configStream.readAllBytes()));
            addProvider(pkcs11);
            // Storing the provider here lets close log it out and remove it later.
            provider = pkcs11;

            keyStore = getKeyStore(c$c.k(""));
            // The PIN array is passed by reference, so changing its contents afterwards has no
            // effect on this load.
            loadKeyStore(keyStore, null, keyStorePassword);
            List<String> aliases = listAliases();

            // Elige el alias automáticamente si no se ha fijado antes
            if ((alias == null) && (aliases.size() > 0)) {
                alias = findAlias(aliases);
            }

            log.debug(c$c.k(""), alias);

            // The key is read with keyPassword, which differs from keyStorePassword only if
            // setKeyPassword or setKeyStorePassword was called.
            privateKey = (PrivateKey) getKey(keyStore, alias, keyPassword);
            certificate = (X509Certificate) getCert(keyStore, alias);
            // A missing certificate is treated as fatal. IllegalArgumentException is unchecked, so
            // it leaves loadConfig unwrapped.
            if (certificate == null) {
                throw new IllegalArgumentException(c$c.k(""));
            }
            // Stored as returned; the cast to X509Certificate[] requires the call-site result to
            // be an array of that exact type.
            certificateChain = (X509Certificate[]) getCertChain(keyStore, alias);
            log.debug(c$c.k(""), certificate);

            KeyManager[] keyManagers = new KeyManager[1];
            // The key manager holds a reference to this instance, so it sees later reloads through
            // the same object.
            keyManagers[0] = new SingleKeyManager(this);

            if (useKeyManager) {
                applyKeyManagers(keyManagers);
            }

            thumbprint = null; // la huella del certificado anterior ya no vale
            thumbprint = getThumbprint(); // persiste huella para uso futuro

            log.debug(c$c.k(""));
        } catch (GeneralSecurityException | IOException exception) {
            log.debug(c$c.k(""));
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Always allows one reload-and-retry; see checkKey.
     */
    public final boolean check() {
        return checkKey(true);
    }

    /**
     * Synchronized, so concurrent checks and their reloads run one at a time. The lock is
     * reentrant, which lets the retry call itself from inside the catch block.
     */
    private synchronized boolean checkKey(boolean allowRetry) {
        // Reached when loadConfig has never succeeded far enough to set keyStore; the state object
        // is not touched in that case.
        if (keyStore == null) {
            throw new IllegalStateException(b$d$1.M(""));
        }

        // The object returned by h.a() carries the status that this method switches; checkId is
        // attached to it on each change.
        h result = h.a();
        String checkId = label(b$d$1.M(""), b$d$1.M(""));

        try {
            log.debug(b$d$1.M(""), this.alias);
            // Reads the key again from the current store on each check, so a removed token or an
            // expired session shows up here as an exception.
            final Key key = recoverKey(keyStore, alias, keyPassword);
            // Turned into an exception so that a null key takes the same failure path, reload
            // included, as a thrown error.
            if (key == null) {
                throw new IllegalStateException(b$d$1.M(""));
            }
            // The result is unused. Touching the key is enough to make a broken key object fail
            // inside the try block.
            key.getAlgorithm();

            // Si el estado actual del certificado está declarado como caído
            // pero el acceso a la clave tiene éxito, entonces tendremos que
            // cambiar el estado a validado (VÁLIDO DE NUEVO)
            if (result.b()) {
                result.a(false); // VÁLIDO
                result.b(checkId);
            }
            return true;
        } catch (Exception ex) {
            log.error(b$d$1.M(""), ex);
            // llamada sólo una vez a reload
            if (allowRetry) {
                // Only the outer call has allowRetry set, so recursion is at most one level deep.
                // If reload fails, the code falls through to mark the failure here.
                if (reload()) {
                    // Its result is returned as is. When the retry fails, the state change happens
                    // in that inner call, not in this frame.
                    return checkKey(false);
                }
            }
            // si el estado actual del certificado
            // está como válido pero
            // el acceso a la clave falla,
            // entonces tendremos que establecer el estado como fallido
            // (NO VÁLIDO)
            if (!result.b()) {
                result.a(true); // NO VÁLIDO
                result.a(describe(ex));
                result.b(checkId);
            }
            return false;
        }
    }

    /**
     * Any RuntimeException from the property step or from loadConfig becomes false; loadConfig has
     * already turned its checked exceptions into IllegalStateException. Errors are not caught.
     */
    public final boolean reload() {
        try {
            // Runs before loadConfig, so the property is in place when the provider is configured
            // again.
            setProperty(c$c.k(""));
            loadConfig();
            return true;
        } catch (RuntimeException exception) {
            log.error(c$c.k(""), exception);
            return false;
        }
    }

    public final X509Certificate getCertificate() {
        return certificate;
    }

    public final X509Certificate[] getCertificateChain() {
        return certificateChain;
    }

    /**
     * Needs a loaded certificate; getName is called directly on whatever subjectPrincipal returns.
     */
    public final String getSubjectName() {
        Principal principal = subjectPrincipal(certificate);
        return principal.getName();
    }

    /**
     * Computed on first use and cached until loadConfig clears it. It is not synchronized, so two
     * threads may both compute it.
     */
    public final String getThumbprint() {
        if (thumbprint == null) {
            String algorithm = b$d$1.M("");
            thumbprint = es.zensavia.transport.util.a.a(certificate, algorithm);
        }
        return thumbprint;
    }

    /**
     * The flag is ignored; the value is computed on each call and never stored in the thumbprint
     * cache.
     */
    public final String thumbprint(boolean unused)
            throws ParserConfigurationException, TransformerException {
        return es.zensavia.transport.util.a.a(certificate, true);
    }

    public final PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * Stores the caller's array itself; it is used on the next loadConfig. keyPassword keeps
     * pointing at the previous array.
     */
    public final void setKeyStorePassword(char[] keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    /**
     * Used by the next loadConfig and by every later checkKey call.
     */
    public final void setKeyPassword(char[] keyPassword) {
        this.keyPassword = keyPassword;
    }

    /**
     * Copies the enumeration into a list in the order it yields aliases; findAlias relies on that
     * order for its index pairing.
     */
    private List<String> listAliases() throws KeyStoreException {
        Enumeration<String> aliases = this.listAliases(this.keyStore);
        List<String> result = new ArrayList<>();
        while (aliases.hasMoreElements()) {
            result.add(aliases.nextElement());
        }
        return result;
    }

    public final String getAlias() {
        return alias;
    }

    /**
     * Builds two parallel arrays in which index i holds an alias and its certificate. It passes
     * them to util.a.b, looks up a certificate for each returned name, and lets util.a.a choose
     * the final alias from that second pairing.
     */
    private String findAlias(List<String> aliases) throws KeyStoreException {
        // loadConfig only calls this with a non-empty list, so this guard covers other callers.
        if (aliases.isEmpty()) {
            throw new IllegalStateException(b$d$1.M(""));
        }
        X509Certificate[] certificates = new X509Certificate[aliases.size()];
        String[] aliasArray = new String[aliases.size()];
        for (int i = 0; i < aliases.size(); i++) {
            String alias = aliases.get(i);
            aliasArray[i] = alias;
            certificates[i] = (X509Certificate) certByAlias(this.keyStore,
                    alias);
        }
        String[] names = es.zensavia.transport.util.a.b(aliasArray, certificates);
        // Rebuilt at the size of names so that certificates[i] matches names[i], however many
        // names util.a.b returns.
        certificates = new X509Certificate[names.length];
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            certificates[i] = (X509Certificate) certByName(this.keyStore, name);
        }
        String alias = es.zensavia.transport.util.a.a(names, certificates);
        // A null choice is an error here, so loadConfig never keeps a null alias that came from
        // this path.
        if (alias == null) {
            throw new IllegalStateException(b$d$1.M(""));
        }
        return alias;
    }

    /**
     * Takes effect on the next loadConfig; the current provider and key store are left as they
     * are.
     */
    public final void setConfigFile(File configFile) {
        this.configFile = configFile;
    }

    /**
     * Read by resolveSlot on the next load and by cleanup on close.
     */
    public final void setSlotName(String slotName) {
        this.slotName = slotName;
    }

    /**
     * Logs out and removes the provider, then on Windows runs the native cleanup from the finally
     * block, even if removal throws. keyStore, key and certificate fields are kept.
     */
    public final void close() {
        try {
            try {
                if (this.provider != null) {
                    // The value stored in provider is the configured SunPKCS11 instance, and
                    // SunPKCS11 extends AuthProvider, so the cast holds for values set by
                    // loadConfig.
                    AuthProvider authProvider = (AuthProvider) this.provider;
                    logoutProvider(authProvider);
                }
            } catch (LoginException exception) {
                // A failed logout is only logged at info level, so removal and cleanup still go
                // ahead.
                log.info(c$c.k(""), exception);
            }
            // Runs even when provider is null, for example when close is called before any load.
            removeProvider(c$c.k(""));
            this.provider = null;
        } finally {
            if (windowsCleanup && SystemUtils.IS_OS_WINDOWS) {
                cleanup();
            }
        }
    }

    /**
     * Needs library from a previous regex match. The int that findSlot returns is widened to long
     * in loadConfig.
     */
    private int resolveSlot() {
        log.debug(b$d$1.M(""));
        if (library == null) {
            throw new IllegalStateException(b$d$1.M(""));
        }
        // Every failure, including a constructor failure, becomes IllegalStateException with the
        // cause kept, and loadConfig does not catch it.
        try {
            PKCS11JNI slot;
            if (slotName == null) {
                slot = new PKCS11JNI(library);
            } else {
                // Builds the instance with 1L here, while cleanup builds it with 0L for the same
                // slot name and library.
                slot = new PKCS11JNI(slotName, library, 1L);
            }
            return findSlot(slot, b$d$1.M(""));
        } catch (Exception exception) {
            throw new IllegalStateException(b$d$1.M(""), exception);
        }
    }

    /**
     * Never throws. A missing library and any exception are only logged, so close can always
     * finish.
     */
    private void cleanup() {
        log.info(b$d$1.M(""));
        if (library == null) {
            log.error(b$d$1.M(""));
            return;
        }
        try {
            log.info(b$d$1.M(""));
            PKCS11JNI slot;
            if (slotName == null) {
                slot = new PKCS11JNI(library, 0L);
            } else {
                slot = new PKCS11JNI(slotName, library, 0L);
            }
            // Runs on the fresh instance built just above, not on the one used when resolving the
            // slot.
            releaseLibrary(slot);
            log.info(b$d$1.M(""));
        } catch (Exception exception) {
            log.error(b$d$1.M(""), exception);
        }
    }

    /**
     * A null argument returns false and logs a warning. Otherwise sameText compares the argument
     * with the cached or freshly computed thumbprint, in that order.
     */
    public final boolean matchesThumbprint(String thumbprint) {
        String ourThumbprint = getThumbprint();
        log.debug(b$d$1.M(""), thumbprint, ourThumbprint);
        if (thumbprint != null && sameText(thumbprint, ourThumbprint)) {
            return true;
        } else {
            log.warn(b$d$1.M(""));
            return false;
        }
    }

    // Método de arranque de las llamadas dinámicas; se localiza por nombre
    private static Object bR(Object lookup, Object key, Object callType, Object encoded) {
        // Bootstrap used by every wrapper. It derives four int keys from the first eight chars of
        // the key argument and decodes the encoded chars in place with a keyed mixing pass. It
        // reads a class name, a method name and a descriptor from the decoded chars, resolves a
        // static or virtual method handle, adapts it to callType and wraps it in a
        // ConstantCallSite.
        MethodHandle target;
        try {
            int mix0 = 0;
            int mix1 = 0;
            int mix2 = 0;
            int mix3 = 0;
            char[] input;
            // Either argument may be a char[] or a String. The failed cast throws
            // ClassCastException, which selects the String branch.
            try {
                input = (char[]) key;
            } catch (Exception notChars) {
                input = ((String) key).toCharArray();
            }
            // Each key packs two chars with the odd-index char in the high half; chars 0x0041 and
            // 0x0002 give 0x00020041. A key shorter than 8 chars throws inside the try block and
            // ends as BootstrapMethodError.
            int[] keys = new int[]{
                    (input[1] << 16) + input[0],
                    (input[3] << 16) + input[2],
                    (input[5] << 16) + input[4],
                    (input[7] << 16) + input[6]
            };
            char[] args;
            try {
                // A char[] argument is decoded in place and therefore changed; a String argument
                // is decoded into a new array from toCharArray.
                args = (char[]) encoded;
            } catch (Exception notChars) {
                args = ((String) encoded).toCharArray();
            }
            int length = args.length;
            for (int index = 0; index < length; index++) {
                // The four accumulators are refreshed once per block of 8 chars and are never
                // reset, so each block depends on every block before it.
                if (index % 8 == 0) {
                    // Each of the 48 rounds adds to one accumulator from its partner and the key
                    // round % 4 plus the round number; int overflow simply wraps.
                    for (int round = 0; round <= 47; round++) {
                        mix1 += (mix0 + ((mix0 << 6) ^ (mix0 >> 8)))
                                + (keys[(round % 4)] + round);
                        mix0 += (mix1 + ((mix1 << 6) ^ (mix1 >> 8)))
                                + (keys[(round % 4)] + round);
                        mix3 += (mix2 + ((mix2 << 6) ^ (mix2 >> 8)))
                                + (keys[(round % 4)] + round);
                        mix2 += (mix3 + ((mix3 << 6) ^ (mix3 >> 8)))
                                + (keys[(round % 4)] + round);
                    }
                }
                // Positions 0 and 4 of each block use the upper half of mix0, positions 1 and 5
                // the low bits of mix1, positions 2 and 6 the upper half of mix2, and positions 3
                // and 7 the low bits of mix3. The char cast keeps 16 bits.
                switch (index % 8) {
                    case 0:
                        args[index] = (char) (mix0 >> 16 ^ args[index]);
                        break;
                    case 1:
                        args[index] = (char) (mix1 ^ args[index]);
                        break;
                    case 2:
                        args[index] = (char) (mix2 >> 16 ^ args[index]);
                        break;
                    case 3:
                        args[index] = (char) (mix3 ^ args[index]);
                        break;
                    case 4:
                        args[index] = (char) (mix0 >> 16 ^ args[index]);
                        break;
                    case 5:
                        args[index] = (char) (mix1 ^ args[index]);
                        break;
                    case 6:
                        args[index] = (char) (mix2 >> 16 ^ args[index]);
                        break;
                    case 7:
                        args[index] = (char) (mix3 ^ args[index]);
                        break;
                }
            }
            MethodHandle handle = null;
            // One particular marker character in the first decoded slot selects findStatic; any
            // other value selects findVirtual.
            switch (args[0]) {
                case '¸':
                    // Layout: args[1] holds the class name length n, the name starts at 2,
                    // args[n+2] holds the method name length m, the name starts at n+3, and the
                    // descriptor runs from n+m+3 to the end. With n=3 and m=2 the name is at 6 and
                    // 7 and the descriptor starts at 8.
                    handle = ((MethodHandles.Lookup) lookup).findStatic(
                            java.lang.Class.forName(new String(args, 2, args[1])),
                            new String(args, args[1] + 3, args[args[1] + 2]),
                            java.lang.invoke.MethodType.fromMethodDescriptorString(
                                    new String(args,
                                            (args[1] + args[args[1] + 2]) + 3, args.length
                                                    - ((args[1] + args[args[1] + 2]) + 3)),
                                    b.class.getClassLoader()));
                    break;
                default:
                    handle = ((MethodHandles.Lookup) lookup).findVirtual(
                            java.lang.Class.forName(new String(args, 2, args[1])),
                            new String(args, args[1] + 3, args[args[1] + 2]),
                            java.lang.invoke.MethodType.fromMethodDescriptorString(
                                    new String(args,
                                            (args[1] + args[args[1] + 2]) + 3, args.length
                                                    - ((args[1] + args[args[1] + 2]) + 3)),
                                    b.class.getClassLoader()));
                    break;
            }
            // Adapts the resolved handle to the exact type the caller asked for; Linkage.link then
            // checks that the target has that type.
            target = handle.asType((java.lang.invoke.MethodType) callType);
        } catch (Exception exception) {
            // Any failure, from decoding to lookup to asType, becomes a BootstrapMethodError with
            // no cause attached.
            throw new BootstrapMethodError();
        }
        // A constant site, so its target is fixed for good once a cell holds it.
        return new ConstantCallSite(target);
    }

    /**
     * Process-wide cache of linked call sites and method handles. Each cell holds either a value
     * or the LinkageError that linking produced.
     */
    private static final class Linkage {
        /**
         * Indices 0 to 31 are each owned by exactly one method of b, so a new wrapper needs a free
         * index and a larger array.
         */
        static final AtomicReferenceArray<Linkage> cells
                = new AtomicReferenceArray<>(32);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first writer wins. A thread that loses the race gets the value the winner stored, so
         * every caller shares one result per cell.
         */
        static Linkage keep(int code, Object value, LinkageError error) {
            cells.compareAndSet(code, null, new Linkage(value, error));
            return cells.get(code);
        }

        /**
         * A stored error is thrown again on every use, so a failed link stays failed for the life
         * of the class.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with lookup, name, type and encoded data, then checks the result
         * before it is cached.
         */
        static Object link(MethodHandle hook, Object... args) {
            try {
                Object site = hook.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the MethodType the wrapper passed in; a site whose target has any
                // other type is rejected.
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Needs a hook whose first parameter is MethodHandles.Lookup and that takes at least two
         * parameters. It passes the hook's result through an identity handle of the class in
         * args[2], which checks the value against that class.
         */
        static Object constant(MethodHandle hook, Object... args) {
            try {
                if ((hook.type().parameterCount() < 2)
                        || (hook.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(hook.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Turns a reflective failure into the matching LinkageError. IncompatibleClassChangeError
         * is the default, and a cause that is already a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException problem) {
            if (problem.getCause() instanceof LinkageError) {
                return (LinkageError) problem.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(problem.getMessage());
            if (problem instanceof IllegalAccessException) {
                error = new IllegalAccessError(problem.getMessage());
            }
            if (problem instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(problem.getMessage());
            }
            if (problem instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(problem.getMessage());
            }
            // Keeps the original cause when there is one, otherwise the reflective exception
            // itself, so the stack trace is not lost.
            error.initCause(problem.getCause() == null ? problem : problem.getCause());
            return error;
        }

        /**
         * The unchecked cast to the erased T lets any throwable, checked ones included, leave a
         * method without being wrapped. That is how a GeneralSecurityException from a wrapper can
         * reach loadConfig's catch.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable throwable)
                throws T {
            throw (T) throwable;
        }
    }

    /**
     * The wrapper pattern that cells 2 to 31 repeat. On first use it links through bootstrapHandle
     * and caches the result or the error, then invokes the cached target with invokeExact and
     * rethrows whatever that throws unchanged.
     */
    private static Object passwordOf(Object arg1) {
        Linkage cell = Linkage.cells.get(0);
        Object result;
        try {
            if (cell == null) {
                try {
                    // The MethodType passed here, one Object to Object, must match the invokeExact
                    // call below exactly, or link rejects the site.
                    cell = Linkage.keep(0,
                            Linkage.link(bootstrapHandle(),
                                    MethodHandles.lookup(), "", objectType(), ""),
                            null);
                } catch (LinkageError error) {
                    // Caching the error means later calls fail at once with the same LinkageError
                    // instead of linking again.
                    cell = Linkage.keep(0, null, error);
                }
            }
            result
                    = (Object) ((CallSite) cell.get()).getTarget()
                    .invokeExact(arg1);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException> rethrow(throwable);
        }
        return result;
    }

    /**
     * Caches, in cell 1, a handle to a static method of b with the shape from bootstrapType: four
     * Object parameters and an Object result, the same shape as bR.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(b.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are mapped to LinkageError first, so the cell only ever
                // holds an Error subtype.
                cell = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                cell = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Four Object parameters and an Object result; Linkage.link passes the lookup, name, type and
     * encoded data in that order.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameters
                = new Class<?>[]{Object.class, Object.class, Object.class,
                    Object.class};
        return MethodType
                .methodType(Object.class, parameters);
    }

    /**
     * Shared by cells 0 and 11; both take one Object and return Object, which the caller casts.
     */
    private static MethodType objectType() {
        final Class<?>[] parameters = new Class<?>[]{Object.class};
        return MethodType
                .methodType(Object.class, parameters);
    }

    /**
     * Cell 2. It takes no arguments and the target must return b exactly.
     */
    private static b instance() {
        Linkage cell = Linkage.cells.get(2);
        b result;
        try {
            if (cell == null) {
                try {
                    cell = Linkage.keep(2,
                            Linkage.link(bootstrapHandle(),
                                    MethodHandles.lookup(), "", instanceType(), ""),
                            null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(2, null, error);
                }
            }
            result = (b) ((CallSite) cell.get()).getTarget()
                    .invokeExact();
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException> rethrow(throwable);
        }
        return result;
    }

    private static MethodType instanceType() {
        final Class<?>[] parameters = new Class<?>[]{};
        return MethodType
                .methodType(b.class, parameters);
    }

    /**
     * Cell 3, one Object to String; loadConfig only logs the result.
     */
    private static String absolutePath(Object arg1) {
        Linkage cell = Linkage.cells.get(3);
        String result;
        try {
            if (cell == null) {
                try {
                    cell = Linkage.keep(3,
                            Linkage.link(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType(), ""),
                            null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(3, null, error);
                }
            }
            result
                    = (String) ((CallSite) cell.get()).getTarget()
                    .invokeExact(arg1);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException> rethrow(throwable);
        }
        return result;
    }

    /**
     * Shared by cells 3, 8 and 21, each of which takes one Object and returns a String.
     */
    private static MethodType stringType() {
        final Class<?>[] parameters = new Class<?>[]{Object.class};
        return MethodType
                .methodType(String.class, parameters);
    }

    /**
     * Cell 4; its boolean result decides whether loadConfig sets library or only logs a warning.
     */
    private static boolean find(Object arg1) {
        Linkage cell = Linkage.cells.get(4);
        boolean result;
        try {
            if (cell == null) {
                try {
                    cell = Linkage.keep(4,
                            Linkage.link(bootstrapHandle(),
                                    MethodHandles.lookup(), "", objectBooleanType(), ""),
                            null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(4, null, error);
                }
            }
            result
                    = (boolean) ((CallSite) cell.get()).getTarget()
                    .invokeExact(arg1);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException> rethrow(throwable);
        }
        return result;
    }

    private static MethodType objectBooleanType() {
        final Class<?>[] parameters = new Class<?>[]{Object.class};
        return MethodType
                .methodType(boolean.class, parameters);
    }

    /**
     * Cell 5. It takes the pattern and the text, in that order, and returns the Matcher that find
     * and group then use.
     */
    private static Matcher matcher(Object arg1, Object arg2) {
        Linkage cell = Linkage.cells.get(5);
        Matcher result;
        try {
            if (cell == null) {
                try {
                    cell = Linkage.keep(5,
                            Linkage.link(bootstrapHandle(),
                                    MethodHandles.lookup(), "", matcherType(), ""),
                            null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(5, null, error);
                }
            }
            result
                    = (Matcher) ((CallSite) cell.get()).getTarget()
                    .invokeExact(arg1, arg2);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException> rethrow(throwable);
        }
        return result;
    }

    private static MethodType matcherType() {
        final Class<?>[] parameters
                = new Class<?>[]{Object.class, Object.class};
        return MethodType
                .methodType(Matcher.class, parameters);
    }

    /**
     * Cell 6; its result is the Pattern passed to matcher.
     */
    private static Pattern compile(Object arg1) {
        Linkage cell = Linkage.cells.get(6);
        Pattern result;
        try {
            if (cell == null) {
                try {
                    cell = Linkage.keep(6,
                            Linkage.link(bootstrapHandle(),
                                    MethodHandles.lookup(), "", patternType(), ""),
                            null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(6, null, error);
                }
            }
            result
                    = (Pattern) ((CallSite) cell.get()).getTarget()
                    .invokeExact(arg1);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException> rethrow(throwable);
        }
        return result;
    }

    private static MethodType patternType() {
        final Class<?>[] parameters = new Class<?>[]{Object.class};
        return MethodType
                .methodType(Pattern.class, parameters);
    }

    /**
     * Cell 7. The int argument stays primitive in the type so that loadConfig can pass 1 without
     * boxing.
     */
    private static String group(Object arg1, int arg2) {
        Linkage cell = Linkage.cells.get(7);
        String result;
        try {
            if (cell == null) {
                try {
                    cell = Linkage.keep(7,
                            Linkage.link(bootstrapHandle(),
                                    MethodHandles.lookup(), "", groupType(), ""),
                            null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(7, null, error);
                }
            }
            result
                    = (String) ((CallSite) cell.get()).getTarget()
                    .invokeExact(arg1, arg2);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException> rethrow(throwable);
        }
        return result;
    }

    private static MethodType groupType() {
        final Class<?>[] parameters
                = new Class<?>[]{Object.class, int.class};
        return MethodType
                .methodType(String.class, parameters);
    }

    /**
     * Cell 8; turns the builder from appendNumber into the config text.
     */
    private static String toText(Object arg1) {
        Linkage cell = Linkage.cells.get(8);
        String result;
        try {
            if (cell == null) {
                try {
                    cell = Linkage.keep(8,
                            Linkage.link(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType(), ""),
                            null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(8, null, error);
                }
            }
            result
                    = (String) ((CallSite) cell.get()).getTarget()
                    .invokeExact(arg1);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException> rethrow(throwable);
        }
        return result;
    }

    /**
     * Cell 9. The long slot is appended to the builder from append, and the builder is returned
     * for toText.
     */
    private static StringBuilder appendNumber(Object arg1, long arg2) {
        Linkage cell = Linkage.cells.get(9);
        StringBuilder result;
        try {
            if (cell == null) {
                try {
                    cell = Linkage.keep(9,
                            Linkage.link(bootstrapHandle(),
                                    MethodHandles.lookup(), "", appendLongType(), ""),
                            null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(9, null, error);
                }
            }
            result
                    = (StringBuilder) ((CallSite) cell.get()).getTarget()
                    .invokeExact(arg1, arg2);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException> rethrow(throwable);
        }
        return result;
    }

    private static MethodType appendLongType() {
        final Class<?>[] parameters
                = new Class<?>[]{Object.class, long.class};
        return MethodType
                .methodType(StringBuilder.class, parameters);
    }

    /**
     * Cell 10; takes a builder that starts with the file text and returns a builder.
     */
    private static StringBuilder append(Object arg1, Object arg2) {
        Linkage cell = Linkage.cells.get(10);
        StringBuilder result;
        try {
            if (cell == null) {
                try {
                    cell = Linkage.keep(10,
                            Linkage.link(bootstrapHandle(),
                                    MethodHandles.lookup(), "", pairStringBuilderType(), ""),
                            null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(10, null, error);
                }
            }
            result
                    = (StringBuilder) ((CallSite) cell.get()).getTarget()
                    .invokeExact(arg1, arg2);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException> rethrow(throwable);
        }
        return result;
    }

    private static MethodType pairStringBuilderType() {
        final Class<?>[] parameters
                = new Class<?>[]{Object.class, Object.class};
        return MethodType
                .methodType(StringBuilder.class, parameters);
    }

    /**
     * Cell 11; loadConfig casts its result to byte[] for the input stream.
     */
    private static Object bytesOf(Object arg1) {
        Linkage cell = Linkage.cells.get(11);
        Object result;
        try {
            if (cell == null) {
                try {
                    cell = Linkage.keep(11,
                            Linkage.link(bootstrapHandle(),
                                    MethodHandles.lookup(), "", objectType(), ""),
                            null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(11, null, error);
                }
            }
            result
                    = (Object) ((CallSite) cell.get()).getTarget()
                    .invokeExact(arg1);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException> rethrow(throwable);
        }
        return result;
    }

    /**
     * Cell 12; loadConfig ignores the int result.
     */
    private static int addProvider(Object arg1) {
        Linkage cell = Linkage.cells.get(12);
        int result;
        try {
            if (cell == null) {
                try {
                    cell = Linkage.keep(12,
                            Linkage.link(bootstrapHandle(),
                                    MethodHandles.lookup(), "", intType(), ""),
                            null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(12, null, error);
                }
            }
            result
                    = (int) ((CallSite) cell.get()).getTarget()
                    .invokeExact(arg1);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException> rethrow(throwable);
        }
        return result;
    }

    private static MethodType intType() {
        final Class<?>[] parameters = new Class<?>[]{Object.class};
        return MethodType
                .methodType(int.class, parameters);
    }

    /**
     * Cell 13; its result becomes the keyStore field that checkKey needs.
     */
    private static KeyStore getKeyStore(Object arg1) {
        Linkage cell = Linkage.cells.get(13);
        KeyStore result;
        try {
            if (cell == null) {
                try {
                    cell = Linkage.keep(13,
                            Linkage.link(bootstrapHandle(),
                                    MethodHandles.lookup(), "", keyStoreType(), ""),
                            null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(13, null, error);
                }
            }
            result
                    = (KeyStore) ((CallSite) cell.get()).getTarget()
                    .invokeExact(arg1);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException> rethrow(throwable);
        }
        return result;
    }

    private static MethodType keyStoreType() {
        final Class<?>[] parameters = new Class<?>[]{Object.class};
        return MethodType
                .methodType(KeyStore.class, parameters);
    }

    /**
     * Cell 14. There is no return value, so a failure shows up only as an exception.
     */
    private static void loadKeyStore(Object arg1, Object arg2, char[] pin) {
        Linkage cell = Linkage.cells.get(14);
        try {
            if (cell == null) {
                try {
                    cell = Linkage.keep(14,
                            Linkage.link(bootstrapHandle(),
                                    MethodHandles.lookup(), "", loadType(), ""),
                            null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(14, null, error);
                }
            }
            ((CallSite) cell.get()).getTarget()
                    .invokeExact(arg1, arg2, pin);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException> rethrow(throwable);
        }
    }

    private static MethodType loadType() {
        final Class<?>[] parameters
                = new Class<?>[]{Object.class, Object.class, char[].class};
        return MethodType
                .methodType(void.class, parameters);
    }

    /**
     * Cell 15. keyType is shared with cell 20, and both take the store, the alias and a char[]
     * PIN.
     */
    private static Key getKey(Object arg1, Object arg2, char[] pin) {
        Linkage cell = Linkage.cells.get(15);
        Key result;
        try {
            if (cell == null) {
                try {
                    cell = Linkage.keep(15,
                            Linkage.link(bootstrapHandle(),
                                    MethodHandles.lookup(), "", keyType(), ""),
                            null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(15, null, error);
                }
            }
            result
                    = (Key) ((CallSite) cell.get()).getTarget()
                    .invokeExact(arg1, arg2, pin);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException> rethrow(throwable);
        }
        return result;
    }

    private static MethodType keyType() {
        final Class<?>[] parameters
                = new Class<?>[]{Object.class, Object.class, char[].class};
        return MethodType
                .methodType(Key.class, parameters);
    }

    /**
     * Cell 16; a null result makes loadConfig throw IllegalArgumentException.
     */
    private static Certificate getCert(Object arg1, Object arg2) {
        Linkage cell = Linkage.cells.get(16);
        Certificate result;
        try {
            if (cell == null) {
                try {
                    cell = Linkage.keep(16,
                            Linkage.link(bootstrapHandle(),
                                    MethodHandles.lookup(), "", certificateType(), ""),
                            null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(16, null, error);
                }
            }
            result
                    = (Certificate) ((CallSite) cell.get()).getTarget()
                    .invokeExact(arg1, arg2);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException> rethrow(throwable);
        }
        return result;
    }

    private static MethodType certificateType() {
        final Class<?>[] parameters
                = new Class<?>[]{Object.class, Object.class};
        return MethodType
                .methodType(Certificate.class, parameters);
    }

    /**
     * Cell 17; typed as Object, and loadConfig casts it to X509Certificate[].
     */
    private static Object getCertChain(Object arg1, Object arg2) {
        Linkage cell = Linkage.cells.get(17);
        Object result;
        try {
            if (cell == null) {
                try {
                    cell = Linkage.keep(17,
                            Linkage.link(bootstrapHandle(),
                                    MethodHandles.lookup(), "", pairObjectType(), ""),
                            null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(17, null, error);
                }
            }
            result
                    = (Object) ((CallSite) cell.get()).getTarget()
                    .invokeExact(arg1, arg2);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException> rethrow(throwable);
        }
        return result;
    }

    private static MethodType pairObjectType() {
        final Class<?>[] parameters
                = new Class<?>[]{Object.class, Object.class};
        return MethodType
                .methodType(Object.class, parameters);
    }

    /**
     * Cell 18; called only when useKeyManager is true.
     */
    private static void applyKeyManagers(KeyManager[] keyManagers) {
        Linkage cell = Linkage.cells.get(18);
        try {
            if (cell == null) {
                try {
                    cell = Linkage.keep(18,
                            Linkage.link(bootstrapHandle(),
                                    MethodHandles.lookup(), "", keyManagersType(), ""),
                            null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(18, null, error);
                }
            }
            ((CallSite) cell.get()).getTarget()
                    .invokeExact(keyManagers);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException> rethrow(throwable);
        }
    }

    private static MethodType keyManagersType() {
        final Class<?>[] parameters = new Class<?>[]{KeyManager[].class};
        return MethodType
                .methodType(void.class, parameters);
    }

    /**
     * Cell 19; two Objects to a String used as checkId in checkKey.
     */
    private static String label(Object arg1, Object arg2) {
        Linkage cell = Linkage.cells.get(19);
        String result;
        try {
            if (cell == null) {
                try {
                    cell = Linkage.keep(19,
                            Linkage.link(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringPairType(), ""),
                            null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(19, null, error);
                }
            }
            result
                    = (String) ((CallSite) cell.get()).getTarget()
                    .invokeExact(arg1, arg2);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException> rethrow(throwable);
        }
        return result;
    }

    private static MethodType stringPairType() {
        final Class<?>[] parameters
                = new Class<?>[]{Object.class, Object.class};
        return MethodType
                .methodType(String.class, parameters);
    }

    /**
     * Cell 20. It has the same type as cell 15 but is linked separately, and it is called on every
     * check.
     */
    private static Key recoverKey(Object arg1, Object arg2, char[] pin) {
        Linkage cell = Linkage.cells.get(20);
        Key result;
        try {
            if (cell == null) {
                try {
                    cell = Linkage.keep(20,
                            Linkage.link(bootstrapHandle(),
                                    MethodHandles.lookup(), "", keyType(), ""),
                            null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(20, null, error);
                }
            }
            result
                    = (Key) ((CallSite) cell.get()).getTarget()
                    .invokeExact(arg1, arg2, pin);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException> rethrow(throwable);
        }
        return result;
    }

    /**
     * Cell 21; turns the caught exception into the text stored in the status object.
     */
    private static String describe(Object arg1) {
        Linkage cell = Linkage.cells.get(21);
        String result;
        try {
            if (cell == null) {
                try {
                    cell = Linkage.keep(21,
                            Linkage.link(bootstrapHandle(),
                                    MethodHandles.lookup(), "", stringType(), ""),
                            null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(21, null, error);
                }
            }
            result
                    = (String) ((CallSite) cell.get()).getTarget()
                    .invokeExact(arg1);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException> rethrow(throwable);
        }
        return result;
    }

    /**
     * Cell 22; reload calls it before loadConfig.
     */
    private static void setProperty(Object arg1) {
        Linkage cell = Linkage.cells.get(22);
        try {
            if (cell == null) {
                try {
                    cell = Linkage.keep(22,
                            Linkage.link(bootstrapHandle(),
                                    MethodHandles.lookup(), "", voidObjectType(), ""),
                            null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(22, null, error);
                }
            }
            ((CallSite) cell.get()).getTarget()
                    .invokeExact(arg1);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException> rethrow(throwable);
        }
    }

    private static MethodType voidObjectType() {
        final Class<?>[] parameters = new Class<?>[]{Object.class};
        return MethodType
                .methodType(void.class, parameters);
    }

    /**
     * Cell 23; getSubjectName calls getName on the result directly.
     */
    private static Principal subjectPrincipal(Object arg1) {
        Linkage cell = Linkage.cells.get(23);
        Principal result;
        try {
            if (cell == null) {
                try {
                    cell = Linkage.keep(23,
                            Linkage.link(bootstrapHandle(),
                                    MethodHandles.lookup(), "", principalType(), ""),
                            null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(23, null, error);
                }
            }
            result
                    = (Principal) ((CallSite) cell.get()).getTarget()
                    .invokeExact(arg1);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException> rethrow(throwable);
        }
        return result;
    }

    private static MethodType principalType() {
        final Class<?>[] parameters = new Class<?>[]{Object.class};
        return MethodType
                .methodType(Principal.class, parameters);
    }

    /**
     * Cell 24; the raw Enumeration is copied into a list by the instance listAliases.
     */
    private static Enumeration listAliases(Object arg1) {
        Linkage cell = Linkage.cells.get(24);
        Enumeration result;
        try {
            if (cell == null) {
                try {
                    cell = Linkage.keep(24,
                            Linkage.link(bootstrapHandle(),
                                    MethodHandles.lookup(), "", enumerationType(), ""),
                            null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(24, null, error);
                }
            }
            result
                    = (Enumeration) ((CallSite) cell.get()).getTarget()
                    .invokeExact(arg1);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException> rethrow(throwable);
        }
        return result;
    }

    private static MethodType enumerationType() {
        final Class<?>[] parameters = new Class<?>[]{Object.class};
        return MethodType
                .methodType(Enumeration.class, parameters);
    }

    /**
     * Cell 25; fills the certificate array by alias in findAlias.
     */
    private static Certificate certByAlias(Object arg1, Object arg2) {
        Linkage cell = Linkage.cells.get(25);
        Certificate result;
        try {
            if (cell == null) {
                try {
                    cell = Linkage.keep(25,
                            Linkage.link(bootstrapHandle(),
                                    MethodHandles.lookup(), "", certificateType(), ""),
                            null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(25, null, error);
                }
            }
            result
                    = (Certificate) ((CallSite) cell.get()).getTarget()
                    .invokeExact(arg1, arg2);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException> rethrow(throwable);
        }
        return result;
    }

    /**
     * Cell 26; fills the second certificate array from the names util.a.b returns.
     */
    private static Certificate certByName(Object arg1, Object arg2) {
        Linkage cell = Linkage.cells.get(26);
        Certificate result;
        try {
            if (cell == null) {
                try {
                    cell = Linkage.keep(26,
                            Linkage.link(bootstrapHandle(),
                                    MethodHandles.lookup(), "", certificateType(), ""),
                            null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(26, null, error);
                }
            }
            result
                    = (Certificate) ((CallSite) cell.get()).getTarget()
                    .invokeExact(arg1, arg2);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException> rethrow(throwable);
        }
        return result;
    }

    /**
     * Cell 27. It declares LoginException, and rethrow lets that checked exception reach the catch
     * in close.
     */
    private static void logoutProvider(Object arg1) throws LoginException {
        Linkage cell = Linkage.cells.get(27);
        try {
            if (cell == null) {
                try {
                    cell = Linkage.keep(27,
                            Linkage.link(bootstrapHandle(),
                                    MethodHandles.lookup(), "", voidObjectType(), ""),
                            null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(27, null, error);
                }
            }
            ((CallSite) cell.get()).getTarget()
                    .invokeExact(arg1);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException> rethrow(throwable);
        }
    }

    /**
     * Cell 28; called by close whether or not a provider is set.
     */
    private static void removeProvider(Object arg1) {
        Linkage cell = Linkage.cells.get(28);
        try {
            if (cell == null) {
                try {
                    cell = Linkage.keep(28,
                            Linkage.link(bootstrapHandle(),
                                    MethodHandles.lookup(), "", voidObjectType(), ""),
                            null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(28, null, error);
                }
            }
            ((CallSite) cell.get()).getTarget()
                    .invokeExact(arg1);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException> rethrow(throwable);
        }
    }

    /**
     * Cell 29; the int result is the slot number that loadConfig clamps and appends.
     */
    private static int findSlot(Object arg1, Object arg2) {
        Linkage cell = Linkage.cells.get(29);
        int result;
        try {
            if (cell == null) {
                try {
                    cell = Linkage.keep(29,
                            Linkage.link(bootstrapHandle(),
                                    MethodHandles.lookup(), "", pairIntType(), ""),
                            null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(29, null, error);
                }
            }
            result
                    = (int) ((CallSite) cell.get()).getTarget()
                    .invokeExact(arg1, arg2);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException> rethrow(throwable);
        }
        return result;
    }

    private static MethodType pairIntType() {
        final Class<?>[] parameters
                = new Class<?>[]{Object.class, Object.class};
        return MethodType
                .methodType(int.class, parameters);
    }

    /**
     * Cell 30; cleanup catches and logs any exception it throws.
     */
    private static void releaseLibrary(Object arg1) {
        Linkage cell = Linkage.cells.get(30);
        try {
            if (cell == null) {
                try {
                    cell = Linkage.keep(30,
                            Linkage.link(bootstrapHandle(),
                                    MethodHandles.lookup(), "", voidObjectType(), ""),
                            null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(30, null, error);
                }
            }
            ((CallSite) cell.get()).getTarget()
                    .invokeExact(arg1);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException> rethrow(throwable);
        }
    }

    /**
     * Cell 31; its boolean result alone decides matchesThumbprint once the argument is known to be
     * non-null.
     */
    private static boolean sameText(Object arg1, Object arg2) {
        Linkage cell = Linkage.cells.get(31);
        boolean result;
        try {
            if (cell == null) {
                try {
                    cell = Linkage.keep(31,
                            Linkage.link(bootstrapHandle(),
                                    MethodHandles.lookup(), "", pairBooleanType(), ""),
                            null);
                } catch (LinkageError error) {
                    cell = Linkage.keep(31, null, error);
                }
            }
            result
                    = (boolean) ((CallSite) cell.get()).getTarget()
                    .invokeExact(arg1, arg2);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException> rethrow(throwable);
        }
        return result;
    }

    private static MethodType pairBooleanType() {
        final Class<?>[] parameters
                = new Class<?>[]{Object.class, Object.class};
        return MethodType
                .methodType(boolean.class, parameters);
    }
}
