/*
 * Prepares a native-library folder tree under a base directory set through a(File). a() creates a
 * library folder and its subfolders, and outside Linux copies resources found beside this class
 * into them. It then picks one subfolder from a value read at construction and appends its path to
 * a static path array of ClassLoader. Depending on a second value read at construction, it also
 * writes a small text file describing the library. Many library calls go through private static
 * helpers, each of which links one call site through a bootstrap handle and caches that site, or
 * its linkage failure, in one of 54 Linkage.cells slots; a(File) must be called before a().
 */
package es.zensavia.transport.d;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prepara los directorios de librerías nativas bajo un directorio base.
 *
 * <p>
 * Crea los subdirectorios, copia en ellos recursos del JAR (fuera de Linux),
 * añade la ruta elegida a un campo estático de {@link ClassLoader} y, según
 * la configuración, escribe un archivo auxiliar con la ruta de la librería.</p>
 *
 */
public class c {
    /** Logger de SLF4J para esta clase. */
    private static final Logger LOG = LoggerFactory.getLogger(c.class);
    /** Nombre del archivo de librería (sin ruta). */
    private static String libFileName = b$d$1.M("");
    /** Valor booleano que se incluye en el contenido del archivo auxiliar. */
    private static boolean versioned = true;
    /** Nombres de los archivos que se copian desde el JAR fuera de Linux. */
    private final List<String> files = new ArrayList<>();
    /** Subdirectorios que se crean dentro del directorio de librerías. */
    private String[] subDirs = {b$d$1.M(""), b$d$1.M(""),
            b$d$1.M(""), b$d$1.M("")};
    /** Directorio base donde se extraerán las librerías. */
    private File baseDir = null;
    /** Valor leído al construir que decide el subdirectorio de librerías elegido. */
    private final String osId;
    /** Ruta que se escribe en el archivo auxiliar. */
    private String libPath;
    /** Indica si se añade la ruta elegida al campo de rutas de {@link ClassLoader}. */
    private static boolean injectLoader = true;
    /** Ruta del subdirectorio de librerías elegido. */
    private String loadedPath;
    /** Indica si se ejecuta en Linux. */
    private final boolean isLinux;
    /** Valor leído al construir que decide si se escribe el archivo auxiliar. */
    private final String stamp = readStamp(b$d$1.M(""),
            b$d$1.M(""));

    /**
     * Construye el extractor y detecta el sistema operativo.
     *
     */
    public c() {
        // osId is resolved once per instance through call site 2 and later decides, in a(), which
        // subfolder name is chosen; a null here selects the second name there.
        osId = readOsId(b$d$1.M(""));
        // The four debug lines only report detection results; the Windows and Linux flags pass
        // through call sites 3 and 4, whose Boolean results fill the logger's argument slots.
        LOG.debug(b$d$1.M(""),
                osId);
        LOG.debug(b$d$1.M(""),
                SystemUtils.OS_NAME);
        LOG.debug(b$d$1.M(""),
                boxWindows(SystemUtils.IS_OS_WINDOWS));
        LOG.debug(b$d$1.M(""),
                boxLinux(SystemUtils.IS_OS_LINUX));
        // isLinux is captured once, so a() decides about copying from the value seen at
        // construction, while the later name and path choices read SystemUtils.IS_OS_LINUX
        // directly; both come from the same constant, so they agree.
        isLinux = SystemUtils.IS_OS_LINUX;
        // libFileName is static, so setting it here changes the name used by every instance's a(),
        // not only this one, and it stays changed for instances built afterwards.
        if (b.flag) {
            libFileName = b$d$1.M("");
        }
    }

