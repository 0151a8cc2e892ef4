package es.zensavia.transport.util;

import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Utilidades sobre certificados: huella digital y elección del alias.
 */
public final class a {

    private a() {
    }

    /**
     * Calcula la huella del certificado: el resumen de su codificación con el
     * algoritmo indicado, en hexadecimal en mayúsculas.
     *
     * @param certificate el certificado.
     * @param algorithm nombre del algoritmo de resumen (p. ej. SHA-1).
     * @return la huella en hexadecimal.
     */
    public static String a(X509Certificate certificate, String algorithm) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(certificate.getEncoded());
            return HexFormat.of().withUpperCase().formatHex(digest);
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Devuelve la huella SHA-1 del certificado como un pequeño documento XML.
     *
     * @param certificate el certificado.
     * @param omitDeclaration si se omite la declaración XML.
     * @return el documento XML como texto.
     * @throws ParserConfigurationException
     * @throws TransformerException
     */
    public static String a(X509Certificate certificate, boolean omitDeclaration)
            throws ParserConfigurationException, TransformerException {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element thumbprint = document.createElement("thumbprint");
        thumbprint.setAttribute("algorithm", "SHA-1");
        thumbprint.setTextContent(a(certificate, "SHA-1"));
        document.appendChild(thumbprint);

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes" : "no");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }

    /**
     * Filtra los alias cuyo certificado es válido en este momento.
     *
     * @param aliases los alias.
     * @param certificates el certificado de cada alias, en el mismo orden.
     * @return los alias con certificado válido ahora.
     */
    public static String[] b(String[] aliases, X509Certificate[] certificates) {
        List<String> valid = new ArrayList<>();
        for (int i = 0; i < aliases.length; i++) {
            try {
                certificates[i].checkValidity();
                valid.add(aliases[i]);
            } catch (CertificateException exception) {
                // caducado o aún no válido
            }
        }
        return valid.toArray(new String[0]);
    }

    /**
     * Elige el alias cuyo certificado sigue siendo válido durante más tiempo.
     *
     * @param aliases los alias.
     * @param certificates el certificado de cada alias, en el mismo orden.
     * @return el alias elegido, o null si no hay ninguno.
     */
    public static String a(String[] aliases, X509Certificate[] certificates) {
        int chosen = -1;
        for (int i = 0; i < aliases.length; i++) {
            if (chosen < 0 || certificates[i].getNotAfter().after(certificates[chosen].getNotAfter())) {
                chosen = i;
            }
        }
        return chosen < 0 ? null : aliases[chosen];
    }
}
