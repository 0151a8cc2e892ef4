package es.zensavia.transport.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Estado compartido del certificado: si está declarado como caído y, en ese
 * caso, el texto del fallo.
 */
public final class h {
    private static final Logger LOG = LoggerFactory.getLogger(h.class);
    /** Única instancia compartida. */
    private static final h STATE = new h();
    /** Indica si el certificado está declarado como caído (NO VÁLIDO). */
    private boolean failed;
    /** Texto del último fallo. */
    private String failure;

    private h() {
    }

    /**
     * Devuelve el estado compartido.
     *
     * @return la única instancia.
     */
    public static h a() {
        return STATE;
    }

    /**
     * @return si el certificado está declarado como caído.
     */
    public synchronized boolean b() {
        return failed;
    }

    /**
     * Declara el certificado como caído (NO VÁLIDO) o como válido.
     *
     * @param failed true si está caído.
     */
    public synchronized void a(boolean failed) {
        this.failed = failed;
    }

    /**
     * Guarda el texto del fallo.
     *
     * @param failure el texto.
     */
    public synchronized void a(String failure) {
        this.failure = failure;
    }

    /**
     * Registra el cambio de estado bajo el identificador de la comprobación.
     *
     * @param checkId identificador de la comprobación.
     */
    public synchronized void b(String checkId) {
        if (failed) {
            LOG.warn("{}: certificado NO VÁLIDO: {}", checkId, failure);
        } else {
            LOG.info("{}: certificado VÁLIDO", checkId);
        }
    }
}
