package ru.centerinform.transporter.pki.jni;

/**
 * Sustituto simple del envoltorio JNI externo de un dispositivo PKCS#11, que
 * no se puede obtener. Sólo tiene los constructores que llama
 * {@code es.zensavia.transport.d.b}; no carga ninguna librería nativa ni
 * habla con ningún token.
 */
public class PKCS11JNI {

    public PKCS11JNI(String library) {
    }

    public PKCS11JNI(String slotName, String library, long mode) {
    }

    public PKCS11JNI(String library, long mode) {
    }
}
