import java.io.File;

import es.zensavia.transport.d.b;
import es.zensavia.transport.d.c;

/**
 * Ejemplo de uso: prepara el directorio de librerías y el archivo de
 * configuración del token, carga el certificado y la clave, y los comprueba.
 *
 * <p>
 * Argumentos: directorio base, ruta del módulo PKCS#11 del token y PIN.</p>
 */
public class TokenExample {

    public static void main(String[] args) {
        c libraries = new c();
        libraries.a(new File(args[0]));
        libraries.a(args[1]);
        libraries.a();
        File configFile = libraries.b();

        b token = b.getInstance();
        token.setConfigFile(configFile);
        token.setKeyStorePassword(args[2].toCharArray());
        token.setKeyPassword(args[2].toCharArray());
        token.loadConfig();
        System.out.println(token.getSubjectName());
        System.out.println(token.getThumbprint());
        System.out.println(token.check());
        token.close();
    }
}
