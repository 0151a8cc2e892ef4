package es.zensavia.transport.d;

/**
 * Sustituto del descifrador de cadenas ocultas que usan {@link b} y {@link c}.
 *
 * <p>
 * No descifra nada: por decisión del propietario no se escribe un descifrador
 * que funcione, así que devuelve el mismo texto que recibe. Las cadenas del
 * código están en blanco y siguen así.</p>
 */
final class c$c {

    private c$c() {
    }

    static String k(String text) {
        return text;
    }
}