    /**
     * Crea los directorios de librerías, copia los recursos del JAR y, según
     * la configuración, escribe el archivo auxiliar.
     *
     */
    public final void a() {
        // Only IOException and ReflectiveOperationException are caught at the end; the
        // IllegalStateException for a missing base directory and any runtime error from a helper
        // call site propagate as thrown.
        try {
            // baseDir stays null until a(File) is called, so a() must run after it.
            if (baseDir == null) {
                throw new IllegalStateException(c$c.k(""));
            }
            final File libDir = new File(baseDir, c$c.k(""));
            // The helper's boolean result is discarded, so the run goes on whether or not the
            // directory was newly made.
            makeLibDir(libDir);

            // Prepara cada subdirectorio y, fuera de Linux, copia en él los recursos
            for (final String subDir : subDirs) {

                // Each of the four names in subDirs becomes a folder under libDir; creation is
                // attempted only when the existence check reports the folder missing.
                final File libOsDir = new File(libDir, subDir);
                if (!osDirExists(libOsDir)) {
                    makeOsDir(libOsDir);
                }
                // isLinux is fixed per instance, so on Linux every subfolder is created but left
                // empty by this loop.
                if (isLinux) {
                    // En Linux no se copian recursos
                    LOG.info(c$c.k(""));
                } else {
                    // Copiar recursos
                    for (String fileName : files) {
                        // The resource path is built by nested StringBuilder appends, innermost
                        // first: prefix, then subDir, then the separator literal, then fileName;
                        // with prefix P, subDir S, separator X and name N the builder holds PSXN
                        // before resourcePath turns it into a String.
                        final String path = resourcePath(appendFileName(appendSeparator(appendSubDir(new StringBuilder(c$c.k("")), subDir),
                                c$c.k("")), fileName));
                        final URL input;
                        // Resources are looked up relative to c.class; a missing resource is
                        // logged and skipped, so one absent file does not stop the remaining files
                        // or subfolders.
                        if ((input = resourceUrl(c.class, path)) == null) {
                            LOG.debug(c$c.k(""), path);
                            continue;
                        }

                        // copiar el recurso al fichero destino
                        final File targetFile = new File(libOsDir, fileName);
                        LOG.debug(c$c.k(""), fileName, libOsDir);
                        // Commons IO's copyURLToFile creates missing parent folders and overwrites
                        // an existing target, so a rerun refreshes the copies.
                        FileUtils.copyURLToFile(input, targetFile);

                        // The link steps run only when isLinux, the existence check on the copied
                        // file and the name test against the literal are all true; the link lives
                        // in the same folder and points at the copied file.
                        if (isLinux && targetExists(targetFile) && needsLink(fileName, c$c.k(""))) {
                            final Path pathMain = toPath(targetFile);
                            // The link name is the part of fileName before the split literal plus
                            // a suffix literal; StringUtils.substringBefore returns the whole name
                            // when the split literal is absent, so such a name is used in full.
                            String pathToFile = linkName(appendLinkSuffix(appendBaseName(new StringBuilder(),
                                    StringUtils.substringBefore(fileName, c$c.k(""))),
                                    c$c.k("")));
                            final File linkSymbol = new File(libOsDir, pathToFile);
                            final Path link = linkPath(linkSymbol);
                            LOG.debug(linkMessage(appendLinkPath(new StringBuilder(c$c.k("")), link)));
                            // The old entry is removed before createLink so that a rerun finds the
                            // link path free; the FileAttribute array is empty, so no attributes
                            // are requested at creation.
                            removeOldLink(link);
                            createLink(link, pathMain, new FileAttribute[0]);
                        }
                    }
                }
            }

            // Elegir el subdirectorio según el valor leído al construir
            LOG.debug(c$c.k(""), osId);
            // The choice depends only on osId: a non-null osId that fails the match selects the
            // first literal, while a null osId or a matching one selects the second; the && keeps
            // the match from ever seeing null.
            String libraryName = (osId != null && !osIdMatches(osId, c$c.k(""))) ? c$c.k("") : c$c.k("");
            // On Linux the chosen name is extended with a suffix literal before it is used as a
            // folder name.
            if (SystemUtils.IS_OS_LINUX) {
                libraryName = linuxLibraryName(appendLinuxSuffix(appendLibraryName(new StringBuilder(), libraryName), c$c.k("")));
            }

            // libFile is a folder under libDir with the name just chosen; its path is what gets
            // added to the loader's path list.
            final File libFile = new File(libDir, libraryName);

            // loadedPath keeps the String form of that folder for logging and for addLibraryPath;
            // as an instance field it reflects the most recent a() call.
            loadedPath = loadedPathOf(libFile);
            LOG.debug(c$c.k(""),
                    loadedPath);

            // injectLoader is static, starts true and is never assigned elsewhere in this class,
            // so each run offers the path; addLibraryPath filters out a path that is already
            // present.
            if (injectLoader) {
                addLibraryPath(loadedPath);
            }

            // Decidir si se escribe el archivo auxiliar
            final File versionFile = new File(libDir, c$c.k(""));
            // The stamp value, read during field initialisation, is logged next to the decision it
            // drives.
            LOG.debug(stampMessage(appendStamp(new StringBuilder(c$c.k("")), stamp)));
            // The file is written when the first stamp test is true, or when the file is missing
            // and the second stamp test is true; otherwise the write is skipped and the third test
            // only decides whether the skip is logged. E.g. first false, file present: skip; first
            // false, file absent, second true: write.
            if (!stampForcesWrite(c$c.k(""), stamp)
                    && (versionFileExists(versionFile) || !stampWritesIfMissing(c$c.k(""), stamp))) {
                if (stampLogsSkip(c$c.k(""), stamp)) {
                    LOG.debug(c$c.k(""));
                }
            } else {
                // The template receives two arguments in order: the library path and the Boolean
                // form of versioned.
                final String template = c$c.k("");
                // When b.enabled is true neither branch runs and libPath keeps whatever a(String)
                // last set, or null if it was never called.
                if (!b.enabled) {
                    libPath = libPathOf(new File(libFile, libFileName));
                }
                // On Linux this branch overwrites the previous one, so libFileName is not used
                // there and a fixed literal name under libFile takes its place.
                if (SystemUtils.IS_OS_LINUX && !b.enabled) {
                    libPath = linuxLibPathOf(new File(libFile,
                            c$c.k("")));
                }
                // Backslashes become forward slashes so a Windows path has the same form as a Unix
                // one in the written file; commons-lang returns null for a null input.
                libPath = StringUtils.replaceChars(libPath, '\\', '/');
                // JAVA_VERSION_INT in commons-lang 2 packs the version into digits, so a 1.8
                // runtime gives 180 and a 1.7 runtime gives 170; only from 180 on is the path
                // wrapped between an opening and a closing literal.
                if (SystemUtils.JAVA_VERSION_INT >= 180) {
                    libPath = wrappedLibPath(appendLibPathEnd(appendLibPath(new StringBuilder(c$c.k("")), libPath), c$c.k("")));
                }
                // versioned is private, static and assigned only by its initialiser, so the second
                // template argument is always true.
                final String data = formatString(template, new Object[]{libPath, boxVersioned(versioned)});

                LOG.debug(c$c.k(""), libFileText(libFile));
                // FileWriter truncates an existing file, so a write replaces earlier contents
                // rather than appending to them.
                FileWriter writer = new FileWriter(versionFile);
                // primary records the write failure so the close below behaves like
                // try-with-resources: the write error stays the one thrown and a close failure is
                // attached to it.
                Throwable primary = null;
                try {
                    try {
                        // IOUtils.write(byte[], Writer, String) turns the bytes back into
                        // characters with the named encoding; FileWriter then encodes them again
                        // with the platform default charset.
                        IOUtils.write((byte[]) bytesOf(data, c$c.k("")), writer, c$c.k(""));
                    } catch (Throwable writeError) {
                        primary = writeError;
                        throw writeError;
                    }
                } catch (Throwable error) {
                    if (primary != null) {
                        try {
                            closeAfterWriteError(writer);
                        } catch (Throwable closeError) {
                            // A close failure after a failed write must not mask the first error,
                            // so it is added to primary as a suppressed exception.
                            addSuppressed(primary, closeError);
                        }
                    } else {
                        closeAfterError(writer);
                    }
                    // The write error is rethrown after the writer is closed, and if it is an
                    // IOException it reaches the catch at the end of this method.
                    throw error;
                }
                // After a successful write the writer is closed through its own call site; a
                // failure here is not suppressed and reaches the outer catch if it is an
                // IOException.
                closeWriter(writer);
            }
        } catch (IOException | ReflectiveOperationException ex) {
            // Checked failures, including IOExceptions passed through the helper call sites by
            // Linkage.rethrow, are logged and rethrown as IllegalStateException with the original
            // as cause.
            LOG.error(c$c.k(""), ex);
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Añade la ruta al array de rutas guardado en un campo estático de
     * {@link ClassLoader}, si aún no está en él.
     *
     * @param libPath la ruta a añadir.
     * @throws java.lang.ReflectiveOperationException
     */
    private static void addLibraryPath(final String libPath) throws ReflectiveOperationException {
        final Field usrPathsField;
        // The field is looked up on ClassLoader itself and read and written with a null receiver,
        // so it has to be a static String[] field; any ReflectiveOperationException from these
        // steps goes back to a(), which wraps it.
        usrPathsField = getDeclaredField(ClassLoader.class, c$c.k(""));
        // make it accessible
        setAccessible(usrPathsField, true);
        // fetch the current array of paths
        final String[] usrPaths = (String[]) getFieldValue(usrPathsField, null);
        // look for a pre-existing inclusion
        for (String usrPath : usrPaths) {
            // An entry equal to libPath ends the method without writing, so repeated a() calls
            // leave a single copy of the path in the array.
            if (samePath(usrPath, libPath)) {
                return;
            }
        }

        // grow the array by 1 and add our path at the end
        final String[] newUsrPaths = (String[]) copyArray(usrPaths, usrPaths.length + 1);
        newUsrPaths[newUsrPaths.length - 1] = libPath;
        // store the updated array in the field
        setFieldValue(usrPathsField, null, newUsrPaths);
    }

    /**
     * Establece el directorio base donde se extraerán las librerías.
     *
     * @param baseDir El directorio base.
     */
    public final void a(File baseDir) {
        // Must be called before a(); passing null makes the next a() throw IllegalStateException.
        this.baseDir = baseDir;
    }

    /**
     * Establece la ruta a la librería.
     *
     * @param name the libPath to set
     */
    public final void a(String name) {
        // a() reads this value only on the write path and only when b.enabled is true; otherwise
        // it overwrites the value before writing the file.
        this.libPath = name;
    }

    /**
     * Devuelve un archivo dentro de un subdirectorio del directorio base.
     *
     * @return Archivo bajo el directorio base.
     */
    public final File b() {
        // Unlike a(), this does not check baseDir; with a null base, new File(null, name) acts
        // like the one-argument constructor and yields a relative path instead of failing.
        final File dir = new File(baseDir, c$c.k(""));
        return new File(dir, c$c.k(""));
    }

    /**
     * Bootstrap method taking lookup, key, call-site type and data. It derives a keystream from
     * the key, XORs it into the data chars, reads an owner class, method name and descriptor from
     * the result, and returns a ConstantCallSite bound to that method and adapted to the requested
     * type.
     */
    private static Object eJ(Object lookup, Object key, Object type, Object data) {
        final MethodHandle handle;
        try {
            char[] keyChars;
            try {
                // key and data may arrive as char[] or String; a failed cast falls back to
                // toCharArray, so a char[] argument is changed in place while a String is left
                // untouched and only its copy changes.
                keyChars = (char[]) key;
            } catch (Exception e) {
                keyChars = ((String) key).toCharArray();
            }
            // Only the first eight key chars are used, paired low half first into four ints, e.g.
            // key chars 0x41 and 0x42 give k[0] = 0x00420041; a shorter key throws inside the try
            // and ends as BootstrapMethodError.
            final int[] k = new int[4];
            k[0] = keyChars[1] << 16 | keyChars[0];
            k[1] = keyChars[3] << 16 | keyChars[2];
            k[2] = keyChars[5] << 16 | keyChars[4];
            k[3] = keyChars[7] << 16 | keyChars[6];

            char[] chars;
            try {
                chars = (char[]) data;
            } catch (Exception e) {
                chars = ((String) data).toCharArray();
            }
            final int count = chars.length;
            // The four state words start at zero and are never reset, so each block's keystream
            // depends on all earlier mixing rounds; int overflow wraps silently, as Java defines.
            int state0 = 0, state1 = 0, state2 = 0, state3 = 0;
            for (int i = 0; i < count; i++) {
                // Mixing runs at i = 0, 8, 16 and so on, 48 rounds each, so a 10-char input runs
                // it twice for 96 rounds in all; each round adds a shifted and XORed copy of one
                // state word plus k[j % 4] + j into its partner.
                if (i % 8 == 0) {
                    for (int j = 0; j <= 47; j++) {
                        state1 += (state0 + ((state0 << 6) ^ (state0 >> 8))) + (k[j % 4] + j);
                        state0 += (state1 + ((state1 << 6) ^ (state1 >> 8))) + (k[j % 4] + j);
                        state3 += (state2 + ((state2 << 6) ^ (state2 >> 8))) + (k[j % 4] + j);
                        state2 += (state3 + ((state3 << 6) ^ (state3 >> 8))) + (k[j % 4] + j);
                    }
                }
                // Each char is XORed with 16 bits of one state word: the compound ^= narrows to
                // char, so positions 1, 3, 5 and 7 take a word's low half and 0, 2, 4 and 6 take
                // the high half via >> 16. Positions 4 to 7 reuse the words of 0 to 3 because no
                // mixing happens between them.
                switch (i % 8) {
                    case 0:
                        chars[i] ^= state0 >> 16;
                        break;
                    case 1:
                        chars[i] ^= state1;
                        break;
                    case 2:
                        chars[i] ^= state2 >> 16;
                        break;
                    case 3:
                        chars[i] ^= state3;
                        break;
                    case 4:
                        chars[i] ^= state0 >> 16;
                        break;
                    case 5:
                        chars[i] ^= state1;
                        break;
                    case 6:
                        chars[i] ^= state2 >> 16;
                        break;
                    case 7:
                        chars[i] ^= state3;
                        break;
                    default:
                        break;
                }
            }
            // Layout of the decoded chars: chars[1] = n is the owner name length, with the name at
            // 2..n+1; chars[n+2] = m is the method name length, with the name at n+3..n+m+2; the
            // descriptor runs from n+m+3 to the end. E.g. n = 16 and m = 5 put the method name at
            // 19..23 and start the descriptor at 24.
            final Class<?> ownerClass = Class.forName(new String(chars, 2, chars[1]));
            MethodHandle target;
            switch (chars[0]) {
                case '\u00b8':
                    target = ((MethodHandles.Lookup) lookup).findStatic(ownerClass, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), c.class.getClassLoader()));
                    break;
                default:
                    target = ((MethodHandles.Lookup) lookup).findVirtual(ownerClass, new String(chars, chars[1] + 3, chars[chars[1] + 2]), MethodType.fromMethodDescriptorString(new String(chars, chars[1] + chars[chars[1] + 2] + 3, chars.length - (chars[1] + chars[chars[1] + 2] + 3)), c.class.getClassLoader()));
                    break;
            }
            // asType adapts the handle to the call-site type, which Linkage.link later checks for
            // an exact match; any exception in this block, including a bad cast or index, becomes
            // a BootstrapMethodError with no cause attached.
            handle = target.asType((MethodType) type);
        } catch (Exception e) {
            throw new BootstrapMethodError();
        }
        // ConstantCallSite fixes the target, so a linked site keeps calling the same method for
        // the life of the class.
        return new ConstantCallSite(handle);
    }

    /**
     * Call site 0 with shape (Object, Object) to String. The first call links it through
     * bootstrapHandle with a fresh lookup of c and caches either the CallSite or the LinkageError
     * in cell 0; later calls reuse the cell, and a cached error is thrown again on each call.
     */
    private static String readStamp(Object arg1, Object arg2) {
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage.keep(0, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringPairType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static argument and return types to equal the site type
            // exactly, which is why the arguments stay typed Object and the result is cast to
            // String.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2);
        }

        catch (Throwable throwable) {
            // Whatever the target throws, checked or not, leaves unchanged through
            // Linkage.rethrow.
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Cell 1 caches the bootstrap MethodHandle itself rather than a CallSite; each wrapper calls
     * this while its own cell is empty, so a failure here is cached once and then also cached by
     * the wrapper that asked.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                // The handle is a static method of c with the bootstrapType shape; reflective
                // lookup failures become the matching LinkageError through Linkage.failure so they
                // can be cached like the rest.
                cell = Linkage.keep(1, MethodHandles.lookup().findStatic(c.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                cell = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Four Object parameters and an Object result: lookup, name, site type and data, matching eJ's
     * parameter list.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[]{Object.class, Object.class, Object.class, Object.class};
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Site type for call site 0; Linkage.link compares it by equals with the bound target's type.
     */
    private static MethodType stringPairType() {
        Class<?>[] args = new Class<?>[]{Object.class, Object.class};
        return MethodType.methodType(String.class, args);
    }

    /**
     * Call site 2, (Object) to String; its result becomes the constructor's osId.
     */
    private static String readOsId(Object arg1) {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage.keep(2, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg1);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * (Object) to String, shared by the single-argument String-returning sites such as 2, 8, 16
     * and 20.
     */
    private static MethodType stringType() {
        Class<?>[] args = new Class<?>[]{Object.class};
        return MethodType.methodType(String.class, args);
    }

    /**
     * Call site 3 takes a primitive boolean and returns a Boolean object, which fills the Windows
     * slot of the constructor's debug line.
     */
    private static Boolean boxWindows(boolean arg1) {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage.keep(3, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", boxedBooleanType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(3, null, error);
            }
        }
        try {
            return (Boolean) ((CallSite) cell.get()).getTarget().invokeExact(arg1);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * (boolean) to Boolean, shared by sites 3, 4 and 41.
     */
    private static MethodType boxedBooleanType() {
        Class<?>[] args = new Class<?>[]{Boolean.TYPE};
        return MethodType.methodType(Boolean.class, args);
    }

    /**
     * Call site 4 has the same shape as site 3 but its own cell, so each is linked and cached
     * separately.
     */
    private static Boolean boxLinux(boolean arg1) {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage.keep(4, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", boxedBooleanType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(4, null, error);
            }
        }
        try {
            return (Boolean) ((CallSite) cell.get()).getTarget().invokeExact(arg1);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 5, (Object) to boolean; a() passes libDir and discards the result.
     */
    private static boolean makeLibDir(Object arg1) {
        Linkage cell = Linkage.cells.get(5);
        if (cell == null) {
            try {
                cell = Linkage.keep(5, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", objectBooleanType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(5, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(arg1);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * (Object) to primitive boolean, the shape of sites 5, 6, 7, 13, 22 and 32.
     */
    private static MethodType objectBooleanType() {
        Class<?>[] args = new Class<?>[]{Object.class};
        return MethodType.methodType(Boolean.TYPE, args);
    }

    /**
     * Call site 6; a() calls site 7 for a subfolder only when this returns false.
     */
    private static boolean osDirExists(Object arg1) {
        Linkage cell = Linkage.cells.get(6);
        if (cell == null) {
            try {
                cell = Linkage.keep(6, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", objectBooleanType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(6, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(arg1);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 7 receives a subfolder under libDir; its boolean result is ignored.
     */
    private static boolean makeOsDir(Object arg1) {
        Linkage cell = Linkage.cells.get(7);
        if (cell == null) {
            try {
                cell = Linkage.keep(7, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", objectBooleanType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(7, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(arg1);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 8 receives the finished StringBuilder as an Object and returns the String that is
     * looked up as a resource and logged when missing.
     */
    private static String resourcePath(Object arg1) {
        Linkage cell = Linkage.cells.get(8);
        if (cell == null) {
            try {
                cell = Linkage.keep(8, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg1);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 9 is the outermost of the three nested appends for the resource path; each append
     * site takes the builder and a value as Objects and returns a StringBuilder for the next step.
     */
    private static StringBuilder appendFileName(Object arg1, Object arg2) {
        Linkage cell = Linkage.cells.get(9);
        if (cell == null) {
            try {
                cell = Linkage.keep(9, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", pairStringBuilderType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(9, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * (Object, Object) to StringBuilder, shared by the eleven append sites 9, 10, 11, 17, 18, 21,
     * 26, 27, 30, 38 and 39.
     */
    private static MethodType pairStringBuilderType() {
        Class<?>[] args = new Class<?>[]{Object.class, Object.class};
        return MethodType.methodType(StringBuilder.class, args);
    }

    /**
     * Call site 10 adds the separator literal between subDir and the file name.
     */
    private static StringBuilder appendSeparator(Object arg1, Object arg2) {
        Linkage cell = Linkage.cells.get(10);
        if (cell == null) {
            try {
                cell = Linkage.keep(10, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", pairStringBuilderType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(10, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 11 runs first, on the builder seeded with the prefix literal, and adds the
     * subfolder name.
     */
    private static StringBuilder appendSubDir(Object arg1, Object arg2) {
        Linkage cell = Linkage.cells.get(11);
        if (cell == null) {
            try {
                cell = Linkage.keep(11, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", pairStringBuilderType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(11, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 12 receives c.class and the path; a() treats a null result as a missing resource
     * and skips that file.
     */
    private static URL resourceUrl(Object arg1, Object arg2) {
        Linkage cell = Linkage.cells.get(12);
        if (cell == null) {
            try {
                cell = Linkage.keep(12, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", pairUrlType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(12, null, error);
            }
        }
        try {
            return (URL) ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * (Object, Object) to URL; the Object parameters let c.class and the String path pass without
     * casts.
     */
    private static MethodType pairUrlType() {
        Class<?>[] args = new Class<?>[]{Object.class, Object.class};
        return MethodType.methodType(URL.class, args);
    }

    /**
     * Call site 13 checks the copied file before any link is made.
     */
    private static boolean targetExists(Object arg1) {
        Linkage cell = Linkage.cells.get(13);
        if (cell == null) {
            try {
                cell = Linkage.keep(13, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", objectBooleanType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(13, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(arg1);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 14 tests the file name against a literal; only a true result leads to the link
     * steps.
     */
    private static boolean needsLink(Object arg1, Object arg2) {
        Linkage cell = Linkage.cells.get(14);
        if (cell == null) {
            try {
                cell = Linkage.keep(14, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", pairBooleanType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(14, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * (Object, Object) to primitive boolean, shared by the two-argument tests at sites 14, 24, 31,
     * 33, 34 and 51.
     */
    private static MethodType pairBooleanType() {
        Class<?>[] args = new Class<?>[]{Object.class, Object.class};
        return MethodType.methodType(Boolean.TYPE, args);
    }

    /**
     * Call site 15 gives the Path of the copied file, used as the link target.
     */
    private static Path toPath(Object arg1) {
        Linkage cell = Linkage.cells.get(15);
        if (cell == null) {
            try {
                cell = Linkage.keep(15, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(15, null, error);
            }
        }
        try {
            return (Path) ((CallSite) cell.get()).getTarget().invokeExact(arg1);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * (Object) to Path, used by sites 15 and 19.
     */
    private static MethodType pathType() {
        Class<?>[] args = new Class<?>[]{Object.class};
        return MethodType.methodType(Path.class, args);
    }

    /**
     * Call site 16 turns the link-name builder into the String used as the link's file name in the
     * same folder.
     */
    private static String linkName(Object arg1) {
        Linkage cell = Linkage.cells.get(16);
        if (cell == null) {
            try {
                cell = Linkage.keep(16, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg1);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 17 appends the suffix literal after the base part of the file name.
     */
    private static StringBuilder appendLinkSuffix(Object arg1, Object arg2) {
        Linkage cell = Linkage.cells.get(17);
        if (cell == null) {
            try {
                cell = Linkage.keep(17, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", pairStringBuilderType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(17, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 18 starts the link name on an empty builder with the part of the file name before
     * the split literal.
     */
    private static StringBuilder appendBaseName(Object arg1, Object arg2) {
        Linkage cell = Linkage.cells.get(18);
        if (cell == null) {
            try {
                cell = Linkage.keep(18, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", pairStringBuilderType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(18, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 19 gives the Path where the link is created.
     */
    private static Path linkPath(Object arg1) {
        Linkage cell = Linkage.cells.get(19);
        if (cell == null) {
            try {
                cell = Linkage.keep(19, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", pathType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(19, null, error);
            }
        }
        try {
            return (Path) ((CallSite) cell.get()).getTarget().invokeExact(arg1);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 20 produces the debug text naming the link path.
     */
    private static String linkMessage(Object arg1) {
        Linkage cell = Linkage.cells.get(20);
        if (cell == null) {
            try {
                cell = Linkage.keep(20, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg1);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 21 appends the link Path to the builder seeded with the message literal.
     */
    private static StringBuilder appendLinkPath(Object arg1, Object arg2) {
        Linkage cell = Linkage.cells.get(21);
        if (cell == null) {
            try {
                cell = Linkage.keep(21, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", pairStringBuilderType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(21, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 22 runs before site 23 on the same Path; its boolean result is not checked.
     */
    private static boolean removeOldLink(Object arg1) {
        Linkage cell = Linkage.cells.get(22);
        if (cell == null) {
            try {
                cell = Linkage.keep(22, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", objectBooleanType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(22, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(arg1);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 23 takes the link path, the target path and an attribute array; a() passes an
     * empty array and ignores the returned Path.
     */
    private static Path createLink(Object arg1, Object arg2, FileAttribute[] arg3) {
        Linkage cell = Linkage.cells.get(23);
        if (cell == null) {
            try {
                cell = Linkage.keep(23, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", pathFileAttrType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(23, null, error);
            }
        }
        try {
            return (Path) ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2, arg3);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * The array parameter keeps its exact type because invokeExact matches the declared static
     * types, so FileAttribute[] cannot be widened to Object here.
     */
    private static MethodType pathFileAttrType() {
        Class<?>[] args = new Class<?>[]{Object.class, Object.class, FileAttribute[].class};
        return MethodType.methodType(Path.class, args);
    }

    /**
     * Call site 24 compares osId with a literal; a() calls it only for a non-null osId because of
     * the && short-circuit.
     */
    private static boolean osIdMatches(Object arg1, Object arg2) {
        Linkage cell = Linkage.cells.get(24);
        if (cell == null) {
            try {
                cell = Linkage.keep(24, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", pairBooleanType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(24, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 25 yields the Linux folder name from the builder holding the chosen name and a
     * suffix.
     */
    private static String linuxLibraryName(Object arg1) {
        Linkage cell = Linkage.cells.get(25);
        if (cell == null) {
            try {
                cell = Linkage.keep(25, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg1);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 26 appends the Linux suffix literal after the chosen name.
     */
    private static StringBuilder appendLinuxSuffix(Object arg1, Object arg2) {
        Linkage cell = Linkage.cells.get(26);
        if (cell == null) {
            try {
                cell = Linkage.keep(26, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", pairStringBuilderType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(26, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 27 seeds an empty builder with the name chosen from osId.
     */
    private static StringBuilder appendLibraryName(Object arg1, Object arg2) {
        Linkage cell = Linkage.cells.get(27);
        if (cell == null) {
            try {
                cell = Linkage.keep(27, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", pairStringBuilderType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(27, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 28 turns libFile into the String kept in loadedPath and given to addLibraryPath.
     */
    private static String loadedPathOf(Object arg1) {
        Linkage cell = Linkage.cells.get(28);
        if (cell == null) {
            try {
                cell = Linkage.keep(28, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg1);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 29 gives the debug line that reports the stamp value.
     */
    private static String stampMessage(Object arg1) {
        Linkage cell = Linkage.cells.get(29);
        if (cell == null) {
            try {
                cell = Linkage.keep(29, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg1);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 30 appends the stamp value to the message builder.
     */
    private static StringBuilder appendStamp(Object arg1, Object arg2) {
        Linkage cell = Linkage.cells.get(30);
        if (cell == null) {
            try {
                cell = Linkage.keep(30, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", pairStringBuilderType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(30, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 31 is the first stamp test; true writes the file whether or not it exists.
     */
    private static boolean stampForcesWrite(Object arg1, Object arg2) {
        Linkage cell = Linkage.cells.get(31);
        if (cell == null) {
            try {
                cell = Linkage.keep(31, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", pairBooleanType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(31, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 32 is consulted only when site 31 returned false.
     */
    private static boolean versionFileExists(Object arg1) {
        Linkage cell = Linkage.cells.get(32);
        if (cell == null) {
            try {
                cell = Linkage.keep(32, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", objectBooleanType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(32, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(arg1);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 33 is reached only when site 31 returned false and site 32 reported the file
     * missing; true then leads to a write.
     */
    private static boolean stampWritesIfMissing(Object arg1, Object arg2) {
        Linkage cell = Linkage.cells.get(33);
        if (cell == null) {
            try {
                cell = Linkage.keep(33, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", pairBooleanType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(33, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 34 only decides whether a skipped write is logged; it has no effect on the file.
     */
    private static boolean stampLogsSkip(Object arg1, Object arg2) {
        Linkage cell = Linkage.cells.get(34);
        if (cell == null) {
            try {
                cell = Linkage.keep(34, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", pairBooleanType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(34, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 35 gives the String for libFileName under libFile, used when b.enabled is false.
     */
    private static String libPathOf(Object arg1) {
        Linkage cell = Linkage.cells.get(35);
        if (cell == null) {
            try {
                cell = Linkage.keep(35, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg1);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 36 gives the Linux path under libFile, replacing the result of site 35 on Linux.
     */
    private static String linuxLibPathOf(Object arg1) {
        Linkage cell = Linkage.cells.get(36);
        if (cell == null) {
            try {
                cell = Linkage.keep(36, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg1);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 37 turns the opening literal, path and closing literal into the wrapped path for
     * runtimes reporting 180 or more.
     */
    private static String wrappedLibPath(Object arg1) {
        Linkage cell = Linkage.cells.get(37);
        if (cell == null) {
            try {
                cell = Linkage.keep(37, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(37, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg1);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 38 appends the closing literal after the path.
     */
    private static StringBuilder appendLibPathEnd(Object arg1, Object arg2) {
        Linkage cell = Linkage.cells.get(38);
        if (cell == null) {
            try {
                cell = Linkage.keep(38, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", pairStringBuilderType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(38, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 39 appends libPath after the opening literal.
     */
    private static StringBuilder appendLibPath(Object arg1, Object arg2) {
        Linkage cell = Linkage.cells.get(39);
        if (cell == null) {
            try {
                cell = Linkage.keep(39, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", pairStringBuilderType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(39, null, error);
            }
        }
        try {
            return (StringBuilder) ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 40 takes the template and an Object[] holding its two arguments.
     */
    private static String formatString(Object arg1, Object[] arg2) {
        Linkage cell = Linkage.cells.get(40);
        if (cell == null) {
            try {
                cell = Linkage.keep(40, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", formatType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(40, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * (Object, Object[]) to String, used only by site 40.
     */
    private static MethodType formatType() {
        Class<?>[] args = new Class<?>[]{Object.class, Object[].class};
        return MethodType.methodType(String.class, args);
    }

    /**
     * Call site 41 boxes versioned for the Object[] argument list of the template.
     */
    private static Boolean boxVersioned(boolean arg1) {
        Linkage cell = Linkage.cells.get(41);
        if (cell == null) {
            try {
                cell = Linkage.keep(41, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", boxedBooleanType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(41, null, error);
            }
        }
        try {
            return (Boolean) ((CallSite) cell.get()).getTarget().invokeExact(arg1);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 42 gives the text of libFile for the debug line logged before writing.
     */
    private static String libFileText(Object arg1) {
        Linkage cell = Linkage.cells.get(42);
        if (cell == null) {
            try {
                cell = Linkage.keep(42, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(42, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg1);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 43 is typed to return Object; a() casts the result to byte[], so a target
     * returning anything else fails there with ClassCastException.
     */
    private static Object bytesOf(Object arg1, Object arg2) {
        Linkage cell = Linkage.cells.get(43);
        if (cell == null) {
            try {
                cell = Linkage.keep(43, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", pairObjectType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(43, null, error);
            }
        }
        try {
            return (Object) ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * (Object, Object) to Object, for sites 43 and 50; callers cast the result themselves.
     */
    private static MethodType pairObjectType() {
        Class<?>[] args = new Class<?>[]{Object.class, Object.class};
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Call site 44 closes the writer after a failed write; a() catches its failure and attaches it
     * as suppressed.
     */
    private static void closeAfterWriteError(Object arg1) {
        Linkage cell = Linkage.cells.get(44);
        if (cell == null) {
            try {
                cell = Linkage.keep(44, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(44, null, error);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(arg1);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * (Object) to void, for the three closing sites 44, 46 and 47; invokeExact is then used as a
     * statement with no cast.
     */
    private static MethodType voidObjectType() {
        Class<?>[] args = new Class<?>[]{Object.class};
        return MethodType.methodType(Void.TYPE, args);
    }

    /**
     * Call site 45 takes the primary error and the close error, in that order.
     */
    private static void addSuppressed(Object arg1, Object arg2) {
        Linkage cell = Linkage.cells.get(45);
        if (cell == null) {
            try {
                cell = Linkage.keep(45, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", voidPairType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(45, null, error);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * (Object, Object) to void, used only by site 45.
     */
    private static MethodType voidPairType() {
        Class<?>[] args = new Class<?>[]{Object.class, Object.class};
        return MethodType.methodType(Void.TYPE, args);
    }

    /**
     * Call site 46 is a separate close path with its own cell; a failure here propagates without
     * being suppressed.
     */
    private static void closeAfterError(Object arg1) {
        Linkage cell = Linkage.cells.get(46);
        if (cell == null) {
            try {
                cell = Linkage.keep(46, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(46, null, error);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(arg1);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 47 closes the writer after a successful write; its own cell keeps it apart from
     * the error-path closes.
     */
    private static void closeWriter(Object arg1) {
        Linkage cell = Linkage.cells.get(47);
        if (cell == null) {
            try {
                cell = Linkage.keep(47, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", voidObjectType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(47, null, error);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(arg1);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 48 takes the Field and a primitive boolean; addLibraryPath passes true before
     * reading the field.
     */
    private static void setAccessible(Object arg1, boolean arg2) {
        Linkage cell = Linkage.cells.get(48);
        if (cell == null) {
            try {
                cell = Linkage.keep(48, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", voidBooleanType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(48, null, error);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * The second parameter stays primitive so the literal true passes without boxing.
     */
    private static MethodType voidBooleanType() {
        Class<?>[] args = new Class<?>[]{Object.class, Boolean.TYPE};
        return MethodType.methodType(Void.TYPE, args);
    }

    /**
     * Call site 49 takes ClassLoader.class and a field-name literal and returns a Field.
     */
    private static Field getDeclaredField(Object arg1, Object arg2) {
        Linkage cell = Linkage.cells.get(49);
        if (cell == null) {
            try {
                cell = Linkage.keep(49, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", fieldType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(49, null, error);
            }
        }
        try {
            return (Field) ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * (Object, Object) to Field, used only by site 49.
     */
    private static MethodType fieldType() {
        Class<?>[] args = new Class<?>[]{Object.class, Object.class};
        return MethodType.methodType(Field.class, args);
    }

    /**
     * Call site 50 reads the field with a null receiver; addLibraryPath casts the result to
     * String[].
     */
    private static Object getFieldValue(Object arg1, Object arg2) {
        Linkage cell = Linkage.cells.get(50);
        if (cell == null) {
            try {
                cell = Linkage.keep(50, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", pairObjectType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(50, null, error);
            }
        }
        try {
            return (Object) ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 51 compares one existing entry with the new path; the first true ends
     * addLibraryPath early.
     */
    private static boolean samePath(Object arg1, Object arg2) {
        Linkage cell = Linkage.cells.get(51);
        if (cell == null) {
            try {
                cell = Linkage.keep(51, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", pairBooleanType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(51, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Call site 52 takes the old array and the requested length n + 1; the Object result is cast
     * back to String[].
     */
    private static Object copyArray(Object[] arg1, int arg2) {
        Linkage cell = Linkage.cells.get(52);
        if (cell == null) {
            try {
                cell = Linkage.keep(52, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", arrayIntType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(52, null, error);
            }
        }
        try {
            return (Object) ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * The int stays primitive so the computed length is passed unboxed.
     */
    private static MethodType arrayIntType() {
        Class<?>[] args = new Class<?>[]{Object[].class, Integer.TYPE};
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Call site 53 stores the new array into the static field, again with a null receiver.
     */
    private static void setFieldValue(Object arg1, Object arg2, Object arg3) {
        Linkage cell = Linkage.cells.get(53);
        if (cell == null) {
            try {
                cell = Linkage.keep(53, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "", voidTripleType(), ""), null);
            }

            catch (LinkageError error) {
                cell = Linkage.keep(53, null, error);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(arg1, arg2, arg3);
        }

        catch (Throwable throwable) {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * (Object, Object, Object) to void, used only by site 53.
     */
    private static MethodType voidTripleType() {
        Class<?>[] args = new Class<?>[]{Object.class, Object.class, Object.class};
        return MethodType.methodType(Void.TYPE, args);
    }
    /**
     * Holds the outcome of linking one call site, either the linked value or the LinkageError
     * raised while linking; both fields are final and a stored cell is never replaced.
     */
    private static final class Linkage {

        /**
         * 54 slots indexed 0 to 53, one per call site; each wrapper uses a distinct index, and
         * slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(54);
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot, so when two threads link the same site at once
         * the first stored result wins and both get it back from cells.get, while the other
         * freshly linked value is dropped.
         */
        static Linkage keep(final int site, final Object value, final LinkageError error) {
            cells.compareAndSet(site, null, new Linkage(value, error));
            return cells.get(site);
        }

        /**
         * A cached error is thrown again on every get, so a site that failed to link fails the
         * same way on each later call instead of retrying.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type, data); the result must be a CallSite
         * whose target type equals arguments[2] exactly, otherwise ClassCastException or
         * WrongMethodTypeException is raised and wrapped below.
         */
        static Object link(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            }

            catch (Error error) {
                // Errors, including LinkageErrors from the bootstrap, pass through unwrapped so
                // the caller's LinkageError catch can cache them.
                throw error;
            }

            catch (Throwable throwable) {
                // Every other throwable becomes a BootstrapMethodError, itself a LinkageError, so
                // the wrappers cache it too.
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Variant for constant values: the bootstrap must take at least two parameters with
         * MethodHandles.Lookup first, and its result passes through identity on the class in
         * arguments[2], which casts it to that type.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }

            catch (Error error) {
                throw error;
            }

            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a ReflectiveOperationException to the matching LinkageError subclass so
         * bootstrapHandle can cache it in a Linkage slot.
         */
        static LinkageError failure(final ReflectiveOperationException error) {
            // A LinkageError already carried as cause is returned as it is rather than wrapped
            // again.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }

            // The checks run in order and the last match wins; an exception of none of the three
            // kinds keeps IncompatibleClassChangeError, while e.g. NoSuchMethodException gives
            // NoSuchMethodError.
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }

            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }

            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            // The new error's cause is the original's cause when it has one, else the original
            // itself, so the root problem stays visible in stack traces.
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        /**
         * Throws any Throwable without declaring it: the cast to T is unchecked and erased, so
         * checked exceptions such as IOException pass through untouched. The RuntimeException
         * return type only lets callers write throw rethrow(...), which satisfies the compiler's
         * flow analysis.
         */
        static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
